/*
 * Builds stages from map files while the loop is held and checks what the header and grid set:
 * size, time limit, health, lives, coins, scene mode, the spawn list and solid cells.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MapLoadTest {
    @BeforeClass
    public static void atTheMainMenu() {
        holdAtMainMenu();
    }

    @Test
    public void theHeaderAndGridBecomeTheStageAndItsSpawnsInColumnOrder() {
        GameScene2 stage = stage("map0_01");
        // map0_01 is 130 columns by 8 rows with a 300000 ms limit, that is 300 s.
        assertEquals(130, stage.mapCols);
        assertEquals(8, stage.mapRows);
        assertEquals(300000, stage.timeLimitMs);
        assertEquals(15, stage.maxHealth);
        assertEquals(10, stage.heroLives);
        assertEquals(10, stage.heroCoins);
        assertEquals(0, stage.sceneMode);
        // Spawns are listed in column order, so these types follow the map from left to right.
        byte[] types = {1, 24, 2, 13, 14, 22, 23, 18, 19, 20, 5, 10, 53};
        assertEquals(types.length, stage.collectibleCount);
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], stage.collectibleTypes[i]);
        }
        assertEquals(240, stage.collectibleX[0]);
        assertEquals(120, stage.collectibleY[0]);
        assertEquals('-', stage.mapGrid[106][7]);
        // isSolidAt takes column then row: column 114 of row 7 is solid, column 100 is not, and
        // column 130, one past the last, reads as not solid.
        assertTrue(stage.isSolidAt(114, 7));
        assertFalse(stage.isSolidAt(100, 7));
        assertFalse(stage.isSolidAt(130, 7));
        // The front and back layer arrays have the same length, at least 2.
        assertEquals(stage.frontLayers.length, stage.backLayers.length);
        assertTrue(stage.frontLayers.length >= 2);
    }

    @Test
    public void themeTwoBringsTheNightAndTimeZeroNoTimer() {
        GameScene2 stage = stage("map2_01");
        assertEquals(2, stage.bgTheme);
        assertEquals(1, stage.sceneMode);
        // Theme 2 also sets sceneMode 1 and the shared effect to type 3; its time of 0 means no
        // timer.
        assertEquals(3, GameData.effects.type);
        assertFalse(stage.hasTimer);
    }

    /**
     * A map name with no file makes the constructor throw ArrayIndexOutOfBoundsException.
     */
    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void aMissingMapCannotBuildAStage() {
        stage("map9_01");
    }
}
