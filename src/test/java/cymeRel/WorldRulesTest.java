/*
 * resetProgress before each test starts a fresh campaign. The tests then call screen().nextMap()
 * and the world map's handleKey directly instead of playing stages. They check which stage or node
 * follows a clear, and how pendingNode and the open nodes depend on the current node, the player
 * level and the node5Opened/node7Opened flags.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class WorldRulesTest {
    @BeforeClass
    public static void atTheMainMenu() {
        holdAtMainMenu();
    }

    @Before
    public void newCampaign() {
        GameScreen.resetProgress();
    }

    @Test
    public void aClearGoesToTheNodesNextStageThenBackToTheMapWithTheNextNodeOpen() {
        GameData.levelCurrent[0] = 1;
        screen().nextMap();
        assertEquals("map0_02", GameData.mapName);
        assertEquals(2, ((GameScene) scene()).nextKind);
        // The second nextMap raises node 0 to level 2 and ends it: node 1 becomes pending and
        // unlocked, and the next scene kind is 1.
        screen().nextMap();
        assertEquals(2, GameData.levelCurrent[0]);
        assertEquals(1, GameData.pendingNode);
        assertTrue(GameData.mapUnlocked[1]);
        assertEquals(1, ((GameScene) scene()).nextKind);
    }

    @Test
    public void laterNodeRulesOverrideEarlierOnes() {
        GameData.currentNode = 2;
        GameData.levelCurrent[2] = 1;
        screen().nextMap();
        // A clear from node 2 leads to node 3.
        assertEquals(3, GameData.pendingNode);

        GameData.currentNode = 3;
        GameData.levelCurrent[3] = 1;
        GameData.node5Opened = true;
        GameData.playerLevel = 2;
        screen().nextMap();
        // From node 3 at player level 2 with node5Opened, node 4 becomes pending, and node 5 opens
        // while node 6 stays shut.
        assertEquals(4, GameData.pendingNode);
        assertTrue(GameData.mapUnlocked[5]);
        assertFalse(GameData.mapUnlocked[6]);

        GameData.playerLevel = 3;
        screen().nextMap();
        // Raising the player level to 3 changes the same step's result to node 6, so this rule
        // overrides the node5Opened one.
        assertEquals(6, GameData.pendingNode);
        GameData.node7Opened = true;
        screen().nextMap();
        // node7Opened overrides both again, making node 7 pending and opening it.
        assertEquals(7, GameData.pendingNode);
        assertTrue(GameData.mapUnlocked[7]);
    }

    @Test
    public void theMapEntersMainStagesThenABonusStageNodeThreeOnlyAfterTheBoss() {
        GameData.mapUnlocked[3] = true;
        GameScene map = new GameScene(GameScene.SCENE_WORLD);
        map.selected = 3;
        map.handleKey(0);
        map.handleKey('5');
        assertEquals("map3_01", GameData.mapName);

        // Entering node 3 again without bossUnlocked keeps it at level 1 on "map3_01".
        map.handleKey(0);
        map.handleKey('5');
        assertEquals(1, GameData.levelCurrent[3]);
        assertEquals("map3_01", GameData.mapName);
        // Once bossUnlocked is set, the same key pair enters bonus stage "map3_06" and sets the
        // node's level to 6.
        GameData.bossUnlocked = true;
        map.handleKey(0);
        map.handleKey('5');
        assertEquals("map3_06", GameData.mapName);
        assertEquals(6, GameData.levelCurrent[3]);
    }
}
