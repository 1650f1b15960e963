/*
 * In node 1's stage, uses the items bound at the start on '#', '0' and '*', then binds new items
 * through the item menu (menuType 3) and checks the star key's new effect.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import cymeRel.menu.MenuScreen;

public class ItemsTest {
    @Test
    public void itemKeysUseTheBoundItemsAndTheItemMenuBindsThem() {
        GameScene2 stage = playStage(1);
        press(POUND);
        // The start bindings: '#' leaves 9 lives, '0' 9 coins, and '*' raises maxMana to 15.
        assertEquals(9, stage.heroLives);
        await("the hero to stand", () -> hero().state == 0);
        press('0');
        assertEquals(9, stage.heroCoins);
        press(STAR);
        assertEquals(15, stage.maxMana);

        GameData.itemOwned[2] = true;
        keys(LEFT_SOFT, FIRE);
        MenuScreen items = (MenuScreen) scene();
        assertEquals(3, items.menuType);
        // On the third row '*' binds item 112 to the star key; on the sixth row '#' binds 115 to
        // the pound key, and the zero key stays unbound at -1.
        keys(DOWN, DOWN, STAR);
        assertEquals(112, GameData.starKeyItem);
        keys(DOWN, DOWN, DOWN, POUND);
        assertEquals(115, GameData.hashKeyItem);
        assertEquals(-1, GameData.zeroKeyItem);
        keys(RIGHT_SOFT, RIGHT_SOFT);
        assertSame(stage, scene());

        await("the hero to stand", () -> hero().state == 0);
        int health = hero().cooldown;
        press(STAR);
        // The newly bound star item adds 2 to cooldown and takes maxMana from 15 to 5.
        assertEquals(health + 2, hero().cooldown);
        assertEquals(5, stage.maxMana);
    }
}
