/*
 * Plays node 0's first stage: walks right for 1.5 s over the first pickups, then moves the hero
 * along the map in 200 px steps collecting every actor type seen, and last checks that the F tile
 * lowers the hero's cooldown.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class EnemiesTest {
    @Test
    public void mapLettersSpawnTheirActorsAndPickupsAndTrapsAct() {
        GameScene2 stage = playStage(0);
        // K, N and H lie in the first columns
        hero().cooldown = 10;
        hold('6', 1500);
        // From the header's start of 10 lives and 10 coins and a cooldown set to 10, the pickups
        // add 3 lives, 2 coins and 1 cooldown.
        assertEquals(13, stage.heroLives);
        assertEquals(12, stage.heroCoins);
        assertEquals(11, hero().cooldown);

        Set<Integer> types = new HashSet<Integer>();
        // Each of the seven stops from x 200 to 1400 reads the live actor list, so types spawned
        // at different places along the map are all caught.
        for (int x = 200; x <= 1400; x += 200) {
            heroAt(x);
            for (Actor a = stage.lastSprite; a != null; a = a.next) {
                types.add(Integer.valueOf(a.type));
            }
        }
        int[] expected = {1, 2, 5, 10, 13, 14, 18, 19, 20, 21, 22, 23, 53};
        for (int type : expected) {
            assertTrue("type " + type + " spawned", types.contains(Integer.valueOf(type)));
        }

        // F (col 88) hurts
        await("the hero to stand", () -> hero().state == 0 && hero().grounded);
        // The baseline is read only once the hero stands on the ground, so the drop below it comes
        // from the water.
        int before = hero().cooldown;
        heroAt(1755);
        await("the water to hurt", () -> hero().cooldown < before);
    }
}
