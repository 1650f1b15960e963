/*
 * Pressing fire with the hero at 580 must push the block at 600 to 620 with state 0, moving its
 * '$' grid mark from [30][5] to [32][5].
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class PushTest {
    @Test
    public void fiveBesideABlockPushesItOneCell() {
        playStage(0);
        heroAt(580);
        Actor block = actor(22);
        assertEquals(600, block.position.intPart);
        assertEquals('$', GameData.panel.mapGrid[30][5]);
        press(FIRE);
        await("the block to move", () -> block.position.intPart == 620 && block.state == 0);
        assertEquals('$', GameData.panel.mapGrid[32][5]);
        // Waiting for the hero's state 0 as well checks that the hero's push action ends, not only
        // the block's move.
        await("the hero to stand", () -> hero().state == 0);
    }
}
