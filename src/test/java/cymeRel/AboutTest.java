/*
 * Opens row 5 of the main menu (two UPs wrap from row 0 past row 6) and checks that the GameScene
 * in state 0 it shows stays on FIRE and returns to the same menu object on the right soft key.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import cymeRel.menu.MenuScreen;

public class AboutTest {
    @Test
    public void theAboutImageShowsUntilASoftKey() {
        MenuScreen menu = mainMenu();
        keys(UP, UP, FIRE);
        GameScene about = (GameScene) scene();
        assertEquals(0, about.state);
        assertEquals(300, about.width);
        press(FIRE);
        assertSame(about, scene());
        press(RIGHT_SOFT);
        assertSame(menu, scene());
    }
}
