/*
 * Clears node 1's first stage by walking off its right edge, then checks the world map selects
 * node 2, node 2 is unlocked, node 1's stage counter is 1 and record 4 stores node 2 as open.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

public class ClearTest {
    @Test
    public void walkingOffTheRightEdgeClearsTheStageAndOpensTheNextNode() throws Exception {
        playStage(1);
        heroAt(540);
        // Press and release are split so '6' is still held when the clear dialog appears and is
        // released before FIRE dismisses it.
        screen().keyPressed('6');
        awaitScene(Dialog.class);
        screen().keyReleased('6');
        frames(screen(), 3);
        press(FIRE);
        awaitWorldMap();
        assertTrue(GameData.mapUnlocked[2]);
        assertEquals(2, ((GameScene) scene()).selected);
        assertEquals(1, GameData.levelCurrent[1]);

        // Record 4 holds one boolean, one byte and one int per node, so each skip of 1 + 4 bytes
        // lands on the next node's open flag.
        DataInputStream progress = record(4);
        assertTrue(progress.readBoolean());
        progress.skip(1 + 4);
        assertTrue(progress.readBoolean());
        progress.skip(1 + 4);
        assertTrue("node 2 saved open", progress.readBoolean());
    }
}
