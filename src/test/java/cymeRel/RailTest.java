/*
 * The hero, placed at 920, presses '2' and must board actor 19 (phase 3, owner set to it). Holding
 * '6' for 500 ms then increases the platform's position while the hero stays its rider.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class RailTest {
    @Test
    public void theHeroJumpsOntoTheRailPlatformAndDrivesItAlong() {
        playStage(0);
        heroAt(920);
        Actor platform = actor(19);
        press('2');
        await("the hero on the platform", () -> hero().phase == 3 && hero().owner == platform);
        int x = platform.position.intPart;
        hold('6', 500);
        assertTrue(platform.position.intPart > x);
        assertSame(platform, hero().owner);
    }
}
