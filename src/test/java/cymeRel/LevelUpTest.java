/*
 * Starts node 0's stage at exp 19, one short of level 2, and strikes the soldier near x 180 until
 * exp changes, then checks the defeat gave 5 exp and raised the level to 2.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelUpTest {
    @Test
    public void beatingAnEnemyPastTheThresholdRaisesTheLevel() {
        GameScene2 stage = playStage(0);
        GameData.playerExp = 19;
        heroAt(180);
        for (int i = 0; i < 80 && GameData.playerExp == 19; i++) {
            // follow the soldier that the blows knock back
            Actor soldier = actor(1);
            // Only when the soldier is more than 45 px ahead is the hero moved back to 40 px to
            // its left.
            if (soldier != null && soldier.position.intPart - hero().position.intPart > 45) {
                heroAt(soldier.position.intPart - 40);
            }
            press(FIRE);
        }
        assertEquals(24, GameData.playerExp);
        assertEquals(2, GameData.playerLevel);
    }
}
