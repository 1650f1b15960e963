/*
 * Class setup parks the game at the main menu, builds stage "map0_01" and opens the "rules"
 * script, and both tests share that static stage. The first test opens block 10 with showOverlay.
 * It checks that the stage pauses, that the block's units are placed, and that the loader's linked
 * events carry the expected type, argument and target in file order. The second checks that an
 * actor of type 55 stays still while the hero stands far ahead.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptTest {
    private static GameScene2 stage;

    @BeforeClass
    public static void atTheMainMenu() {
        holdAtMainMenu();
        stage = stage("map0_01");
        LevelLoader.openScript("rules");
    }

    @Test
    public void aBlockSpawnsItsUnitsAndChainsItsEventsInFileOrder() {
        GameScene2.showOverlay(10, 7);
        LevelLoader loader = stage.overlayEffect;
        assertTrue(stage.paused);
        Actor soldier = actor(1);
        Actor phongLai = actor(53);
        assertEquals(220, soldier.position.intPart);
        assertFalse(soldier.active);
        assertEquals(3, phongLai.team);
        assertEquals(25, phongLai.cooldown);

        // The arrays are read in parallel: event i must match types[i] and arguments[i] by equals
        // (an Integer, a String or null), and targets[i] by identity; a null entry leaves that
        // event's target unchecked.
        byte[] types = {3, 7, 4, 13, 10, 15, 17, 0};
        Object[] arguments = {Integer.valueOf(40), "a b", null, Integer.valueOf(10), null, null, Integer.valueOf(1234), Integer.valueOf(7)};
        Actor[] targets = {soldier, phongLai, hero(), null, phongLai, soldier, hero(), soldier};
        ScriptEvent event = loader.firstEvent;
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], event.type);
            assertEquals(arguments[i], event.argument);
            if (targets[i] != null) {
                assertSame(targets[i], event.target);
            }
            event = event.next;
        }
        assertNull(event);
        // currentEvent still pointing at firstEvent shows the chain has not advanced on opening.
        assertSame(loader.firstEvent, loader.currentEvent);

        // the next block names a unit it does not have: loading stops there
        assertNull(new LevelLoader(20, 7).firstEvent);
    }

    @Test
    public void trinhHamWaitsWhileTheHeroStandsFarAheadOnFoot() {
        // The block test leaves the stage paused, so clearing the flag here keeps the result the
        // same whichever test runs first.
        stage.paused = false;
        Actor trinhHam = new Actor((byte) 55);
        trinhHam.active = true;
        trinhHam.position.set(100, 0);
        trinhHam.verticalPosition.copyFrom(hero().verticalPosition);
        hero().position.set(400, 0);
        hero().velocity.set(0, 0);
        // With the hero still at 400, 300 ahead of the actor at 100 on the same vertical position,
        // one tick(20) must leave the actor's velocity at 0.
        trinhHam.tick(20);
        assertEquals(0, trinhHam.velocity.value);
    }
}
