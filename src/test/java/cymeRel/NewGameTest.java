/*
 * Dirties the campaign from the main menu, picks New game, and checks the world map (state 6)
 * opens with node 0 unlocked, node 3 locked, level 1, node 0 selected and items reset.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameResetsProgressThenShowsTheWorldMap() {
        mainMenu();
        GameData.mapUnlocked[3] = true;
        GameData.playerLevel = 9;
        GameData.itemOwned[0] = true;
        GameScene map = startNewGame();
        assertEquals(6, map.state);
        assertTrue(GameData.mapUnlocked[0]);
        assertFalse(GameData.mapUnlocked[3]);
        assertEquals(1, GameData.playerLevel);
        // Items 4 and 5 start owned; the first four are cleared.
        assertArrayEquals(new boolean[] {false, false, false, false, true, true}, GameData.itemOwned);
        assertEquals(0, map.selected);
    }
}
