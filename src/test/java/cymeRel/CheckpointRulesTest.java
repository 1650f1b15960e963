/*
 * Steps the save and load rules on a stage built from map0_01 while the loop is held:
 * saveProgress(true) writes record 1 in a fixed field order, and loadGame restores the run from it
 * only when hudDirty is set.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class CheckpointRulesTest {
    private static GameScene2 stage;

    @BeforeClass
    public static void atTheMainMenu() {
        holdAtMainMenu();
        stage = stage("map0_01");
    }

    @Test
    public void recordOneHoldsTheRunAndAReloadRestoresItWithTheQueuedTiles() throws Exception {
        hero().position.set(1000, 0);
        hero().cooldown = 7;
        stage.maxMana = 33;
        stage.heroLives = 4;
        stage.heroCoins = 5;
        stage.scrollX = 900;
        stage.timeElapsedMs = 1234;
        GameData.playerExp = 40;
        GameData.playerLevel = 3;
        GameData.itemOwned[1] = true;
        // The true flag writes record 1, which the reads below decode in order: two longs,
        // cooldown, maxMana, exp, level, then lives and coins as single bytes, then more ints and
        // two booleans.
        stage.saveProgress(true);

        DataInputStream in = record(1);
        // The x of 1000 is stored as a FixedPoint value with four decimal places: 1000 × 10000 =
        // 10000000.
        assertEquals(10000000L, in.readLong());
        assertEquals(1000000L, in.readLong());
        assertEquals(7, in.readInt());
        assertEquals(33, in.readInt());
        assertEquals(40, in.readInt());
        assertEquals(3, in.readInt());
        assertEquals(4, in.readByte());
        assertEquals(5, in.readByte());
        // maxMana is written a second time here; the 8 bytes skipped after it are two ints this
        // test leaves unchecked.
        assertEquals(33, in.readInt());
        in.skip(8);
        assertEquals(900, in.readInt());
        in.skip(4);
        assertEquals(1234, in.readInt());
        assertTrue(in.readBoolean() == false && in.readBoolean());

        hero().position.set(2000, 0);
        stage.heroLives = 0;
        GameData.playerExp = 90;
        stage.mapGrid[3][6] = '.';
        stage.queueTile('K', 3, 6);
        // With hudDirty not set, loadGame returns false and restores nothing, so lives stay at the
        // 0 just set.
        assertFalse(screen().loadGame());
        assertEquals(0, stage.heroLives);

        stage.hudDirty = true;
        // After hudDirty is set the same call succeeds and brings back x, lives, exp and elapsed
        // time from record 1.
        assertTrue(screen().loadGame());
        assertEquals(1000, hero().position.intPart);
        assertEquals(4, stage.heroLives);
        assertEquals(40, GameData.playerExp);
        assertEquals(1234, stage.timeElapsedMs);
        // The tile queued with queueTile after the save is applied on load, so the cell set to '.'
        // reads 'K' again.
        assertEquals('K', stage.mapGrid[3][6]);
        assertEquals(0, hero().state);
    }
}
