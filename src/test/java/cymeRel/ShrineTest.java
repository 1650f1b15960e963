/*
 * With mapName set to "map4_06" before entering by down, down, moving the hero to 150 must reach
 * the shrine. That is shown by maxMana reaching 99, which must also grant item 2 and turn grid
 * cell [8][6] to '.'.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class ShrineTest {
    @Test
    public void theShrineGrantsItsMapsItemAndFillsTheMana() {
        mainMenu();
        GameData.mapName = "map4_06";
        keys(DOWN, DOWN);
        GameScene2 stage = enterStage();
        assertFalse(GameData.itemOwned[2]);
        heroAt(150);
        await("the shrine", () -> stage.maxMana == 99);
        assertTrue(GameData.itemOwned[2]);
        assertEquals('.', stage.mapGrid[8][6]);
    }
}
