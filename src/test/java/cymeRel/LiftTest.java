/*
 * Stands the hero at the switch near x 1120 in node 0's stage, where the type 21 actor is owned by
 * the lift (type 20); FIRE puts the hero in state 14 and runs the lift to vertical 0, and a second
 * FIRE brings it back to 100.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class LiftTest {
    @Test
    public void fiveOnTheSwitchRunsTheLiftToItsRowAndBack() {
        playStage(0);
        heroAt(1120);
        Actor lift = actor(20);
        assertSame(lift, actor(21).owner);
        press(FIRE);
        assertEquals(14, hero().state);
        // The lift's state returns to 0 once it stops at either end.
        await("the lift at its top row", () -> lift.verticalPosition.intPart == 0 && lift.state == 0);
        await("the hero to stand", () -> hero().state == 0);
        press(FIRE);
        await("the lift back down", () -> lift.verticalPosition.intPart == 100 && lift.state == 0);
    }
}
