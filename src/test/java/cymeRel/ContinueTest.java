/*
 * Saves a campaign with GameScreen.saveProgress, wipes it with resetProgress, then picks the main
 * menu's first row and checks the unlocked node, stage counter, level and exp come back with node
 * 1 selected.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueLoadsTheSavedCampaignThenShowsTheWorldMap() {
        mainMenu();
        GameData.mapUnlocked[1] = true;
        GameData.levelCurrent[0] = 2;
        GameData.currentNode = 1;
        GameData.playerLevel = 4;
        GameData.playerExp = 70;
        GameScreen.saveProgress();
        GameScreen.resetProgress();
        // Row 0 is still selected, and FIRE on it loads the saved progress in place of the reset
        // values.
        press(FIRE);
        awaitWorldMap();
        assertTrue(GameData.mapUnlocked[1]);
        assertEquals(2, GameData.levelCurrent[0]);
        assertEquals(4, GameData.playerLevel);
        assertEquals(70, GameData.playerExp);
        assertEquals(1, ((GameScene) scene()).selected);
    }
}
