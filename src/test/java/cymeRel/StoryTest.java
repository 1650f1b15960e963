/*
 * Fire on a new game's world map must first show a GameScene in state 7 with two text lines, with
 * the screen's next scene set to the stage panel. A second fire shows the stage with its intro no
 * longer pending.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class StoryTest {
    @Test
    public void aChaptersFirstStageShowsItsStoryPageUntilAKey() {
        newGame();
        press(FIRE);
        await("the story page", () -> scene() instanceof GameScene && ((GameScene) scene()).state == 7);
        GameScene story = (GameScene) scene();
        assertEquals(2, story.lines.length);
        assertSame(GameData.panel, screen().nextScene);
        press(FIRE);
        await("the stage", () -> scene() == GameData.panel);
        assertFalse(GameData.panel.introPending);
    }
}
