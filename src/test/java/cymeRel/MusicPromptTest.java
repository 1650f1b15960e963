/*
 * Passes the intro and title with two FIREs to reach the sound prompt (kind 42), checks LEFT and
 * RIGHT move the choice, and that '5' on option 0 flashes, turns music on (420) with the track
 * path set, then opens the main menu.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import cymeRel.menu.MenuScreen;

public class MusicPromptTest {
    @Test
    public void leftRightThenFivePicksMusicOnAfterTheFlash() {
        launch();
        keys(FIRE, FIRE);
        Dialog prompt = (Dialog) scene();
        assertEquals(42, prompt.kind);
        press(RIGHT);
        assertEquals(1, prompt.selected);
        press(LEFT);
        assertEquals(0, prompt.selected);
        press('5');
        // The prompt flashes first; the menu only appears after the flash ends.
        assertTrue(prompt.flashing);
        awaitScene(MenuScreen.class);
        assertEquals(420, GameData.musicSetting);
        assertEquals("/sound/track.mid", GameData.currentTrackPath);
        assertEquals(0, ((MenuScreen) scene()).menuType);
    }
}
