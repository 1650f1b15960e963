/*
 * Stage 1 is started with 300 ms left and must still be showing after 200 ms. Then the time-out
 * dialog appears with a life lost and the panel cleared, and fire returns to the world map.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class TimerTest {
    @Test
    public void whenTheTimeRunsOutTheFailDialogShows() {
        GameScene2 stage = playStage(1);
        stage.timeElapsedMs = stage.timeLimitMs - 300;
        pause(200);
        assertSame(stage, scene());
        awaitScene(Dialog.class);
        assertTrue(stage.lostLife);
        assertNull(GameData.panel);
        press(FIRE);
        awaitWorldMap();
    }
}
