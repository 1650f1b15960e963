package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class MoveTest {
    private static void awaitRest() {
        await("the hero to stand", () -> hero().state == 0 && hero().grounded);
    }

    @Test
    public void walkJumpRollDashCrouchAndTheControlMode() {
        playStage(1);
        // the stage's soldier walks in at random: no hit from it may cut a move short
        hero().hitTimer = 60000;
        // hold mode: the hero walks while the key is held, key-repeat events included
        screen().keyPressed('6');
        for (int i = 0; i < 5; i++) {
            pause(100);
            screen().keyRepeated('6');
        }
        assertTrue(hero().velocity.value > 0);
        screen().keyReleased('6');
        await("the hero to stop", () -> hero().velocity.value == 0);
        assertTrue(hero().position.intPart > 20);

        press('2');
        assertFalse(hero().grounded);
        GameData.doubleJumpOwned = true;
        press('2');
        assertTrue(GameData.panel.levelEnded);
        assertNotNull(actor(8));
        awaitRest();
        press('7');
        assertEquals(1, hero().state);
        awaitRest();
        press('3');
        assertEquals(5, hero().state);
        awaitRest();
        press('8');
        assertEquals(1, hero().state);
        awaitRest();

        // tap mode, chosen in the stage, lasts through the in-game menu
        press(RIGHT_SOFT);
        assertEquals(450, GameData.controlMode);
        int x = hero().position.intPart;
        press('6');
        pause(300);
        assertTrue(hero().position.intPart > x);
        press(LEFT_SOFT);
        press(RIGHT_SOFT);
        assertSame(GameData.panel, scene());
        assertEquals(450, GameData.controlMode);
    }
}
