package cymeRel;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

import cymeRel.menu.MenuScreen;

/**
 * Runs the game in MicroEmulator's headless device, as the phone does, and gives it keys through
 * its canvas. Each test class gets a JVM of its own (see the Surefire settings), so a launch
 * starts from a fresh game.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STAR = 42, POUND = 35;

    private Phone() {
    }

    /** Starts the MIDlet with the game's JAD properties and waits for the first scene. */
    static void launch() {
        launch("memory");
    }

    /** rms is "memory", or "file" for a record store that outlives the launch. */
    static void launch(String rms) {
        GameData.canvas = null;
        Headless.main(new String[] {"--rms", rms, "--device", "org/microemu/device/large/device.xml",
                "--appclassloader", "system", "cymeRel.GameMIDlet",
                "--propertiesjad", System.getProperty("jad", "target/cymeRel.jad")});
        await("the first scene", () -> GameData.canvas != null && GameData.canvas.scene != null);
        pause(300);
    }

    static GameScreen screen() {
        return GameData.canvas;
    }

    static Scene scene() {
        return GameData.canvas.scene;
    }

    /** A short press: the key is held for a few frames of the game loop, then released. */
    static void press(int key) {
        GameScreen screen = screen();
        screen.keyPressed(key);
        frames(screen, 3);
        screen.keyReleased(key);
        frames(screen, 3);
    }

    static void hold(int key, int ms) {
        GameScreen screen = screen();
        screen.keyPressed(key);
        pause(ms);
        screen.keyReleased(key);
        frames(screen, 3);
    }

    /** Waits until the loop has started n more frames, or has ended. */
    static void frames(GameScreen screen, int n) {
        long end = System.currentTimeMillis() + 20000;
        for (int i = 0; i < n && screen.looping && System.currentTimeMillis() < end; i++) {
            int start = screen.currentTime;
            while (screen.currentTime == start && screen.looping && System.currentTimeMillis() < end) {
                pause(1);
            }
        }
    }

    static void keys(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void await(String what, Callable<Boolean> condition) {
        await(what, condition, 10000);
    }

    static void await(String what, Callable<Boolean> condition, int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.call()) {
                    pause(100); // the new scene sees no key held before the next press
                    return;
                }
            } catch (Exception notYet) {
                // the scene is still changing
            }
            pause(20);
        }
        assertTrue("timed out waiting for " + what + " in " + (GameData.canvas == null ? null : scene()), false);
    }

    static void awaitScene(Class<?> kind) {
        await(kind.getSimpleName(), () -> kind.isInstance(scene()));
    }

    /** L, then a key to skip the intro and one to open the sound prompt, then '2' (music off). */
    static MenuScreen mainMenu() {
        return mainMenu("memory");
    }

    static MenuScreen mainMenu(String rms) {
        launch(rms);
        press(FIRE);
        press(FIRE);
        awaitScene(Dialog.class);
        press('2');
        awaitScene(MenuScreen.class);
        return (MenuScreen) scene();
    }

    /** From the main menu: New game, then the world map. */
    static GameScene newGame() {
        mainMenu();
        return startNewGame();
    }

    static GameScene startNewGame() {
        keys(DOWN, FIRE);
        return awaitWorldMap();
    }

    static GameScene awaitWorldMap() {
        await("the world map", () -> scene() instanceof GameScene && ((GameScene) scene()).state == 6);
        return (GameScene) scene();
    }

    /** A record of the game's record store, read in the layout the game wrote it. */
    static DataInputStream record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("cymeRel", false);
        byte[] bytes = store.getRecord(id);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    /** From the world map: enters the selected node's next stage and passes its story page. */
    static GameScene2 enterStage() {
        press(FIRE);
        await("the stage", () -> GameData.panel != null && scene() != null
                && (scene() == GameData.panel || scene() instanceof GameScene && ((GameScene) scene()).state == 7));
        if (scene() != GameData.panel) {
            press(FIRE);
        }
        await("the stage to run", () -> scene() == GameData.panel);
        return GameData.panel;
    }

    /** New game, then the first stage of an opened node; its story page, if any, is passed. */
    static GameScene2 playStage(int node) {
        GameScene map = newGame();
        GameData.mapUnlocked[node] = true;
        map.selected = node;
        return enterStage();
    }

    /** Stops the game loop at the main menu, as the host pauses it, so a test steps the rules. */
    static void holdAtMainMenu() {
        mainMenu();
        GameData.midlet.pauseApp();
    }

    /** Builds a stage from its map file while the loop is held. */
    static GameScene2 stage(String map) {
        GameData.mapName = map;
        return new GameScene2();
    }

    /** Puts the hero on the ground at x, as if it had walked there. */
    static void heroAt(int x) {
        hero().position.set(x, 0);
        pause(300);
    }

    static Actor hero() {
        return GameData.panel.heroSprite;
    }

    /** The first live actor of a type in the stage, or null. */
    static Actor actor(int type) {
        for (Actor a = GameData.panel.lastSprite; a != null; a = a.next) {
            if (a.type == type) {
                return a;
            }
        }
        return null;
    }
}
