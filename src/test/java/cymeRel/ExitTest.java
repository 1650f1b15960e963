package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitSavesSettingsAndProgressAndTheNextLaunchRestoresThem() throws Exception {
        // The record store lives in files under a home of this test's own.
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        mainMenu("file");
        GameData.controlMode = 450;
        GameData.playerLevel = 7;
        GameData.mapUnlocked[2] = true;
        Thread loop = screen().gameThread;
        press(UP);
        press(FIRE);
        await("the end of the game", () -> GameData.canvas == null);
        // An exception in the last frame would hold the loop 5 s in its catch, then in flushGraphics.
        loop.join(1000);
        assertFalse("the game loop still runs after Exit", loop.isAlive());

        // A new launch starts from the values a fresh VM has.
        GameData.controlMode = 451;
        GameData.playerLevel = 1;
        GameData.mapUnlocked[2] = false;
        GameData.trackPath = "/sound/track";
        GameData.battlePath = "/sound/battle";
        launch("file");
        assertEquals(450, GameData.controlMode);
        assertEquals(7, GameData.playerLevel);
        assertTrue(GameData.mapUnlocked[2]);
    }
}
