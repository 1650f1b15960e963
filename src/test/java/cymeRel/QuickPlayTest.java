/*
 * From the main menu, down, down, right selects sub-option 1, and entering a stage then sets
 * vibration on, quick-play option "2" and map "map0_01". Running the timer out must show a dialog
 * and clear the panel, and fire then returns to menu type 0.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import cymeRel.menu.MenuScreen;

public class QuickPlayTest {
    @Test
    public void quickPlayPlaysTheCurrentStageOnceThenReturnsToTheMainMenu() {
        MenuScreen menu = mainMenu();
        keys(DOWN, DOWN, RIGHT);
        assertEquals(1, menu.selectedSubIndex);
        GameScene2 stage = enterStage();
        assertTrue(GameData.vibrate);
        assertEquals("2", GameData.quickPlayOption);
        assertEquals("map0_01", GameData.mapName);
        // One millisecond past the limit ends the stage without waiting out the real time limit.
        stage.timeElapsedMs = stage.timeLimitMs + 1;
        awaitScene(Dialog.class);
        assertNull(GameData.panel);
        press(FIRE);
        awaitScene(MenuScreen.class);
        assertEquals(0, ((MenuScreen) scene()).menuType);
    }
}
