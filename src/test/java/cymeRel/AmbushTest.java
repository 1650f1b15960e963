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
    }
}
