/*
 * Finds the leftmost soldier (type 1) after moving to x 180 and presses FIRE up to 20 times,
 * keeping the hero 40 px to its left, until the soldier's cooldown, read here as its health,
 * drops.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class AttackTest {
    @Test
    public void fiveHitsTheNearestEnemy() {
        playStage(0);
        heroAt(180);
        Actor soldier = null;
        for (Actor a = GameData.panel.lastSprite; a != null; a = a.next) {
            if (a.type == 1 && (soldier == null || a.position.intPart < soldier.position.intPart)) {
                soldier = a;
            }
        }
        int health = soldier.cooldown;
        for (int i = 0; i < 20 && soldier.cooldown == health; i++) {
            // Blows can push the soldier away, so when the gap drifts more than 10 px from 40 the
            // hero is put back in reach before the next press.
            if (Math.abs(soldier.position.intPart - hero().position.intPart - 40) > 10) {
                heroAt(soldier.position.intPart - 40);
            }
            press(FIRE);
        }
        assertTrue(soldier.cooldown < health);
    }
}
