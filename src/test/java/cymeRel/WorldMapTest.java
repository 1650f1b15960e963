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
        int x = map.cameraX;
        int y = map.cameraY;
        // a scroll key moves the view a step each frame while it is held
        press('1');
        assertTrue(map.cameraX < x && map.cameraY < y);
        press('9');
        assertTrue(map.cameraX > 0 && map.cameraY > 0);
        assertTrue(map.cameraX <= 220 - screen().screenWidth && map.cameraY <= 275 - GameData.viewHeight);
        press(RIGHT_SOFT);
        awaitScene(MenuScreen.class);
    }
}
