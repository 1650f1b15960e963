/*
 * From node 1's stage the left soft key opens menuType 1; the test checks the stage clock stops
 * under it, then steps its rows: row 1 opens menuType 2, row 2 the guide in state 1, row 3 leaves
 * for the world map.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import cymeRel.menu.MenuScreen;

public class InGameMenuTest {
    @Test
    public void theMenuFreezesTheStageAndItsRowsLeadOnOrBack() {
        GameScene2 stage = playStage(1);
        press(LEFT_SOFT);
        MenuScreen menu = (MenuScreen) scene();
        assertEquals(1, menu.menuType);
        int time = stage.timeElapsedMs;
        // 300 ms spans several frames, so an unchanged timeElapsedMs shows the stage is not
        // updated while the menu shows.
        pause(300);
        assertEquals(time, stage.timeElapsedMs);
        press(RIGHT_SOFT);
        assertSame(stage, scene());

        press(LEFT_SOFT);
        menu = (MenuScreen) scene();
        keys(DOWN, FIRE);
        assertEquals(2, ((MenuScreen) scene()).menuType);
        press(RIGHT_SOFT);
        assertSame(menu, scene());
        // The menu kept row 1 selected, so one DOWN reaches row 2.
        keys(DOWN, FIRE);
        assertEquals(1, ((GameScene) scene()).state);
        press(RIGHT_SOFT);
        assertSame(menu, scene());

        GameData.playerExp = 90;
        keys(DOWN, FIRE);
        awaitWorldMap();
        // Leaving drops the stage, so panel is null, and rolls exp and node 1's stage counter back
        // to 0.
        assertNull(GameData.panel);
        assertEquals(0, GameData.playerExp);
        assertEquals(0, GameData.levelCurrent[1]);
    }
}
