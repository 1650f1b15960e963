/*
 * Walks into the two script triggers of node 0's first stage: the first pauses the stage,
 * deactivates the hero and brings in a type 50 actor; the second is cut short with the right soft
 * key.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class CutsceneTest {
    @Test
    public void rowZeroCPlaysTheNextScriptBlockAndTheRightSoftKeySkipsIt() {
        GameScene2 stage = playStage(0);
        heroAt(1425);
        awaitScene(Dialog.class);
        assertTrue(stage.paused);
        assertFalse(hero().active);
        assertNotNull(actor(50));
        press(FIRE);
        await("the stage", () -> scene() == stage);
        // The stage becomes the scene again before its script has finished, so the end of the
        // pause is awaited on its own.
        await("the script's end", () -> !stage.paused);

        // the second block talks, then waits 3 s: -7 skips the rest
        heroAt(1885);
        awaitScene(Dialog.class);
        press(RIGHT_SOFT);
        await("the stage", () -> scene() == stage);
        // The 2.5 s limit is shorter than the script's 3 s wait, so only the skip can end it in
        // time.
        await("the script's end", () -> !stage.paused, 2500);
    }
}
