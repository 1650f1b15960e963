/*
 * A new game with node 1 opened and selected lets fire build that node's first stage, "map1_01".
 * The test checks its 30 by 8 grid, map height 160, the hero's vertical position, a 20000 ms
 * timer, one collectible and the battle track.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class StageTest {
    @Test
    public void fiveOnTheWorldMapBuildsTheNodesNextStage() {
        GameScene map = newGame();
        GameData.mapUnlocked[1] = true;
        map.selected = 1;
        press(FIRE);
        await("the stage", () -> scene() == GameData.panel);
        GameScene2 stage = GameData.panel;
        assertEquals("map1_01", GameData.mapName);
        assertEquals(1, GameData.levelCurrent[1]);
        assertEquals(30, stage.mapCols);
        assertEquals(8, stage.mapRows);
        assertEquals(160, GameData.mapHeight);
        // the 80-px info pane sits whole between the map and the 10-px HUD strip of the 320-px screen
        assertEquals(320 - 10 - 80, GameData.viewBottom);
        assertEquals(100, hero().verticalPosition.intPart);
        assertTrue(stage.hasTimer);
        assertEquals(20000, stage.timeLimitMs);
        // More than 200 ms elapsed shows the timer advancing by itself once the stage runs.
        await("the timer", () -> stage.timeElapsedMs > 200);
        assertEquals(1, stage.collectibleCount);
        assertEquals("/sound/battle.mid", GameData.currentTrackPath);
    }
}
