/*
 * Calls checkLevelUp directly on a held stage for set pairs of level and experience.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelUpRulesTest {
    private static GameScene2 stage;

    @BeforeClass
    public static void atTheMainMenu() {
        holdAtMainMenu();
        stage = stage("map0_01");
    }

    /**
     * Sets the pair, applies the rule and returns the new level; exp itself is left as set, as the
     * last assertion shows.
     */
    private static int levelFor(int level, int exp) {
        GameData.playerLevel = level;
        GameData.playerExp = exp;
        stage.checkLevelUp();
        return GameData.playerLevel;
    }

    @Test
    public void eachLevelNeedsTwentyMoreExperienceUpToFifty() {
        assertEquals(1, levelFor(1, 19));
        assertEquals(2, levelFor(1, 20));
        // Every pair fits level = exp / 20 + 1: 19 gives 1, 20 gives 2, 100 gives 6, 119 gives 6,
        // 960 gives 49 and 999 gives 50.
        assertEquals(6, levelFor(1, 100));
        assertEquals(6, levelFor(6, 119));
        assertEquals(49, levelFor(1, 960));
        assertEquals(50, levelFor(49, 999));
        assertEquals(999, GameData.playerExp);
    }
}
