/*
 * Checks the host's pause stops the loop: after pauseApp the canvas is inactive, the player is
 * null and the splash timer stays still for 300 ms; startApp makes the canvas active and the timer
 * moves on.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
    @Test
    public void theHostPausesAndResumesTheLoop() {
        launch();
        SplashScreen splash = (SplashScreen) scene();
        await("the intro to run", () -> splash.timer > 0);
        GameData.midlet.pauseApp();
        assertFalse(screen().active);
        assertNull(GameData.player);
        long stopped = splash.timer;
        pause(300);
        assertEquals(stopped, splash.timer);
        GameData.midlet.startApp();
        assertTrue(screen().active);
        await("the loop to run again", () -> splash.timer > stopped);
    }
}
