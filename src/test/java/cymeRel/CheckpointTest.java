/*
 * Reaches the checkpoint near x 1830 on node 0, which sets hudDirty, then falls into the pit near
 * x 2000 and checks the hero comes back at the saved x in the same stage object.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class CheckpointTest {
    @Test
    public void afterADeathPlayResumesAtTheLastCheckpoint() {
        GameScene2 stage = playStage(0);
        heroAt(1830);
        await("the checkpoint", () -> stage.hudDirty);
        int savedX = hero().position.intPart;
        // Lives are lowered after the checkpoint save, so the 10 seen after the respawn can only
        // come from the saved state.
        stage.heroLives = 4;

        heroAt(2000);
        // Dropping below the map height or entering state 7 both count as the fall.
        await("the fall into the pit", () -> hero().verticalPosition.intPart > GameData.mapHeight || hero().state == 7);
        await("the respawn", () -> hero().position.intPart == savedX && hero().state == 0, 15000);
        assertSame(stage, scene());
        assertSame(stage, GameData.panel);
        assertEquals(10, stage.heroLives);
    }
}
