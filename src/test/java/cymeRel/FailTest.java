/*
 * Walks the hero of node 0's first stage to x 1710, before any checkpoint, and checks the death
 * ends in a dialog with exp, level, item 3 and node 0's stage counter rolled back, then FIRE leads
 * to the world map.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class FailTest {
    @Test
    public void aDeathWithoutACheckpointRollsTheRunBackAndShowsTheWorldMap() {
        GameScene2 stage = playStage(0);
        GameData.playerExp = 150;
        GameData.playerLevel = 8;
        GameData.itemOwned[3] = true;
        heroAt(1710);
        // 15 s allows for the death sequence before the dialog shows.
        await("the fail dialog", () -> scene() instanceof Dialog, 15000);
        assertFalse(stage.lostLife);
        assertEquals(0, GameData.playerExp);
        assertEquals(1, GameData.playerLevel);
        assertFalse(GameData.itemOwned[3]);
        assertEquals(0, GameData.levelCurrent[0]);
        press(FIRE);
        awaitWorldMap();
    }
}
