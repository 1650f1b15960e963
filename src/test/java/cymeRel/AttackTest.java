package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class AttackTest {
    @Test
    public void fiveHitsTheNearestEnemy() {
        playStage(0);
        heroAt(180);
        int health = soldiersHealth();
        for (int i = 0; i < 40 && soldiersHealth() == health; i++) {
            press(FIRE);
        }
        assertTrue(soldiersHealth() < health);
    }

    private static int soldiersHealth() {
        int sum = 0;
        for (Actor a = GameData.panel.lastSprite; a != null; a = a.next) {
            if (a.type == 1) {
                sum += a.cooldown;
            }
        }
        return sum;
    }
}
