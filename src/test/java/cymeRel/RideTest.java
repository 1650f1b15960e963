/*
 * The hero, placed at 688, boards actor 23 with '2', and holding '6' for 500 ms must increase the
 * horse's position. A second '2' leaves the horse. With no further input the hero must end up
 * aboard actor 18, where '8' slides the sled more than 10 past its start while the hero stays on
 * it.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class RideTest {
    @Test
    public void theHeroRidesTheHorseThenTheSled() {
        playStage(0);
        heroAt(688);
        Actor horse = actor(23);
        press('2');
        await("the hero on the horse", () -> hero().phase == 3 && hero().owner == horse);
        int x = horse.position.intPart;
        hold('6', 500);
        assertTrue(horse.position.intPart > x);
        press('2');
        assertNotSame(horse, hero().owner);

        Actor sled = actor(18);
        await("the hero on the sled", () -> hero().phase == 3 && hero().owner == sled);
        int sledX = sled.position.intPart;
        press('8');
        await("the sled to slide", () -> sled.position.intPart > sledX + 10);
        assertSame(sled, hero().owner);
    }
}
