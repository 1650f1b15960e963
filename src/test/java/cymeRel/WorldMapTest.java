/*
 * On a new game's world map with nodes 2 and 5 opened, down moves the selection from 0 to 2, '6'
 * to 5, right to 0 and up back to 5. The four scroll keys leave the camera at 0,0 and the
 * selection unchanged, and the right soft key returns to a menu.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import cymeRel.menu.MenuScreen;

public class WorldMapTest {
    @Test
    public void keysSelectOpenNodesScrollTheMapAndTheRightSoftKeyLeaves() {
        GameScene map = newGame();
        GameData.mapUnlocked[2] = true;
        GameData.mapUnlocked[5] = true;
        press(DOWN);
        assertEquals(2, map.selected);
        press('6');
        assertEquals(5, map.selected);
        press(RIGHT);
        assertEquals(0, map.selected);
        press(UP);
        assertEquals(5, map.selected);
        // the whole map fits the 240x320 screen, so each scroll key keeps the view at its corner
        for (char key : "1379".toCharArray()) {
            press(key);
            assertEquals("cameraX after " + key, 0, map.cameraX);
            assertEquals("cameraY after " + key, 0, map.cameraY);
            assertEquals(5, map.selected);
        }
        press(RIGHT_SOFT);
        awaitScene(MenuScreen.class);
    }
}
