/*
 * Walks the hero of node 0's first stage to x 1630 and checks the ambush: the camera freezes,
 * three to five spawns are pending, grid cell [82][0] reads '.', and a soldier (type 1) appears.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class AmbushTest {
    @Test
    public void rowZeroXFreezesTheCameraAndSendsSoldiers() {
        GameScene2 stage = playStage(0);
        heroAt(1630);
        await("the ambush", () -> stage.cameraFrozen && stage.spawnsPending);
        assertTrue(stage.bonusSpawnCount >= 3 && stage.bonusSpawnCount <= 5);
        assertEquals('.', stage.mapGrid[82][0]);
        await("a soldier", () -> actor(1) != null);

        // held between frames, the next attacker enters on the hero's row
        GameData.midlet.pauseApp();
        // Once the host pause is in place, the test drives update itself, so no loop frame steps
        // the stage between the fields set below and the check.
        frames(screen(), 3);
        // One spawn left and a set elapsed time, then a single 1 ms step, are enough for the next
        // soldier to be placed on the hero's row.
        stage.spawnsLeft = 1;
        stage.elapsedMs = 300;
        stage.update(1);
        assertEquals(hero().verticalPosition.intPart, actor(1).verticalPosition.intPart);
    }
}
