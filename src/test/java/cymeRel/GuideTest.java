/*
 * Opens row 4 of the main menu, a GameScene in state 1 holding two guide pages, and checks that
 * RIGHT and LEFT wrap through the pages and the left soft key returns to the same menu.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import cymeRel.menu.MenuScreen;

public class GuideTest {
    @Test
    public void pagesTurnBothWaysAndASoftKeyReturnsToTheMenu() {
        MenuScreen menu = mainMenu();
        keys(DOWN, DOWN, DOWN, DOWN, FIRE);
        GameScene guide = (GameScene) scene();
        assertEquals(1, guide.state);
        assertEquals(2, guide.guideCount);
        assertEquals("   -", guide.lines[2]);
        press(RIGHT);
        assertEquals(1, guide.guideIndex);
        press(RIGHT);
        // RIGHT on the last page, index 1, wraps back to 0.
        assertEquals(0, guide.guideIndex);
        press(LEFT);
        assertEquals(1, guide.guideIndex);
        press(LEFT_SOFT);
        assertSame(menu, scene());
    }
}
