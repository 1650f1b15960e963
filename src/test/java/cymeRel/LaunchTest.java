/*
 * Launches the game and checks the first scene is a SplashScreen showing its intro image, and that
 * one FIRE switches it to the menu image without leaving the splash.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class LaunchTest {
    @Test
    public void introOpensThenAKeyShowsTheTitlePicture() {
        launch();
        SplashScreen splash = (SplashScreen) scene();
        assertNotNull(splash.introImage);
        assertSame(splash.introImage, splash.currentImage);
        press(FIRE);
        assertSame(splash.menuImage, splash.currentImage);
        assertSame(splash, scene());
    }
}
