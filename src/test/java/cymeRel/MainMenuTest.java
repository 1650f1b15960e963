/*
 * Checks the menu opens with musicSetting 421 after '2' at the sound prompt, UP from row 0 wraps
 * to row 6 and DOWN back, '8' moves down, and the left soft key opens the selected row.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import cymeRel.menu.MenuScreen;

public class MainMenuTest {
    @Test
    public void upAndDownWrapAndTheLeftSoftKeyPicksTheRow() {
        MenuScreen menu = mainMenu();
        assertEquals(421, GameData.musicSetting);
        press(UP);
        assertEquals(6, menu.selectedIndex);
        press(DOWN);
        assertEquals(0, menu.selectedIndex);
        // Five '8' presses from row 0 land on row 5, which the left soft key opens as the about
        // page.
        keys('8', '8', '8', '8', '8');
        assertEquals(5, menu.selectedIndex);
        press(LEFT_SOFT);
        await("the about page", () -> scene() instanceof GameScene && ((GameScene) scene()).state == 0);
    }
}
