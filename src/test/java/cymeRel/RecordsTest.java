/*
 * Checks the record layout that GameScreen writes and reads back. The class setup parks the game
 * at the main menu once for both tests. saveProgress must put progress in record 4 and leave
 * record 1 holding a single byte. resetProgress followed by loadProgress must restore the saved
 * values. saveSettings must write record 3 as exactly five ints.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordsTest {
    @BeforeClass
    public static void atTheMainMenu() {
        holdAtMainMenu();
    }

    @Test
    public void progressGoesToRecordFourBehindFillersAndLoadsBackInTheSameLayout() throws Exception {
        GameScreen.resetProgress();
        GameData.mapUnlocked[1] = true;
        GameData.nodeLocked[0] = true;
        GameData.levelCurrent[0] = 2;
        GameData.stageCosts[3][0] = 10000;
        GameData.node7Opened = true;
        GameData.currentNode = 1;
        GameData.itemOwned[2] = true;
        GameData.doubleJumpOwned = true;
        GameData.playerExp = 45;
        GameData.playerLevel = 3;
        GameScreen.saveProgress();

        // Read order: node 0's two flags and level come first (true, true, 2). Each node from 1 to
        // 7 then gives two flags, its level and bonusA[node] stage-cost ints; node 1's first flag
        // is the only true one there, matching mapUnlocked[1].
        DataInputStream in = record(4);
        assertTrue(in.readBoolean());
        assertTrue(in.readBoolean());
        assertEquals(2, in.readInt());
        for (int node = 1; node < 8; node++) {
            assertEquals(node == 1, in.readBoolean());
            assertFalse(in.readBoolean());
            assertEquals(0, in.readInt());
            for (int n = 0; n < GameData.bonusA[node]; n++) {
                assertEquals(GameData.stageCosts[node][n], in.readInt());
            }
        }
        // After the nodes come three flags (only the third true), the current node 1, six item
        // flags that are true at index 2 and at 4 and 5, one more true flag, then exp 45 and level
        // 3.
        assertFalse(in.readBoolean());
        assertFalse(in.readBoolean());
        assertTrue(in.readBoolean());
        assertEquals(1, in.readInt());
        for (int i = 0; i < 6; i++) {
            assertEquals(i == 2 || i >= 4, in.readBoolean());
        }
        assertTrue(in.readBoolean());
        assertEquals(45, in.readInt());
        assertEquals(3, in.readInt());
        // Record 1 holds exactly one byte.
        assertEquals(1, record(1).available());

        GameScreen.resetProgress();
        // resetProgress puts the cost back to 1, so reading 10000 after the load shows the value
        // came from the record and was not left over in memory.
        assertEquals(1, GameData.stageCosts[3][0]);
        GameScreen.loadProgress();
        assertEquals(10000, GameData.stageCosts[3][0]);
        assertTrue(GameData.mapUnlocked[1]);
        assertEquals(2, GameData.levelCurrent[0]);
        assertEquals(1, GameData.currentNode);
        assertEquals(3, GameData.playerLevel);
    }

    @Test
    public void settingsReplaceRecordThreeWithFiveIntsInOrder() throws Exception {
        GameScreen.saveProgress();
        GameData.vibrationSetting = 430;
        GameData.controlMode = 450;
        GameData.starKeyItem = 113;
        GameData.zeroKeyItem = -1;
        GameData.hashKeyItem = 110;
        GameScreen.saveSettings();
        DataInputStream in = record(3);
        assertEquals(430, in.readInt());
        assertEquals(450, in.readInt());
        assertEquals(113, in.readInt());
        assertEquals(-1, in.readInt());
        assertEquals(110, in.readInt());
        // Nothing left after five readInt calls means the record is exactly 5 × 4 = 20 bytes.
        assertEquals(0, in.available());
    }
}
