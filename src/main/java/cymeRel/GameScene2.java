/*
 * Runs one playable level: the constructor reads a text map, builds screen-wide chunks of back and
 * front tiles plus a spawn list, places the hero and registers itself as GameData.panel. Each
 * frame, update spawns map actors as the hero nears them, scrolls and eases the camera, swaps the
 * two visible tile chunks in and out of the LayerManager, ticks every actor, animates tiles and
 * ends the level through completeLevel, failLevel or the time limit. paint then draws the
 * background, layers, effects, HUD and time bar. Actors form a doubly linked list whose head is
 * lastSprite, and addSprite and removeSprite keep it consistent. Much of the state is shared
 * through GameData statics, which releaseResources clears when the level ends.
 */
package cymeRel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;

import cymeRel.effects.ParticleEffect;
import cymeRel.menu.MenuScreen;

public final class GameScene2
implements Scene {
    /**
     * Set to 0 here and not read or written anywhere else in this class.
     */
    public int sceneState = 0;
    /**
     * contactSprite, pushTarget and focusSprite are cleared at the start of every update, so each
     * holds a value only if it is set after that point. tryPushCamera and tryAutoAction read
     * pushTarget and focusSprite when a key arrives.
     */
    public Actor contactSprite;
    public Actor pushTarget;
    public Actor focusSprite;
    public Image overlayImage;
    public Image tileImage;
    public Image spriteImage;
    public Image tileImageBack;
    public Image panelImage;
    public boolean paused = false;
    /**
     * Created by showOverlay. update and paint dereference it whenever paused is true, so paused
     * must not be set before an overlay exists.
     */
    public LevelLoader overlayEffect;
    public int spriteCount = 0;
    /**
     * Despite its name this is the head of the actor list: update, logSprites and the spawn code
     * all walk forward from it through next.
     */
    public Actor lastSprite;
    public LayerManager layers;
    /**
     * scrollX is the world x of the left screen edge. scrollTarget is where the camera easing in
     * update is heading, clamped to 0 through worldWidth − screenWidth.
     */
    public int scrollX = 0;
    public int scrollTarget = 0;
    public byte heroLives = 2;
    public byte heroCoins = 0;
    public int maxHealth = 15;
    public int maxMana = 15;
    /**
     * Indexed [col][row], so mapGrid[x][y], the reverse of the row-by-row order the map file is
     * read in.
     */
    public char[][] mapGrid;
    public int mapCols;
    public int mapRows;
    /**
     * collectibleCount is the number of spawnable map cells. collectibleIndex first serves as the
     * fill cursor in loadMap and then, reset to 0, as the cursor of the next entry for update to
     * spawn.
     */
    public int collectibleCount = 0;
    public int collectibleIndex = 0;
    /**
     * Parallel arrays sorted by column, and from bottom row to top within a column. update relies
     * on this ascending x order to stop at the first entry that is still too far away.
     */
    public byte[] collectibleTypes = new byte[0];
    public int[] collectibleX = new int[0];
    public int[] collectibleY = new int[0];
    public Actor heroSprite;
    /**
     * One TiledLayer per chunk of screen width. backLayers use tileImageBack and frontLayers use
     * spriteImage, and both share chunk positions and indices.
     */
    public TiledLayer[] backLayers;
    public TiledLayer[] frontLayers;
    private int layerCount = 0;
    private int tilesPerLayer = 0;
    /**
     * The first and second chunk indices currently in the LayerManager. When the view reaches the
     * last chunk, both entries name it.
     */
    public int[] visibleLayerIdx = new int[]{0, 1};
    public int worldWidth = 0;
    public int layerWidthPx = 0;
    /**
     * Tracks which chunks are appended to the LayerManager, so update never appends a chunk twice
     * or removes one that is not there.
     */
    public boolean[] layerLoaded;
    public int[] jumpHeights = new int[]{22, 28, 34, 40, 46, 52, 52};
    public int[] moveSpeeds = new int[]{80, 80, 90, 100, 120, 150, 1000};
    /**
     * Most *Frames arrays pair index by index with the *Delays array of the same prefix, giving a
     * frame number and a hold time for each step. crateFrames has no delays array.
     */
    public int[] coinFrames;
    public int[] coinDelays;
    public int[] activeFrames;
    public int[] activeDelays;
    public int[] popFrames;
    public int[] popDelays;
    public int[] jumpFrames;
    public int[] jumpDelays;
    public int[] hurtFrames;
    public int[] hurtDelays;
    public int[] fallFrames;
    public int[] fallDelays;
    public int[] deathFrames;
    public int[] deathDelays;
    public int[] stunFrames;
    public int[] stunDelays;
    public int[] spinFrames;
    public int[] spinDelays;
    public int[] flameFrames;
    public int[] flameDelays;
    public int[] walkFrames;
    public int[] walkFramesAlt;
    public int[] walkDelays;
    public int[] stopFrames;
    public int[] stopFramesAlt;
    public int[] stopDelays;
    public int[] climbFrames;
    public int[] climbFramesAlt;
    public int[] climbDelays;
    public int[] shootFrames;
    public int[] shootFramesAlt;
    public int[] shootDelays;
    public int[] blastFrames;
    public int[] blastDelays;
    public int[] smokeFrames;
    public int[] smokeDelays;
    public int[] idleFrames;
    public int[] idleDelays;
    public int[] slideFrames;
    public int[] slideDelays;
    public int[] duckFrames;
    public int[] duckDelays;
    public int[] throwFrames;
    public int[] throwFramesAlt;
    public int[] throwDelays;
    public int[] catchFrames;
    public int[] catchDelays;
    public int[] swimFrames;
    public int[] swimDelays;
    public int[] crateFrames;
    public int[] ropeFrames;
    public int[] ropeDelays;
    public int[] hangFrames;
    public int[] hangDelays;
    public int[] kickFrames;
    public int[] kickDelays;
    public int[] landFrames;
    public int[] landDelays;
    public int[] rideFrames;
    public int[] rideDelays;
    public int[] victoryFrames;
    public int[] victoryDelays;
    /**
     * Each animated tile set keeps a frame table, per-frame delays, the current frame index, the
     * animated tile id that TiledLayer returned and a millisecond timer that update advances.
     */
    private int[] edgeFrames;
    private int[] edgeDelays;
    private int edgeFrameIdx;
    private int edgeTileId;
    private int edgeTimer;
    /**
     * Six rows, one per entry of waterTileIds, each a rotation of the same three frames. Cells
     * with different ids in a set therefore cycle out of phase while sharing one frame index.
     */
    private int[][] waterFrames;
    private int[] waterDelays;
    private int waterFrameIdx;
    public int[] waterTileIds;
    private int waterTimer;
    private int[][] lavaFrames;
    private int[] lavaDelays;
    private int lavaFrameIdx;
    public int[] lavaTileIds;
    private int lavaTimer;
    private int[] torchFrames;
    private int[] torchDelays;
    private int torchFrameIdx;
    private int torchTileId;
    private int torchTimer;
    /**
     * Set once when the camera sprite passes worldWidth; from then on update skips actor ticks and
     * completes the level.
     */
    private boolean reachedEnd;
    public Random random;
    public int attackCombo;
    public boolean levelEnded;
    public long elapsedMs;
    /**
     * Recomputed every frame from the hero's findNearestTarget; paintSprites draws a marker over
     * it when it is not null.
     */
    public Actor lockTarget;
    /**
     * Asks paintSprites to refill the strip above the map once; handleKey sets it again when the
     * control mode switches to 451.
     */
    public boolean needsBackgroundRedraw;
    /**
     * cameraFrozen holds scrollX still. cameraPanning runs the timed pan toward cameraSprite, and
     * panFrames is the number of steps left in the current ease.
     */
    public boolean cameraFrozen;
    public boolean cameraPanning;
    public Actor cameraSprite;
    public byte panFrames;
    /**
     * Picks the background fill in paintBackground (0, 1 or 2). A map theme of 2 also switches the
     * scene into mode 1.
     */
    public byte bgTheme;
    public byte sceneMode;
    /**
     * Non-hero actors receive delta divided by this value. update puts it back to 1 once elapsedMs
     * passes 6000 ms.
     */
    public int slowdownFactor;
    /**
     * Ambush state set by startAmbush: update spawns one type-1 actor per qualifying frame until
     * spawnsLeft reaches 0.
     */
    public boolean spawnsPending;
    public int bonusSpawnCount;
    public int spawnsLeft;
    /**
     * timeLimitMs comes from the map header in milliseconds, with 0 meaning no limit.
     * timeElapsedMs counts up in update, and timeBarSegments sets the bar length in 20 px units.
     */
    public boolean hasTimer;
    public int timeLimitMs;
    public int timeElapsedMs;
    public int timeBarSegments;
    /**
     * The text rises one pixel per frame from floatingTextY and is cleared after 26 frames.
     */
    public String floatingText;
    public int floatingTextAge;
    public int floatingTextY;
    public Image decorImage;
    /**
     * Fixed queue of up to 20 map cells (char, column, row) that queueTile records and
     * restoreTiles writes back.
     */
    public char[] pendingChars;
    public int[] pendingX;
    public int[] pendingY;
    public int pendingCount;
    public boolean hudDirty;
    public int bgColor;
    public boolean introPending;
    /**
     * Screen y of the time bar drawn by paintPowerBars. The constructor derives it from the
     * language and the map height.
     */
    public int hudY;
    /**
     * Chooses the failure message: failLevel shows messages[2] when true and messages[1]
     * otherwise.
     */
    public boolean lostLife;
    /**
     * Chunk index of the previous frame; update compares it with visibleLayerIdx[0] to decide when
     * to swap chunks.
     */
    private int lastScrollSegment;
    /**
     * Milliseconds the camera sprite has spent with zero or negative velocity. The camera looks
     * back only after 800 ms of this.
     */
    private int stillTime;
    /**
     * Holds the camera sprite's velocity (or its owner's), truncated to int, for the look-back
     * test.
     */
    private int groundProbe;
    private boolean pendingSwitch;
    /**
     * The previous key code. Most actions fire only when it is 0, so a held key repeating the same
     * code acts once until a 0 arrives.
     */
    public int lastSceneCode;
    public byte pressCount;
    /**
     * −1 before the first HUD paint, 0 while health is drawn steadily, and from 1 to 100 as a
     * blink counter while health is 1.
     */
    int coinFlashMode;
    boolean coinFlashOn;
    int hudBarWidth;
    boolean pulseToggle;
    int pulseTimer;
    /**
     * While positive, update counts it down by delta and skips every actor tick, freezing all
     * actors including the hero.
     */
    public int freezeTimer;
    /**
     * Snapshot of the item flags taken by backupFlags in the constructor and written back by
     * restoreFlags when the level fails.
     */
    public boolean[] savedFlags;

    /**
     * Construction order matters. The tile images must exist before loadMap builds layers from
     * them. loadMap must run before the layout maths that read mapRows and mapHeight. The hero must
     * enter the LayerManager before the first two chunks so it is painted above them.
     */
    public GameScene2() {
        int[] blinkFrames = new int[]{0, 1, 2, 1};
        int[] blinkDelays = new int[]{150, 150, 150, 150};
        this.coinFrames = new int[]{52, 53, 54, 55, 56, 57};
        this.coinDelays = new int[]{150, 150, 150, 150, 150, 150};
        this.popFrames = new int[]{3, 4, 5};
        this.popDelays = new int[]{200, 200, 5000};
        this.jumpFrames = new int[]{15, 16, 17, 17, 29};
        this.jumpDelays = new int[]{200, 500, 300, 500, 300};
        this.hurtFrames = new int[]{6};
        this.hurtDelays = new int[]{200};
        this.fallFrames = new int[]{18};
        this.fallDelays = new int[]{200};
        this.deathFrames = new int[]{19, 19};
        this.deathDelays = new int[]{2000, 5000};
        this.stunFrames = new int[]{68};
        this.stunDelays = new int[]{5000};
        this.spinFrames = new int[]{154, 155, 166, 167};
        this.spinDelays = new int[]{100, 100, 100, 100};
        this.flameFrames = new int[]{178, 179, 190, 191};
        this.flameDelays = new int[]{50, 50, 50, 50};
        this.walkFrames = new int[]{49, 50, 51, 56, 57, 48};
        this.walkFramesAlt = new int[]{1, 2, 3, 4, 5, 0};
        this.walkDelays = new int[]{150, 150, 150, 150, 150, 150};
        this.stopFrames = new int[]{56, 57, 48};
        this.stopFramesAlt = new int[]{4, 5, 0};
        this.stopDelays = new int[]{150, 150, 5000};
        this.climbFrames = new int[]{58, 58};
        this.climbFramesAlt = new int[]{6, 6};
        this.climbDelays = new int[]{500, 5000};
        this.shootFrames = new int[]{59, 59, 59};
        this.shootFramesAlt = new int[]{7, 7, 7};
        this.shootDelays = new int[]{5000, 50, 5000};
        this.blastFrames = new int[]{210, 211, 211};
        this.blastDelays = new int[]{200, 400, 5000};
        this.smokeFrames = new int[]{198, 199, 199};
        this.smokeDelays = new int[]{200, 400, 5000};
        this.idleFrames = new int[]{25};
        this.idleDelays = new int[]{1000};
        this.slideFrames = new int[]{3, 0};
        this.slideDelays = new int[]{0, 1000};
        this.duckFrames = new int[]{24};
        this.duckDelays = new int[]{1000};
        this.throwFrames = new int[]{38, 38};
        this.throwFramesAlt = new int[]{44, 44};
        this.throwDelays = new int[]{500, 500};
        this.catchFrames = new int[]{39, 39};
        this.catchDelays = new int[]{150, 150};
        this.swimFrames = new int[]{67, 91, 81, 91};
        this.swimDelays = new int[]{150, 150, 150, 150};
        this.crateFrames = new int[]{42, 43, 44, 45, 46};
        this.ropeFrames = new int[]{77};
        this.ropeDelays = new int[]{150};
        this.hangFrames = new int[]{80};
        this.hangDelays = new int[]{150};
        this.kickFrames = new int[]{47, 48, 48};
        this.kickDelays = new int[]{250, 400, 5000};
        this.landFrames = new int[]{49, 49};
        this.landDelays = new int[]{5000, 5000};
        this.rideFrames = new int[]{90};
        this.rideDelays = new int[]{5000};
        this.victoryFrames = new int[]{66};
        this.victoryDelays = new int[]{5000};
        int[] glowFrames = new int[]{12, 12, 12, 12};
        int[] glowDelays = new int[]{100, 100, 100, 100};
        int[] sparkFrames = new int[]{13, 13};
        int[] sparkDelays = new int[]{200, 200};
        this.edgeFrames = new int[]{16, 17};
        this.edgeDelays = new int[]{100, 100};
        this.edgeFrameIdx = 0;
        this.edgeTileId = 0;
        this.edgeTimer = 0;
        this.waterFrames = new int[][]{{24, 30, 36}, {30, 36, 24}, {36, 24, 30}, {49, 50, 51}, {50, 51, 49}, {51, 49, 50}};
        this.waterDelays = new int[]{120, 120, 120};
        this.waterFrameIdx = 0;
        this.waterTileIds = new int[]{0, 0, 0, 0, 0, 0};
        this.waterTimer = 0;
        this.lavaFrames = new int[][]{{43, 44, 45}, {44, 45, 43}, {45, 43, 44}, {37, 38, 39}, {38, 39, 37}, {39, 37, 38}};
        this.lavaDelays = new int[]{120, 120, 120};
        this.lavaFrameIdx = 0;
        this.lavaTileIds = new int[]{0, 0, 0, 0, 0, 0};
        this.lavaTimer = 0;
        this.torchFrames = new int[]{19, 20};
        this.torchDelays = new int[]{150, 150};
        this.torchFrameIdx = 0;
        this.torchTileId = 0;
        this.torchTimer = 0;
        this.reachedEnd = false;
        this.random = new Random();
        this.attackCombo = 0;
        this.levelEnded = false;
        this.elapsedMs = 0L;
        this.lockTarget = null;
        this.needsBackgroundRedraw = true;
        this.cameraFrozen = false;
        this.cameraPanning = false;
        this.cameraSprite = null;
        this.panFrames = 12;
        this.bgTheme = 0;
        this.sceneMode = 0;
        this.slowdownFactor = 1;
        this.spawnsPending = false;
        this.bonusSpawnCount = 0;
        this.spawnsLeft = 0;
        this.hasTimer = true;
        this.timeLimitMs = 50000;
        this.timeElapsedMs = 0;
        this.timeBarSegments = 0;
        this.floatingText = "";
        this.floatingTextAge = 0;
        this.floatingTextY = 0;
        this.pendingChars = new char[20];
        this.pendingX = new int[20];
        this.pendingY = new int[20];
        this.pendingCount = 0;
        this.hudDirty = false;
        this.bgColor = 0;
        this.introPending = true;
        this.hudY = 0;
        this.lostLife = false;
        this.lastScrollSegment = 0;
        this.stillTime = 0;
        this.lastSceneCode = -1;
        this.pressCount = 0;
        this.coinFlashMode = -1;
        this.coinFlashOn = false;
        this.hudBarWidth = 0;
        this.pulseToggle = true;
        this.pulseTimer = 0;
        this.freezeTimer = 0;
        // One slot per owned-item flag, plus a trailing slot for doubleJumpOwned; backupFlags and
        // restoreFlags use this layout.
        this.savedFlags = new boolean[GameData.itemOwned.length + 1];
        System.gc();
        GameData.panel = this;
        this.panelImage = GameScreen.loadImage(GameData.tigerPath);
        // From here on, the walk, stop, climb and shoot fields refer to the Alt frame sets.
        this.walkFrames = this.walkFramesAlt;
        this.stopFrames = this.stopFramesAlt;
        this.climbFrames = this.climbFramesAlt;
        this.shootFrames = this.shootFramesAlt;
        this.tileImage = GameScreen.loadImage(GameData.textPrefix);
        // activeFrames and activeDelays share the coin arrays rather than copies, so a change made
        // through one pair shows through the other.
        this.activeDelays = this.coinDelays;
        this.activeFrames = this.coinFrames;
        this.overlayImage = GameScreen.loadImage(GameData.horsePath);
        // Opens the script named after the map; releaseResources closes it with
        // LevelLoader.closeScript when the level ends.
        LevelLoader.openScript(GameData.mapName);
        this.random.setSeed(System.currentTimeMillis());
        GameData.canvas.clearScreen();
        this.spriteImage = GameScreen.loadImage(GameData.elementPath);
        this.tileImageBack = GameScreen.loadImage(GameData.levelPath);
        this.layers = new LayerManager();
        // loadMap sets mapCols, mapRows, mapHeight, worldWidth and the tile chunks; everything after
        // this relies on them.
        this.loadMap(GameData.mapName);
        // Vertical layout: viewTop is the screen y of map row 0, and viewBottom is the y just
        // below the map. For language 1 with 8 rows, viewTop is 24 and viewBottom is 24 + 160 =
        // 184.
        if (GameData.language == 1) {
            GameData.viewTop = 24;
            if (this.mapRows > 8) {
                GameData.viewTop -= 5;
            }
            GameData.viewBottom = GameData.viewTop + GameData.mapHeight;
        } else {
            // Other languages keep 90 px (80 + 10) below the map and push the map down by any
            // spare height. With 8 rows on a 320 px screen, viewBottom is 25 + 160 = 185 and the
            // spare height is 320 − 275 = 45, so viewTop becomes 70 and viewBottom 230. Maps
            // taller than 8 rows start at 5 instead of 25.
            GameData.viewTop = 25;
            if (this.mapRows > 8) {
                GameData.viewTop -= 20;
            }
            GameData.viewBottom = GameData.viewTop + this.mapRows * 20;
            if (GameData.canvas.screenHeight - (GameData.viewBottom + 80 + 10) > 0) {
                GameData.viewTop += GameData.canvas.screenHeight - (GameData.viewBottom + 80 + 10);
                GameData.viewBottom = GameData.viewTop + this.mapRows * 20;
            }
        }
        this.heroSprite = new Actor((byte) 0);
        this.heroSprite.position.set(0, 0);
        // The hero starts three tiles above the map bottom in world y: with 8 rows that is 160 −
        // 40 − 20 = 100.
        this.heroSprite.verticalPosition.set(this.mapRows * 20 - 40 - 20, 0);
        // startMoving followed by idle leaves the hero standing still with its movement state
        // initialised.
        this.heroSprite.startMoving();
        this.heroSprite.idle();
        // Copies the fixed-point positions to the layer and body sprite so the first paint shows
        // the hero at its start cell.
        this.heroSprite.setPosition(this.heroSprite.position.intPart, this.heroSprite.verticalPosition.intPart);
        this.heroSprite.bodySprite.setPosition(this.heroSprite.position.intPart, this.heroSprite.verticalPosition.intPart);
        this.lastSprite = this.heroSprite;
        // LayerManager.append puts each new layer below those already added. So the hero goes
        // first, and front chunks go before back chunks so decor tiles sit over background tiles.
        this.heroSprite.addToLayers(this.layers);
        // The map must span at least two chunks here, because visibleLayerIdx starts as {0, 1}.
        this.layers.append(this.frontLayers[this.visibleLayerIdx[0]]);
        this.layers.append(this.frontLayers[this.visibleLayerIdx[1]]);
        this.layers.append(this.backLayers[this.visibleLayerIdx[0]]);
        this.layers.append(this.backLayers[this.visibleLayerIdx[1]]);
        this.layerLoaded[this.visibleLayerIdx[0]] = true;
        this.layerLoaded[this.visibleLayerIdx[1]] = true;
        // The view starts 20 px above world y 0 and is 20 px taller than the map. paintSprites
        // paints it at viewTop − 20, which puts world y 0 at screen y viewTop.
        this.layers.setViewWindow(0, -20, GameData.canvas.screenWidth, GameData.mapHeight + 20);
        GameData.canvas.graphics.setClip(0, GameData.viewTop, GameData.canvas.screenWidth, this.mapRows * 20);
        // The first slide frame's hold time varies inversely with speedSlow.value: doubling that
        // speed halves the delay.
        this.slideDelays[0] = (int) (2300000L / GameData.speedSlow.value);
        GameData.particleBurst = new ParticleEffect(0);
        this.cameraSprite = this.heroSprite;
        GameScreen.stopMusic();
        GameData.currentTrackPath = GameData.battlePath;
        GameData.canvas.playMusic();
        // At this point sceneMode is 1 only when loadMap read theme 2, which re-runs enterMode1
        // and creates a fresh effect; otherwise enterNormalMode clears GameData.effects.
        switch (this.sceneMode) {
            case 1: {
                this.enterMode1();
                break;
            }
            case 2: {
                this.enterSpecialMode();
                break;
            }
            default: {
                this.enterNormalMode();
            }
        }
        // loadMap sets hasTimer to false for a time limit of 0, so untimed maps never get a bar
        // length or a reset counter.
        if (this.hasTimer) {
            this.resetTimer();
        }
        // levelCleared stays false while the level runs; update sets it back to true just before
        // completeLevel.
        GameData.levelCleared = false;
        if (GameData.language == 0) {
            this.decorImage = GameScreen.loadImage(GameData.infoPanePath);
        } else {
            this.decorImage = null;
        }
        this.coinFlashOn = false;
        // Starting experience and level are kept so failLevel can undo anything gained during a
        // failed run.
        GameData.savedExp = GameData.playerExp;
        GameData.savedLevel = GameData.playerLevel;
        this.backupFlags();
        GameScreen.setLeftIcon(0);
        GameScreen.setCenterIcon(5);
        GameScreen.setRightIcon(4);
        // Language 0 places the bar 61 px below the map: viewBottom 230 gives hudY 291. Other
        // languages place it 5 px above the map for short maps, or 5 px above the canvas HUD line
        // for taller ones.
        if (GameData.language == 0) {
            this.hudY = 61 + GameData.viewBottom;
        } else {
            if (this.mapRows <= 8) {
                this.hudY = GameData.viewTop - 5;
            } else {
                this.hudY = GameData.canvas.hudY - 5;
            }
        }
    }

    /**
     * Mode 2 paints its effect over the sprites (see paintWorld); the effect starts at once at
     * origin 0, 0.
     */
    public final void enterSpecialMode() {
        this.sceneMode = 2;
        GameData.effects = new ParticleEffect(2);
        GameData.effects.setOrigin(0, 0);
        GameData.effects.start();
    }

    /**
     * Mode 1 also forces the black background theme 2 and paints its effect behind the tile
     * layers.
     */
    public final void enterMode1() {
        this.bgTheme = 2;
        this.sceneMode = 1;
        GameData.effects = new ParticleEffect(3);
        GameData.effects.setOrigin(0, 0);
        GameData.effects.start();
    }

    /**
     * With effects set to null, update and paint skip every effect step.
     */
    public final void enterNormalMode() {
        this.sceneMode = 0;
        GameData.effects = null;
    }

    /**
     * Links the actor right after the list head in constant time, so the head stays put.
     * lastSprite must already be non-null, which the constructor ensures by making the hero the
     * first head.
     */
    public final void addSprite(Actor sprite) {
        ++this.spriteCount;
        sprite.next = this.lastSprite.next;
        sprite.prev = this.lastSprite;
        if (this.lastSprite.next != null) {
            this.lastSprite.next.prev = sprite;
        }
        this.lastSprite.next = sprite;
        // Registers the actor's layers with the shared LayerManager so it is painted with the
        // tiles.
        sprite.addToLayers(this.layers);
    }

    /**
     * Unlinks the actor from the list and adjusts spriteCount; it does not touch the LayerManager.
     * The removed actor keeps its own next pointer, so the loop in update that is on this actor
     * still advances.
     */
    public final void removeSprite(Actor sprite) {
        --this.spriteCount;
        // Removing the head makes its successor the new head; if it was the only actor, lastSprite
        // becomes null.
        if (sprite == this.lastSprite) {
            if (sprite.next != null) {
                sprite.next.prev = null;
            }
            this.lastSprite = sprite.next;
            return;
        }
        sprite.prev.next = sprite.next;
        if (sprite.next != null) {
            sprite.next.prev = sprite.prev;
        }
    }

    /**
     * Stops the music, closes the map script and clears the shared GameData references this scene
     * set up. Both completeLevel and failLevel call it before showing their dialog.
     */
    public static void releaseResources() {
        GameScreen.stopMusic();
        LevelLoader.closeScript();
        GameData.panel = null;
        GameData.particleBurst = null;
        GameData.overlay = null;
        GameData.effects = null;
        System.gc();
    }

    /**
     * Cells outside the map count as not solid. Inside it, the ground symbols and every lowercase
     * letter are solid. Example: 'f' is solid here while 'F' is not.
     */
    public final boolean isSolidAt(int col, int row) {
        if (col < 0 || col >= this.mapCols) {
            return false;
        }
        if (row < 0 || row >= this.mapRows) {
            return false;
        }
        if (this.mapGrid[col][row] == '-' || this.mapGrid[col][row] == '$' || this.mapGrid[col][row] == '%' || this.mapGrid[col][row] == '+' || this.mapGrid[col][row] == '^' || this.mapGrid[col][row] == '>' || this.mapGrid[col][row] == '<' || Character.isLowerCase(this.mapGrid[col][row])) {
            return true;
        }
        return false;
    }

    /**
     * Same test as isSolidAt plus '~' and '*'. loadMap turns those two into '-' once it has
     * finished, so afterwards both tests agree on them.
     */
    private boolean isBlockedAt(int col, int row) {
        if (col < 0 || col >= this.mapCols) {
            return false;
        }
        if (row < 0 || row >= this.mapRows) {
            return false;
        }
        if (this.mapGrid[col][row] == '-' || this.mapGrid[col][row] == '$' || this.mapGrid[col][row] == '~' || this.mapGrid[col][row] == '*' || this.mapGrid[col][row] == '%' || this.mapGrid[col][row] == '+' || this.mapGrid[col][row] == '^' || this.mapGrid[col][row] == '>' || this.mapGrid[col][row] == '<' || Character.isLowerCase(this.mapGrid[col][row])) {
            return true;
        }
        return false;
    }

    /**
     * Compares in upper case, so 'g' and 'G' both count. There is no bounds check, so callers must
     * pass a cell inside the map.
     */
    private boolean isCoinTile(int col, int row) {
        switch (Character.toUpperCase(this.mapGrid[col][row])) {
            case 'G': 
            case 'S': 
            case 'D': 
            case 'A': 
            case 'Z': 
            case 'T': 
            case 'E': 
            case 'L': 
            case '[': 
            case '|': 
            case 'J': 
            case 'O': 
            case 'Y': {
                return true;
            }
        }
        return false;
    }

    // Reads the map header and tile grid, then builds the tile layers and spawn list.
    private void loadMap(String filename) {
        // Maps are classpath resources: a name such as "abc" is read from /map/abc.txt.
        String path = new StringBuffer().append("/map/").append(filename).append(".txt").toString();
        try {
            InputStream in = this.getClass().getResourceAsStream(path);
            // The header is seven whitespace tokens in this fixed order: theme, time limit in
            // seconds, columns, rows, max health, lives, coins. The grid follows row by row.
            this.bgTheme = Byte.parseByte(GameMIDlet.readToken(in));
            if (this.bgTheme == 2) {
                this.enterMode1();
            }
            // Seconds become milliseconds, so a header value of 50 gives 50000 ms. A value of 0
            // turns the timer off.
            this.timeLimitMs = Integer.parseInt(GameMIDlet.readToken(in)) * 1000;
            if (this.timeLimitMs == 0) {
                this.hasTimer = false;
            } else {
                this.hasTimer = true;
            }
            this.mapCols = Integer.parseInt(GameMIDlet.readToken(in));
            this.mapRows = Integer.parseInt(GameMIDlet.readToken(in));
            this.maxHealth = Integer.parseInt(GameMIDlet.readToken(in));
            this.heroLives = Byte.parseByte(GameMIDlet.readToken(in));
            this.heroCoins = Byte.parseByte(GameMIDlet.readToken(in));
            GameData.mapHeight = this.mapRows * 20;
            this.mapGrid = new char[this.mapCols][this.mapRows];
            // Reads row-major text into the column-major grid: the n-th character of a line lands
            // in mapGrid[n][row].
            for (int row = 0; row < this.mapRows; ++row) {
                for (int col = 0; col < this.mapCols; ++col) {
                    char ch;
                    // skip line breaks and other control characters
                    while ((byte) (ch = (char) in.read()) <= 20) {
                    }
                    this.mapGrid[col][row] = ch;
                }
            }
            in.close();
        }
        catch (Exception ex) {
        }
        // All later tile and spawn code depends on the sizes read above; with 20 px tiles, 50
        // columns give a 1000 px world.
        this.worldWidth = 20 * this.mapCols;
        this.createTileLayers(this.mapRows, this.mapCols);
        // Each chunk creates its animated tiles in the same order. TiledLayer numbers them −1, −2
        // and so on per layer, so every chunk gets edge −1, water −2 to −7, lava −8 to −13 and
        // torch −14, and the ids stored in the fields from the last loop pass are valid for every
        // chunk.
        for (int i = 0; i < this.layerCount; ++i) {
            this.edgeTileId = this.frontLayers[i].createAnimatedTile(16);
            for (int j = 0; j < 3; ++j) {
                this.waterTileIds[j] = this.frontLayers[i].createAnimatedTile(24);
            }
            for (int j = 3; j < 6; ++j) {
                this.waterTileIds[j] = this.frontLayers[i].createAnimatedTile(49);
            }
            for (int j = 0; j < 3; ++j) {
                this.lavaTileIds[j] = this.frontLayers[i].createAnimatedTile(43);
            }
            for (int j = 3; j < 6; ++j) {
                this.lavaTileIds[j] = this.frontLayers[i].createAnimatedTile(37);
            }
            this.torchTileId = this.frontLayers[i].createAnimatedTile(19);
        }
        // First pass: counts spawnable cells so the arrays can be sized, and shapes background
        // tiles under every ground cell.
        this.collectibleCount = 0;
        for (int col = 0; col < this.mapCols; ++col) {
            for (int row = 0; row < this.mapRows; ++row) {
                char ch = this.mapGrid[col][row];
                // Lowercase cells act as plain ground '-' for the shaping below, though the grid
                // keeps the letter.
                if ('a' <= ch && ch <= 'z') {
                    ch = '-';
                }
                if (this.isCoinTile(col, row)) {
                    ++this.collectibleCount;
                }
                // Ground-like cells choose their background tiles from whether the cells to the
                // left and right are blocked, and fill the column below them.
                switch (ch) {
                    case '*': 
                    case '-': 
                    case '<': 
                    case '>': 
                    case '^': 
                    case '~': {
                        // Interior case: needs a column on both sides and a row above; cells on
                        // the map edge fall to the else branch.
                        if (col - 1 >= 0 && col + 1 < this.mapCols && row - 1 >= 0) {
                            // Open on the left and blocked on the right starts a ground block. The
                            // left neighbour's tile is merged with code 1 by remapTileCodes, and
                            // the cells below get code 7 down to the first blocked cell.
                            if (!this.isBlockedAt(col - 1, row) && this.isBlockedAt(col + 1, row)) {
                                int[] codes = this.remapTileCodes(this.getWorldTile(this.backLayers, col - 1, row), 1);
                                this.setWorldTile(this.backLayers, col - 1, row, codes[0]);
                                this.setWorldTile(this.backLayers, col, row, codes[1]);
                                for (int y = row + 1; y < this.mapRows && !this.isBlockedAt(col, y); ++y) {
                                    int[] below = this.remapTileCodes(this.getWorldTile(this.backLayers, col - 1, y), 7);
                                    this.setWorldTile(this.backLayers, col - 1, y, below[0]);
                                    this.setWorldTile(this.backLayers, col, y, below[1]);
                                }
                            }
                            // Blocked left and open right ends a block: tile 3 here and 9 in every
                            // cell below, down to the last row.
                            if (this.isBlockedAt(col - 1, row) && !this.isBlockedAt(col + 1, row)) {
                                this.setWorldTile(this.backLayers, col, row, 3);
                                for (int y = row + 1; y < this.mapRows; ++y) {
                                    this.setWorldTile(this.backLayers, col, y, 9);
                                }
                            }
                            // Blocked on both sides is the middle of a block: tile 2 on top and
                            // the default fill below.
                            if (this.isBlockedAt(col - 1, row) && this.isBlockedAt(col + 1, row)) {
                                this.setWorldTile(this.backLayers, col, row, 2);
                                for (int y = row + 1; y < this.mapRows; ++y) {
                                    this.setWorldTile(this.backLayers, col, y, GameScene2.defaultTileId());
                                }
                            }
                            // Open on both sides is a one-cell-wide pillar, shaped with codes 6 on
                            // top and 12 below.
                            if (!this.isBlockedAt(col - 1, row) && !this.isBlockedAt(col + 1, row)) {
                                int[] codes = this.remapTileCodes(this.getWorldTile(this.backLayers, col - 1, row), 6);
                                this.setWorldTile(this.backLayers, col - 1, row, codes[0]);
                                this.setWorldTile(this.backLayers, col, row, codes[1]);
                                for (int y = row + 1; y < this.mapRows && !this.isBlockedAt(col, y); ++y) {
                                    int[] below = this.remapTileCodes(this.getWorldTile(this.backLayers, col - 1, y), 12);
                                    this.setWorldTile(this.backLayers, col - 1, y, below[0]);
                                    this.setWorldTile(this.backLayers, col, y, below[1]);
                                }
                            }
                        } else {
                            // Cells on the first or last column have only one neighbour to test,
                            // so those edges are treated as open.
                            if (col - 1 < 0) {
                                if (this.isBlockedAt(col + 1, row)) {
                                    this.setWorldTile(this.backLayers, col, row, 1);
                                    for (int y = row + 1; y < this.mapRows; ++y) {
                                        this.setWorldTile(this.backLayers, col, y, 7);
                                    }
                                }
                                if (!this.isBlockedAt(col + 1, row)) {
                                    this.setWorldTile(this.backLayers, col, row, 6);
                                    for (int y = row + 1; y < this.mapRows; ++y) {
                                        this.setWorldTile(this.backLayers, col, y, 12);
                                    }
                                }
                            }
                            if (col + 1 >= this.mapCols) {
                                if (this.isBlockedAt(col - 1, row)) {
                                    this.setWorldTile(this.backLayers, col, row, 3);
                                    for (int y = row + 1; y < this.mapRows; ++y) {
                                        this.setWorldTile(this.backLayers, col, y, 9);
                                    }
                                }
                                if (!this.isBlockedAt(col - 1, row)) {
                                    int[] codes = this.remapTileCodes(this.getWorldTile(this.backLayers, col - 1, row), 6);
                                    this.setWorldTile(this.backLayers, col - 1, row, codes[0]);
                                    this.setWorldTile(this.backLayers, col, row, codes[1]);
                                    for (int y = row + 1; y < this.mapRows && !this.isBlockedAt(col, y); ++y) {
                                        int[] below = this.remapTileCodes(this.getWorldTile(this.backLayers, col - 1, y), 12);
                                        this.setWorldTile(this.backLayers, col - 1, y, below[0]);
                                        this.setWorldTile(this.backLayers, col, y, below[1]);
                                    }
                                }
                            }
                        }
                        // Decorates the open cell above ground unless it is an 'F' cell. '*'
                        // ground always gets tile 18, and other ground gets one of 31, 32 or 33 in
                        // 3 of 15 draws.
                        if (row - 1 >= 0 && !this.isBlockedAt(col, row - 1) && Character.toUpperCase(this.mapGrid[col][row - 1]) != 'F') {
                            if (this.mapGrid[col][row] == '*') {
                                this.setWorldTile(this.frontLayers, col, row - 1, 18);
                                // This break leaves the outer switch on ch, not only the if.
                                break;
                            }
                            int v = Math.abs(this.random.nextInt()) % 15;
                            switch (v) {
                                case 0: {
                                    this.setWorldTile(this.frontLayers, col, row - 1, 31);
                                    break;
                                }
                                case 1: {
                                    this.setWorldTile(this.frontLayers, col, row - 1, 32);
                                    break;
                                }
                                case 2: {
                                    this.setWorldTile(this.frontLayers, col, row - 1, 33);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        if (this.getWorldTile(this.backLayers, col, row) == 0) {
                            this.setWorldTile(this.backLayers, col, row, 0);
                        }
                        break;
                    }
                }
            }
        }
        // Second pass over '%' runs: each '%' cell gets front tile 99, and when a horizontal run
        // ends its columns are filled in the background.
        for (int row = 0; row < this.mapRows; ++row) {
            int spanLen = 0;
            for (int col = 0; col < this.mapCols; ++col) {
                if (this.mapGrid[col][row] == '%') {
                    this.setWorldTile(this.frontLayers, col, row, 99);
                    ++spanLen;
                    if (col == this.mapCols - 1 || this.mapGrid[col + 1][row] != '%') {
                        int left = col - spanLen + 1;
                        int right = col;
                        // an odd-width span gets one plain column on a random side
                        if (spanLen % 2 == 1) {
                            int pick;
                            if (Math.abs(this.random.nextInt()) % 2 == 0) {
                                pick = left;
                                ++left;
                            } else {
                                pick = right;
                                --right;
                            }
                            int y = row;
                            do {
                                this.setWorldTile(this.backLayers, pick, y, 22);
                                ++y;
                            } while (!this.isBlockedAt(pick, y) && y < this.mapRows);
                        }
                        // Fills each remaining column of the run with a 2×2 pattern. The case
                        // index is (dx mod 2)·2 + (dy mod 2), so dx 0, dy 0 gives 23; dx 0, dy 1
                        // gives 20; dx 1, dy 0 gives 24; and dx 1, dy 1 gives 21.
                        int xx = left;
                        while (xx <= right) {
                            int yy = row;
                            while (true) {
                                int tileId = 20;
                                switch ((xx - left) % 2 * 2 + (yy - row) % 2) {
                                    case 0: {
                                        tileId = 23;
                                        break;
                                    }
                                    case 1: {
                                        tileId = 20;
                                        break;
                                    }
                                    case 2: {
                                        tileId = 24;
                                        break;
                                    }
                                    case 3: {
                                        tileId = 21;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                // The fill goes down from the run's row until the next cell is
                                // blocked or the map ends, and always writes at least the starting
                                // cell.
                                this.setWorldTile(this.backLayers, xx, yy, tileId);
                                ++yy;
                                if (this.isBlockedAt(xx, yy) || yy >= this.mapRows) {
                                    ++xx;
                                    break;
                                }
                            }
                        }
                        spanLen = 0;
                    }
                }
            }
        }
        // Third pass: walks columns left to right and rows bottom to top, so the spawn arrays come
        // out ordered by x, as update requires.
        this.collectibleTypes = new byte[this.collectibleCount];
        this.collectibleX = new int[this.collectibleCount];
        this.collectibleY = new int[this.collectibleCount];
        this.collectibleIndex = 0;
        for (int col = 0; col < this.mapCols; ++col) {
            for (int row = this.mapRows - 1; row >= 0; --row) {
                if (this.isCoinTile(col, row)) {
                    this.collectibleX[this.collectibleIndex] = col * 20;
                    this.collectibleY[this.collectibleIndex] = row * 20;
                    // Translates each map letter into the actor type later passed to new Actor.
                    // Example: 'L' becomes type 53, which update flips and sets moving on spawn.
                    switch (Character.toUpperCase(this.mapGrid[col][row])) {
                        case 'A': {
                            this.collectibleTypes[this.collectibleIndex] = 5;
                            break;
                        }
                        case 'D': {
                            this.collectibleTypes[this.collectibleIndex] = 24;
                            break;
                        }
                        case 'E': {
                            this.collectibleTypes[this.collectibleIndex] = 14;
                            break;
                        }
                        case 'G': {
                            this.collectibleTypes[this.collectibleIndex] = 2;
                            break;
                        }
                        case 'J': {
                            this.collectibleTypes[this.collectibleIndex] = 22;
                            break;
                        }
                        case 'L': {
                            this.collectibleTypes[this.collectibleIndex] = 53;
                            break;
                        }
                        case 'O': {
                            this.collectibleTypes[this.collectibleIndex] = 23;
                            break;
                        }
                        case 'S': {
                            this.collectibleTypes[this.collectibleIndex] = 1;
                            break;
                        }
                        case 'T': {
                            this.collectibleTypes[this.collectibleIndex] = 13;
                            break;
                        }
                        case 'Y': {
                            this.collectibleTypes[this.collectibleIndex] = 18;
                            break;
                        }
                        case 'Z': {
                            this.collectibleTypes[this.collectibleIndex] = 10;
                            break;
                        }
                        case '[': {
                            this.collectibleTypes[this.collectibleIndex] = 19;
                            break;
                        }
                        case '|': {
                            this.collectibleTypes[this.collectibleIndex] = 20;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    ++this.collectibleIndex;
                }
                // Tile decor for the same cell. 'E' and 'Z' cells both spawn an actor above and
                // get decor here.
                switch (Character.toUpperCase(this.mapGrid[col][row])) {
                    // A run of '&' becomes one bridge. Later cells in the run become '.', so this
                    // column loop does not start another bridge from them. Example: four '&' cells
                    // from column 5 give length 4, and columns 6 to 8 turn into '.'.
                    case '&': {
                        int length;
                        for (length = 1; col + length < this.mapCols && this.mapGrid[col + length][row] == '&'; ++length) {
                            this.mapGrid[col + length][row] = '.';
                        }
                        this.placeBridgeTiles(col, row, length);
                        break;
                    }
                    case '@': {
                        this.setWorldTile(this.frontLayers, col, row, 60);
                        break;
                    }
                    case 'B': {
                        this.setWorldTile(this.frontLayers, col, row, 10);
                        break;
                    }
                    // Only when the front cell is empty and the cell below is open. endRow is the
                    // last open cell below, so row 3 above a blocked row 7 gives endRow 6 and a
                    // run of 4 or 5 tiles.
                    case 'E': 
                    case 'Z': {
                        if (this.getWorldTile(this.frontLayers, col, row) != 0 || row + 1 >= this.mapRows || this.isBlockedAt(col, row + 1)) break;
                        int endRow = row;
                        do {
                            ++endRow;
                        } while (endRow < this.mapRows && !this.isBlockedAt(col, endRow));
                        --endRow;
                        this.placeTileRun(col, endRow, endRow - row + 1 + Math.abs(this.random.nextInt()) % 2);
                        break;
                    }
                    // bottomY is the last open cell below; topY is the first blocked cell above,
                    // or −1 if there is none. Example: row 4 with solid cells at rows 1 and 8
                    // gives bottomY 7, topY 1, headroom 7, fillTo 4, and a length of 4 + 0..2,
                    // capped at GameData.maxTileRun. headroom − fillTo equals row − topY, which is
                    // at least 1, so the modulo never divides by zero.
                    case 'F': {
                        if (this.getWorldTile(this.frontLayers, col, row) != 0) break;
                        int bottomY;
                        for (bottomY = row + 1; bottomY < this.mapRows && !this.isBlockedAt(col, bottomY); ++bottomY) {
                        }
                        --bottomY;
                        int topY;
                        for (topY = row - 1; topY >= 0 && !this.isBlockedAt(col, topY); --topY) {
                        }
                        int headroom = bottomY - topY + 1;
                        int fillTo = bottomY - row + 1;
                        // With too little headroom or no open depth below, the cell gets one of
                        // the first three water tiles instead of a run.
                        if (headroom > 2 && fillTo > 1) {
                            this.placeTileRun(col, bottomY, Math.min(fillTo + Math.abs(this.random.nextInt()) % (headroom - fillTo), GameData.maxTileRun));
                            break;
                        }
                        int v = Math.abs(this.random.nextInt()) % 3;
                        this.setWorldTile(this.frontLayers, col, row, this.waterTileIds[v]);
                        break;
                    }
                    case 'H': {
                        this.setWorldTile(this.frontLayers, col, row, this.torchTileId);
                        break;
                    }
                    case 'K': {
                        this.setWorldTile(this.frontLayers, col, row, 27);
                        break;
                    }
                    case 'N': {
                        this.setWorldTile(this.frontLayers, col, row, 46);
                        break;
                    }
                    // 'Q' and 'W' draw 2×2 objects that use col + 1 and row − 1, so these letters
                    // must not sit in the last column or the top row.
                    case 'Q': {
                        this.setWorldTile(this.frontLayers, col, row, 63);
                        this.setWorldTile(this.frontLayers, col + 1, row, 64);
                        this.setWorldTile(this.frontLayers, col, row - 1, 57);
                        this.setWorldTile(this.frontLayers, col + 1, row - 1, 58);
                        break;
                    }
                    case 'V': {
                        this.setWorldTile(this.frontLayers, col, row, 96);
                        break;
                    }
                    case 'W': {
                        // Picks one of two 2×2 tile sets for 'W' with even odds.
                        if (Math.abs(this.random.nextInt()) % 2 > 0) {
                            this.setWorldTile(this.frontLayers, col, row, 11);
                            this.setWorldTile(this.frontLayers, col + 1, row, 12);
                            this.setWorldTile(this.frontLayers, col, row - 1, 5);
                            this.setWorldTile(this.frontLayers, col + 1, row - 1, 6);
                            break;
                        }
                        this.setWorldTile(this.frontLayers, col, row, 61);
                        this.setWorldTile(this.frontLayers, col + 1, row, 62);
                        this.setWorldTile(this.frontLayers, col, row - 1, 55);
                        this.setWorldTile(this.frontLayers, col + 1, row - 1, 56);
                        break;
                    }
                    case '~': {
                        // Skips when the cell above is not plain '.' or already has a front tile,
                        // and also when a draw from 0 to 9 exceeds 5, so a run is attempted 6
                        // times in 10.
                        if (row > 0 && (this.mapGrid[col][row - 1] != '.' || this.getWorldTile(this.frontLayers, col, row - 1) != 0) || Math.abs(this.random.nextInt()) % 10 > 5) break;
                        int bottomY = row - 1;
                        int topY;
                        // Climbs while cells are open and are '.', 'F', 'f', 'Z' or 'z'. topY ends
                        // on the first cell that fails, so headroom counts that cell too.
                        for (topY = row - 1; topY >= 0 && !this.isBlockedAt(col, topY) && (this.mapGrid[col][topY] == '.' || this.mapGrid[col][topY] == 'F' || this.mapGrid[col][topY] == 'f' || this.mapGrid[col][topY] == 'Z' || this.mapGrid[col][topY] == 'z'); --topY) {
                        }
                        int headroom = bottomY - topY + 1;
                        int length = Math.min(headroom, 4);
                        if (length <= 1) break;
                        // The run length is 2 up to the capped headroom. Example: headroom 4 gives
                        // 2, 3 or 4.
                        this.placeTileRun(col, row - 1, Math.abs(this.random.nextInt()) % (length - 1) + 2);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        // Open cells on the bottom row get the animated edge tile, and a blocked neighbour on
        // either side gets a matching corner background tile (1 on the right, 3 on the left).
        for (int col = 0; col < this.mapCols; ++col) {
            if (!this.isBlockedAt(col, this.mapRows - 1)) {
                this.setWorldTile(this.frontLayers, col, this.mapRows - 1, this.edgeTileId);
                if (col + 1 < this.mapCols && this.isBlockedAt(col + 1, this.mapRows - 1) && this.getWorldTile(this.backLayers, col + 1, this.mapRows - 1) != 1) {
                    this.setWorldTile(this.backLayers, col + 1, this.mapRows - 1, 1);
                }
                if (col - 1 >= 0 && this.isBlockedAt(col - 1, this.mapRows - 1) && this.getWorldTile(this.backLayers, col - 1, this.mapRows - 1) != 3) {
                    this.setWorldTile(this.backLayers, col - 1, this.mapRows - 1, 3);
                }
            }
        }
        // Rewinds the spawn cursor so update starts at the leftmost entry.
        this.collectibleIndex = 0;
        for (int col = 0; col < this.mapCols; ++col) {
            for (int row = 0; row < this.mapRows; ++row) {
                if (this.mapGrid[col][row] == '~' || this.mapGrid[col][row] == '*') {
                    this.mapGrid[col][row] = '-';
                }
            }
        }
    }

    /**
     * The plain fill tile used under the middle of ground blocks and by several remapTileCodes
     * pairs.
     */
    private static int defaultTileId() {
        return 8;
    }

    // Merges the edge tile codes of two neighbouring columns into a joined pair.
    private int[] remapTileCodes(int source, int neighbor) {
        int[] codes = new int[2];
        codes[0] = source;
        codes[1] = neighbor;
        switch (source) {
            case 3: {
                switch (neighbor) {
                    case 1: {
                        codes[0] = 2;
                        codes[1] = 2;
                        break;
                    }
                    case 6: {
                        codes[0] = 2;
                        codes[1] = 3;
                        break;
                    }
                    case 7: {
                        codes[0] = 2;
                        codes[1] = 13;
                        break;
                    }
                    case 11: {
                        codes[0] = 2;
                        codes[1] = 5;
                        break;
                    }
                    case 12: {
                        codes[0] = 2;
                        codes[1] = 18;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 6: {
                switch (neighbor) {
                    case 1: {
                        codes[0] = 1;
                        codes[1] = 2;
                        break;
                    }
                    case 6: {
                        codes[0] = 1;
                        codes[1] = 3;
                        break;
                    }
                    case 7: {
                        codes[0] = 1;
                        codes[1] = 13;
                        break;
                    }
                    case 11: {
                        codes[0] = 1;
                        codes[1] = 15;
                        break;
                    }
                    case 12: {
                        codes[0] = 1;
                        codes[1] = 18;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 9: {
                switch (neighbor) {
                    case 1: {
                        codes[0] = 15;
                        codes[1] = 2;
                        break;
                    }
                    case 6: {
                        codes[0] = 15;
                        codes[1] = 3;
                        break;
                    }
                    case 7: {
                        codes[0] = GameScene2.defaultTileId();
                        codes[1] = GameScene2.defaultTileId();
                        break;
                    }
                    case 11: {
                        codes[0] = GameScene2.defaultTileId();
                        codes[1] = 15;
                        break;
                    }
                    case 12: {
                        codes[0] = GameScene2.defaultTileId();
                        codes[1] = 9;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 12: {
                switch (neighbor) {
                    case 1: {
                        codes[0] = 11;
                        codes[1] = 2;
                        break;
                    }
                    case 6: {
                        codes[0] = 11;
                        codes[1] = 3;
                        break;
                    }
                    case 7: {
                        codes[0] = 7;
                        codes[1] = GameScene2.defaultTileId();
                        break;
                    }
                    case 11: {
                        codes[0] = 7;
                        codes[1] = 15;
                        break;
                    }
                    case 12: {
                        codes[0] = 7;
                        codes[1] = 9;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 18: {
                switch (neighbor) {
                    case 1: {
                        codes[0] = 5;
                        codes[1] = 2;
                        break;
                    }
                    case 6: {
                        codes[0] = 5;
                        codes[1] = 3;
                        break;
                    }
                    case 7: {
                        codes[0] = 13;
                        codes[1] = GameScene2.defaultTileId();
                        break;
                    }
                    case 11: {
                        codes[0] = 13;
                        codes[1] = 15;
                        break;
                    }
                    case 12: {
                        codes[0] = 13;
                        codes[1] = 9;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        return codes;
    }

    /**
     * Splits a world column into chunk index and local column. Example: with 12 tiles per chunk,
     * column 29 is chunk 2, local column 5. The column must be between 0 and mapCols − 1; rows are
     * not split.
     */
    public final void setWorldTile(TiledLayer[] layers, int tileCol, int tileRow, int tileId) {
        int layerIdx = tileCol / this.tilesPerLayer;
        int localCol = tileCol % this.tilesPerLayer;
        layers[layerIdx].setCell(localCol, tileRow, tileId);
    }

    /**
     * Reads with the same column split as setWorldTile. A cell never set reads 0, which TiledLayer
     * treats as empty.
     */
    public final int getWorldTile(TiledLayer[] layers, int tileCol, int tileRow) {
        int layerIdx = tileCol / this.tilesPerLayer;
        int localCol = tileCol % this.tilesPerLayer;
        return layers[layerIdx].getCell(localCol, tileRow);
    }

    // Splits the map into screen-wide TiledLayer chunks; the last chunk takes the remainder.
    private void createTileLayers(int rows, int cols) {
        // Example with a 240 px screen: 12 tiles per chunk. For 50 columns that gives 4 full
        // chunks plus one, so 5 chunks; leftover is 10 and the last chunk is 2 columns wide.
        this.tilesPerLayer = GameData.canvas.screenWidth / 20;
        this.layerCount = cols / this.tilesPerLayer;
        if (this.layerCount * this.tilesPerLayer < cols) {
            ++this.layerCount;
        }
        this.layerWidthPx = 20 * this.tilesPerLayer;
        int leftover = this.tilesPerLayer * this.layerCount - cols;
        this.backLayers = new TiledLayer[this.layerCount];
        this.frontLayers = new TiledLayer[this.layerCount];
        if (leftover == 0) {
            for (int i = 0; i < this.layerCount; ++i) {
                this.backLayers[i] = new TiledLayer(this.tilesPerLayer, rows, this.tileImageBack, 20, 20);
                this.frontLayers[i] = new TiledLayer(this.tilesPerLayer, rows, this.spriteImage, 20, 20);
            }
        } else {
            for (int i = 0; i < this.layerCount - 1; ++i) {
                this.backLayers[i] = new TiledLayer(this.tilesPerLayer, rows, this.tileImageBack, 20, 20);
                this.frontLayers[i] = new TiledLayer(this.tilesPerLayer, rows, this.spriteImage, 20, 20);
            }
            this.backLayers[this.layerCount - 1] = new TiledLayer(this.tilesPerLayer - leftover, rows, this.tileImageBack, 20, 20);
            this.frontLayers[this.layerCount - 1] = new TiledLayer(this.tilesPerLayer - leftover, rows, this.spriteImage, 20, 20);
        }
        this.layerLoaded = new boolean[this.layerCount];
        for (int i = 0; i < this.layerCount; ++i) {
            // Chunk i starts at world x layerWidthPx·i whatever its width, which keeps it in line
            // with the column split in setWorldTile.
            this.backLayers[i].setPosition(this.layerWidthPx * i, 0);
            this.frontLayers[i].setPosition(this.layerWidthPx * i, 0);
            this.layerLoaded[i] = false;
        }
    }

    /**
     * Stores the current scene as nextScene before replacing it with the dialog, so whatever
     * closes the dialog can return to it.
     */
    public static void showMessage(String text) {
        GameData.canvas.nextScene = GameData.canvas.scene;
        Dialog dialog = new Dialog();
        dialog.setText(text);
        GameData.canvas.scene = dialog;
    }

    public final void update(int delta) {
        this.pushTarget = null;
        this.focusSprite = null;
        this.contactSprite = null;
        // While paused, only the overlay and the shared counters advance and the level clock
        // stops, but the rest of this method still runs. A pending wait counter is stepped at a
        // fixed 33 ms per frame.
        if (this.paused) {
            if (this.overlayEffect.waitCounter > 0) {
                delta = 33;
            }
            this.overlayEffect.update(delta);
        } else if (this.timeLimitMs > 0) {
            // The test runs before adding this frame's delta, so the level fails on the first
            // frame after the limit is passed. Setting the limit to 0 makes it fire only once.
            if (this.timeElapsedMs > this.timeLimitMs) {
                this.timeLimitMs = 0;
                this.onTimeUp();
                return;
            }
            this.timeElapsedMs += delta;
        }
        this.elapsedMs += delta;
        this.edgeTimer += delta;
        this.waterTimer += delta;
        this.lavaTimer += delta;
        this.torchTimer += delta;
        this.pulseTimer += delta;
        // spawn map objects that come within reach of the hero
        if (this.collectibleIndex < this.collectibleCount) {
            do {
                // Entries are ordered by column, so the loop stops at the first one more than 320
                // px ahead of the hero. With the hero at x 100, every entry up to x 420 spawns
                // this frame.
                if (this.collectibleX[this.collectibleIndex] > this.heroSprite.position.intPart + 320) break;
                GameData.spawnX = this.collectibleX[this.collectibleIndex];
                GameData.spawnY = this.collectibleY[this.collectibleIndex];
                Actor sprite = new Actor(this.collectibleTypes[this.collectibleIndex]);
                this.addSprite(sprite);
                // The spawn offset is added to whatever position the Actor constructor gave, after
                // GameData.spawnX and spawnY were set for it.
                sprite.position.set(sprite.position.intPart + this.collectibleX[this.collectibleIndex], 0);
                sprite.verticalPosition.set(sprite.verticalPosition.intPart + this.collectibleY[this.collectibleIndex], 0);
                if (sprite.type == 53) {
                    sprite.setFlipped(true);
                    sprite.startMoving();
                }
                ++this.collectibleIndex;
            } while (this.collectibleIndex < this.collectibleCount);
        }
        // elapsedMs has three uses: it spaces ambush spawns more than 200 ms apart, resets
        // slowdownFactor after 6 s, and gates the transition. Each spawn sets it back to 0, which
        // also delays the other two.
        if (this.spawnsPending && this.spawnsLeft > 0 && this.elapsedMs > 200L) {
            --this.spawnsLeft;
            Actor sprite = new Actor((byte) 1);
            // Even odds: a flipped ambusher enters 25 px left of the view, the other one 25 px
            // right of the screen edge, both at the hero's height.
            int side = Math.abs(this.random.nextInt()) % 2;
            if (side > 0) {
                sprite.setFlipped(true);
                sprite.position.set(sprite.position.intPart + this.scrollX - 25, 0);
            } else {
                sprite.position.set(sprite.position.intPart + this.scrollX + GameData.canvas.screenWidth + 25, 0);
            }
            sprite.verticalPosition.set(this.heroSprite.verticalPosition.intPart, 0);
            sprite.startMoving();
            this.addSprite(sprite);
            this.elapsedMs = 0L;
        }
        // keep only the two visible layer chunks in the layer manager
        this.visibleLayerIdx[0] = this.scrollX / this.layerWidthPx;
        // Example: 160 px chunks with scrollX 350 give chunks 2 and 3. On the last chunk, both
        // indices name it.
        this.visibleLayerIdx[1] = Math.min(this.visibleLayerIdx[0] + 1, this.layerCount - 1);
        // Chunks are swapped only when the first visible chunk changes. Example: scrolling from
        // chunk 2 into chunk 3 removes 2 and 3, then appends 3 and 4 again below the actors. A
        // removed chunk must be appended again before it shows.
        if (!this.cameraFrozen && this.lastScrollSegment != this.visibleLayerIdx[0]) {
            if (this.layerLoaded[this.lastScrollSegment]) {
                this.layers.remove(this.backLayers[this.lastScrollSegment]);
                this.layers.remove(this.frontLayers[this.lastScrollSegment]);
                this.layerLoaded[this.lastScrollSegment] = false;
            }
            if (this.lastScrollSegment + 1 < this.layerCount && this.layerLoaded[this.lastScrollSegment + 1]) {
                this.layers.remove(this.backLayers[this.lastScrollSegment + 1]);
                this.layers.remove(this.frontLayers[this.lastScrollSegment + 1]);
                this.layerLoaded[this.lastScrollSegment + 1] = false;
            }
            if (!this.layerLoaded[this.visibleLayerIdx[0]]) {
                this.layers.append(this.frontLayers[this.visibleLayerIdx[0]]);
                this.layers.append(this.backLayers[this.visibleLayerIdx[0]]);
                this.layerLoaded[this.visibleLayerIdx[0]] = true;
            }
            if (this.visibleLayerIdx[1] < this.layerCount && !this.layerLoaded[this.visibleLayerIdx[1]]) {
                this.layers.append(this.frontLayers[this.visibleLayerIdx[1]]);
                this.layers.append(this.backLayers[this.visibleLayerIdx[1]]);
                this.layerLoaded[this.visibleLayerIdx[1]] = true;
            }
        }
        this.lastScrollSegment = this.visibleLayerIdx[0];
        if (!this.cameraFrozen) {
            // Timed pan: each frame moves 1/panFrames of the remaining distance. Example: 120 px
            // with 12 frames moves 10 px per frame. The pan ends when scrollX passes the sprite or
            // the frames run out; the view window is set before the step, so it trails by one
            // frame.
            if (this.cameraPanning) {
                this.layers.setViewWindow(this.scrollX, -20, GameData.canvas.screenWidth, GameData.mapHeight + 20);
                this.scrollX += (this.cameraSprite.position.intPart - this.scrollX) / this.panFrames;
                --this.panFrames;
                if (this.scrollX > this.cameraSprite.position.intPart || this.panFrames == 0) {
                    this.cameraPanning = false;
                }
            } else {
                // In phase 3 the camera reads the velocity of the sprite's owner instead of the
                // sprite's own.
                if (this.cameraSprite.phase == 3) {
                    this.groundProbe = (int) this.cameraSprite.owner.velocity.value;
                } else {
                    this.groundProbe = (int) this.cameraSprite.velocity.value;
                }
                if (this.groundProbe <= 0) {
                    this.stillTime += delta;
                } else {
                    this.stillTime = 0;
                }
                // after standing still or walking back for a while, look ahead less
                if (this.groundProbe <= 0 && this.cameraSprite.state != 1 && this.cameraSprite.state != 11 && this.cameraSprite.state != 12 && this.cameraSprite.state != 7 && this.stillTime >= 800 && !this.paused) {
                    // Standing still looks back 50 px, moving left looks back 100 px, and each
                    // look-back restarts a 12-step ease.
                    if (this.groundProbe == 0) {
                        this.scrollTarget = this.cameraSprite.position.intPart - 50;
                        GameData.panel.panFrames = 12;
                        this.panFrames = 12;
                    } else {
                        this.scrollTarget = this.cameraSprite.position.intPart - 100;
                        GameData.panel.panFrames = 12;
                        this.panFrames = 12;
                    }
                } else {
                    this.scrollTarget = this.cameraSprite.position.intPart;
                }
                // Keeps the view inside the world: with a 1000 px world and a 240 px screen, the
                // target stays between 0 and 760.
                if (this.scrollTarget > this.worldWidth - GameData.canvas.screenWidth) {
                    this.scrollTarget = this.worldWidth - GameData.canvas.screenWidth;
                }
                if (this.scrollTarget < 0) {
                    this.scrollTarget = 0;
                }
                // scrollX snaps to the target inside a dead zone from target − 3 to target + 2.
                // Outside it, scrollX eases toward the nearer edge of the zone by 1/panFrames per
                // frame. Example: scrollX 0, target 63 and 12 frames move it to 5. With no frames
                // left it jumps to the edge.
                if (this.scrollX < this.scrollTarget - 3) {
                    if (this.panFrames > 0) {
                        this.scrollX += (this.scrollTarget - 3 - this.scrollX) / this.panFrames;
                        --this.panFrames;
                    } else {
                        this.scrollX = this.scrollTarget - 3;
                    }
                } else if (this.scrollX > this.scrollTarget + 2) {
                    if (this.panFrames > 0) {
                        this.scrollX -= (this.scrollX - this.scrollTarget - 2) / this.panFrames;
                        --this.panFrames;
                    } else {
                        this.scrollX = this.scrollTarget + 2;
                    }
                } else {
                    this.scrollX = this.scrollTarget;
                }
                this.layers.setViewWindow(this.scrollX, -20, GameData.canvas.screenWidth, GameData.mapHeight + 20);
            }
        } else {
            this.layers.setViewWindow(this.scrollX, -20, GameData.canvas.screenWidth, GameData.mapHeight + 20);
        }
        // Completion is triggered by the camera sprite passing the world's right end. The same
        // frame then skips the tick block and calls completeLevel.
        if (this.cameraSprite.position.intPart >= this.worldWidth && !this.reachedEnd) {
            this.reachedEnd = true;
            this.logSprites();
        }
        if (!this.reachedEnd) {
            if (this.freezeTimer > 0) {
                this.freezeTimer -= delta;
            }
            if (this.freezeTimer <= 0) {
                // Walks the list from its head, so actors added during a tick are reached later in
                // the same pass.
                for (Actor sprite = this.lastSprite; sprite != null; sprite = sprite.next) {
                    // An exception from one actor ends only that actor's step; the loop carries on
                    // with the next.
                    try {
                        // The hero gets the full delta. Other actors get delta / slowdownFactor
                        // rounded down, so 33 ms at ×2 becomes 16 ms.
                        if (sprite.type == 0) {
                            sprite.tick(delta);
                        } else {
                            sprite.tick(delta / this.slowdownFactor);
                        }
                        if (sprite.type == 0) {
                            this.lockTarget = sprite.findNearestTarget();
                        }
                    }
                    catch (Exception ex) {
                    }
                }
            }
            if (GameData.particleBurst != null && GameData.particleBurst.running) {
                GameData.particleBurst.update(delta);
            }
            if (GameData.effects != null && GameData.effects.running) {
                GameData.effects.update(delta);
            }
            try {
                // Each animated set advances at most one frame per update, and only on the two
                // visible chunks. A chunk appended later keeps its old frame until the next step,
                // which uses the same tile ids. Example: edgeTimer 130 against a delay of 100
                // moves one frame and leaves 30.
                if (this.edgeTimer >= this.edgeDelays[this.edgeFrameIdx]) {
                    this.edgeFrameIdx = (this.edgeFrameIdx + 1) % this.edgeFrames.length;
                    this.frontLayers[this.visibleLayerIdx[0]].setAnimatedTile(this.edgeTileId, this.edgeFrames[this.edgeFrameIdx]);
                    this.frontLayers[this.visibleLayerIdx[1]].setAnimatedTile(this.edgeTileId, this.edgeFrames[this.edgeFrameIdx]);
                    this.edgeTimer -= this.edgeDelays[this.edgeFrameIdx];
                }
                if (this.waterTimer >= this.waterDelays[this.waterFrameIdx]) {
                    // All six water rows share one frame index; because the rows are rotations,
                    // the six tile ids show different frames at each step.
                    this.waterFrameIdx = (this.waterFrameIdx + 1) % this.waterFrames[0].length;
                    for (int i = 0; i < 6; ++i) {
                        this.frontLayers[this.visibleLayerIdx[0]].setAnimatedTile(this.waterTileIds[i], this.waterFrames[i][this.waterFrameIdx]);
                        this.frontLayers[this.visibleLayerIdx[1]].setAnimatedTile(this.waterTileIds[i], this.waterFrames[i][this.waterFrameIdx]);
                    }
                    this.waterTimer -= this.waterDelays[this.waterFrameIdx];
                }
                if (this.lavaTimer >= this.lavaDelays[this.lavaFrameIdx]) {
                    this.lavaFrameIdx = (this.lavaFrameIdx + 1) % this.lavaFrames[0].length;
                    for (int i = 0; i < 6; ++i) {
                        this.frontLayers[this.visibleLayerIdx[0]].setAnimatedTile(this.lavaTileIds[i], this.lavaFrames[i][this.lavaFrameIdx]);
                        this.frontLayers[this.visibleLayerIdx[1]].setAnimatedTile(this.lavaTileIds[i], this.lavaFrames[i][this.lavaFrameIdx]);
                    }
                    this.lavaTimer -= this.lavaDelays[this.lavaFrameIdx];
                }
                if (this.torchTimer >= this.torchDelays[this.torchFrameIdx]) {
                    this.torchFrameIdx = (this.torchFrameIdx + 1) % this.torchFrames.length;
                    this.frontLayers[this.visibleLayerIdx[0]].setAnimatedTile(this.torchTileId, this.torchFrames[this.torchFrameIdx]);
                    this.frontLayers[this.visibleLayerIdx[1]].setAnimatedTile(this.torchTileId, this.torchFrames[this.torchFrameIdx]);
                    this.torchTimer -= this.torchDelays[this.torchFrameIdx];
                }
            }
            catch (Exception ex) {
            }
            if (this.elapsedMs > 6000L && this.slowdownFactor > 1) {
                this.elapsedMs = 0L;
                this.slowdownFactor = 1;
            }
            // Counted in frames, not milliseconds: the text rises 1 px per update and is cleared
            // after 26 updates.
            if (this.floatingText != "") {
                ++this.floatingTextAge;
                --this.floatingTextY;
                if (this.floatingTextAge > 25) {
                    this.floatingTextAge = 0;
                    this.floatingText = "";
                }
            }
            // While a GameData.overlay runs, the hero is held idle every frame. Once it reports
            // finished, the overlay is dropped and the hero starts moving again.
            if (this.elapsedMs > 0L && GameData.overlay != null) {
                if (!GameData.overlay.finished) {
                    GameData.overlay.update(delta);
                    this.heroSprite.idle();
                    return;
                }
                GameData.overlay = null;
                this.heroSprite.startMoving();
                System.gc();
                return;
            }
            return;
        }
        GameData.levelCleared = true;
        this.completeLevel();
    }

    /**
     * Prints the actor count and the type of each actor, walking from the list head, to standard
     * output.
     */
    private void logSprites() {
        System.out.print("Num sprites: ");
        System.out.println(this.spriteCount);
        for (Actor sprite = this.lastSprite; sprite != null; sprite = sprite.next) {
            System.out.print("- sprite ID: ");
            System.out.println(sprite.type);
        }
    }

    public final void handleKey(int keyCode) {
        if (keyCode != 0) {
            new StringBuffer().append("Scene: ").append(keyCode).toString();
        }
        // While paused, the right soft key (−7) after a release resumes the overlay and restores
        // the constructor's soft-key icons. Otherwise only a digit handed over by LevelLoader gets
        // through, treated as a fresh press.
        if (this.paused) {
            if (this.lastSceneCode == 0 && keyCode == -7) {
                this.overlayEffect.waitCounter = 1;
                GameScreen.setLeftIcon(0);
                GameScreen.setCenterIcon(5);
                GameScreen.setRightIcon(4);
            }
            this.lastSceneCode = keyCode;
            if (!LevelLoader.digitPending) {
                return;
            }
            this.lastSceneCode = 0;
            keyCode = LevelLoader.digitCode;
            LevelLoader.digitPending = false;
        }
        // Hero states 13 and 14 ignore all input.
        if (this.heroSprite.state == 13) {
            return;
        }
        if (this.heroSprite.state == 14) {
            return;
        }
        // Soft keys act only on a fresh press: −6 opens the menu and −7 toggles between control
        // modes 450 and 451.
        if (this.lastSceneCode == 0 && keyCode == -6) {
            this.openMenu();
            this.lastSceneCode = keyCode;
            return;
        }
        if (this.lastSceneCode == 0 && keyCode == -7) {
            if (GameData.controlMode == 451) {
                GameData.controlMode = 450;
            } else {
                GameData.controlMode = 451;
                this.needsBackgroundRedraw = true;
            }
            this.lastSceneCode = keyCode;
            return;
        }
        // in control mode 451 movement follows held keys
        if (GameData.controlMode == 451) {
            // Codes 54 and −4 steer right, and 52 and −3 steer left; 54 and 52 are the MIDP
            // KEY_NUM6 and KEY_NUM4 codes. This block runs on every call, including repeats. Any
            // other code, including the release code 0, stops the hero unless it is in state 12,
            // 11 or 5.
            if (keyCode != 54 && keyCode != -4) {
                if (keyCode != 52 && keyCode != -3) {
                    if (this.heroSprite.phase != 3) {
                        if (this.heroSprite.state != 12 && this.heroSprite.state != 11 && this.heroSprite.state != 5 && this.heroSprite.velocity.value != 0L) {
                            this.heroSprite.idle();
                        }
                    } else if (this.heroSprite.owner.type == 23) {
                        this.heroSprite.owner.velocity.set(0, 0);
                    }
                } else if (this.heroSprite.phase != 3) {
                    // Left in mode 451 starts walking only from a grounded standstill in state 0,
                    // turning the hero to face left first if needed.
                    if (this.heroSprite.velocity.value == 0L && this.heroSprite.grounded && this.heroSprite.state == 0) {
                        if (!this.heroSprite.facingLeft) {
                            this.heroSprite.flipFacing();
                        }
                        this.heroSprite.startMoving();
                    }
                } else if (this.heroSprite.owner.type == 18) {
                    if (this.lastSceneCode == 0 && keyCode != 0) {
                        if (!this.heroSprite.facingLeft) {
                            this.heroSprite.flipFacing();
                        } else {
                            this.heroSprite.settle();
                        }
                    }
                } else {
                    // Any other owner is driven left at the slow speed for as long as the key is
                    // held.
                    this.heroSprite.owner.velocity.set(0, (int) -GameData.speedSlow.value);
                }
            } else if (this.heroSprite.phase != 3) {
                if (this.heroSprite.velocity.value == 0L && this.heroSprite.grounded && this.heroSprite.state == 0) {
                    if (this.heroSprite.facingLeft) {
                        this.heroSprite.flipFacing();
                    }
                    this.heroSprite.startMoving();
                }
            } else if (this.heroSprite.owner.type == 18) {
                if (this.lastSceneCode == 0 && keyCode != 0) {
                    if (this.heroSprite.facingLeft) {
                        this.heroSprite.flipFacing();
                    } else {
                        this.heroSprite.settle();
                    }
                }
            } else {
                this.heroSprite.owner.velocity.copyFrom(GameData.speedSlow);
            }
        }
        // Everything below fires only on a fresh press: the previous code must be 0 and this one
        // non-zero.
        if (this.lastSceneCode == 0 && keyCode != 0) {
            // Key 7 on an owner of type 23 flips both the owner and the hero; in every other case
            // it prepares an attack.
            if (keyCode == 55) {
                this.pendingSwitch = false;
                if (this.heroSprite.phase == 3 && this.heroSprite.owner.type == 23) {
                    this.pendingSwitch = true;
                }
                if (this.pendingSwitch) {
                    this.heroSprite.owner.flipFacing();
                    this.heroSprite.flipFacing();
                } else {
                    this.heroSprite.prepareAttack();
                }
            }
            // Key 2 (or −1) always releases the hero. On an owner of type 23 it first stops the
            // owner and clears the hero's owner link.
            if (keyCode == 50 || keyCode == -1) {
                if (this.heroSprite.phase == 3) {
                    if (this.heroSprite.owner.type == 23) {
                        this.heroSprite.owner.state = 0;
                        this.heroSprite.owner.velocity.set(0, 0);
                        this.heroSprite.owner = null;
                        this.heroSprite.release();
                    } else {
                        this.heroSprite.release();
                    }
                } else {
                    this.heroSprite.release();
                }
            }
            // Key 8 (or −2) on an owner of type 23 stops the owner and resets its state timer
            // before attacking. On an owner of type 18 it launches the owner only when the hero is
            // inactive and in state 0.
            if (keyCode == 56 || keyCode == -2) {
                if (this.heroSprite.phase == 3) {
                    if (this.heroSprite.owner.type == 23) {
                        this.heroSprite.owner.state = 0;
                        this.heroSprite.owner.velocity.set(0, 0);
                        this.heroSprite.owner.stateTimer = 0;
                        this.heroSprite.prepareAttack();
                    } else if (this.heroSprite.owner.type == 18 && !this.heroSprite.active && this.heroSprite.state == 0) {
                        this.heroSprite.owner.launchForward();
                    }
                } else {
                    this.heroSprite.prepareAttack();
                }
            }
            // Mode 450 steers by taps. Moving right, a left tap stops; moving left, it starts a
            // dive; standing still and facing left, it starts walking; facing right, it only
            // turns, so a second tap is needed to walk.
            if (GameData.controlMode == 450 && (keyCode == 52 || keyCode == -3)) {
                if (this.heroSprite.phase == 3) {
                    // On an owner of type 23, a left tap stops an owner that is moving right and
                    // otherwise sends it left at the slow speed.
                    if (this.heroSprite.owner.type == 23) {
                        if (this.heroSprite.owner.velocity.value > 0L) {
                            this.heroSprite.owner.velocity.set(0, 0);
                        } else {
                            this.heroSprite.owner.velocity.set(0, (int) -GameData.speedSlow.value);
                        }
                    } else if (this.heroSprite.facingLeft) {
                        this.heroSprite.settle();
                    } else {
                        this.heroSprite.flipFacing();
                    }
                } else if (this.heroSprite.velocity.value > 0L) {
                    this.heroSprite.idle();
                } else if (this.heroSprite.velocity.value < 0L) {
                    this.heroSprite.startDive();
                } else if (this.heroSprite.facingLeft) {
                    this.heroSprite.startMoving();
                } else {
                    this.heroSprite.flipFacing();
                }
            }
            // Mirror of the left-tap rules for key 6 (or −4).
            if (GameData.controlMode == 450 && (keyCode == 54 || keyCode == -4)) {
                if (this.heroSprite.phase == 3) {
                    if (this.heroSprite.owner.type == 23) {
                        if (this.heroSprite.owner.velocity.value < 0L) {
                            this.heroSprite.owner.velocity.set(0, 0);
                        } else {
                            this.heroSprite.owner.velocity.copyFrom(GameData.speedSlow);
                        }
                    } else if (this.heroSprite.facingLeft) {
                        this.heroSprite.flipFacing();
                    } else {
                        this.heroSprite.settle();
                    }
                } else if (this.heroSprite.velocity.value < 0L) {
                    this.heroSprite.idle();
                } else if (this.heroSprite.velocity.value > 0L) {
                    this.heroSprite.startDive();
                } else if (this.heroSprite.facingLeft) {
                    this.heroSprite.flipFacing();
                } else {
                    this.heroSprite.startMoving();
                }
            }
            // Key 5 (or −5) first tries a push or a grab through tryAutoAction and does nothing
            // more if that succeeds. Otherwise it resets the combo and acts according to what the
            // hero is on.
            if ((keyCode == 53 || keyCode == -5) && !this.tryAutoAction()) {
                this.attackCombo = 0;
                this.pendingSwitch = false;
                if (this.heroSprite.phase == 3 && this.heroSprite.owner.type == 23) {
                    this.pendingSwitch = true;
                }
                if (this.pendingSwitch) {
                    // On an owner of type 23 the action fires a type-17 actor on team 4, 6 px
                    // beyond the hero's front edge and heading the way the hero faces, unless the
                    // hero is in state 4.
                    if (this.heroSprite.state != 4) {
                        this.heroSprite.startAction(2);
                        Actor sprite = new Actor((byte) 17);
                        this.addSprite(sprite);
                        sprite.team = 4;
                        if (this.heroSprite.facingLeft) {
                            sprite.position.set(this.heroSprite.position.intPart - 6, 0);
                        } else {
                            sprite.position.set(this.heroSprite.position.intPart + this.heroSprite.width + 6, 0);
                        }
                        sprite.verticalPosition.set(this.heroSprite.verticalPosition.intPart, 0);
                        sprite.setFlipped(!this.heroSprite.facingLeft);
                        sprite.startMoving();
                    }
                } else {
                    // On foot, state 0 starts the action of the hero's lane, state 1 starts action
                    // 3, and state 5 restarts movement first.
                    switch (this.heroSprite.state) {
                        case 0: {
                            this.heroSprite.startAction(this.heroSprite.lane);
                            break;
                        }
                        case 1: {
                            this.heroSprite.startAction(3);
                            break;
                        }
                        case 5: {
                            this.heroSprite.startMoving();
                            this.heroSprite.startAction(this.heroSprite.lane);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
            // The digit keys 0 and 3 and the * and # keys (KEY_STAR 42, KEY_POUND 35) use items or
            // dive; key 1 feeds the press counter.
            if (keyCode == 48) {
                this.heroSprite.useItem(GameData.zeroKeyItem);
            }
            if (keyCode == 51) {
                this.heroSprite.startDive();
            }
            if (keyCode == 42) {
                this.heroSprite.useItem(GameData.starKeyItem);
            }
            if (keyCode == 49) {
                this.advanceCheat();
            }
            if (keyCode == 35) {
                this.heroSprite.useItem(GameData.hashKeyItem);
            }
        }
        // Recorded for every code, including 0, which is what re-arms the fresh-press checks.
        this.lastSceneCode = keyCode;
    }

    // Cheat: pressing key 1 often enough restores health and drops the hero from the top.
    private void advanceCheat() {
        // Counts presses only while cheats are enabled, and resets when the count reaches exactly
        // cheatPresses. The hero is then put 20 px above the map in phase 1, falling at three
        // times fallMax with no acceleration, with cooldown 999 and control mode 450.
        if (GameData.cheatEnabled) {
            ++this.pressCount;
            if (this.pressCount == GameData.cheatPresses) {
                GameData.panel.heroSprite.cooldown = 999;
                GameData.controlMode = 450;
                this.heroSprite.phase = 1;
                this.heroSprite.verticalPosition.set(-20, 0);
                this.heroSprite.velocity.set(0, (int) GameData.fallMax.value * 3);
                this.heroSprite.acceleration.set(0, 0);
                this.pressCount = 0;
            }
        }
    }

    /**
     * Works only with a pushTarget, a grounded hero and state 0, and only when the hero overlaps
     * the target's near side by more than 20 px. Example: a target at x 100 with width 40 and a
     * left-facing hero at x 125 (more than 120) moves the hero to x 141 before pushing.
     */
    private boolean tryPushCamera() {
        if (this.pushTarget == null) {
            return false;
        }
        if (!this.heroSprite.grounded) {
            return false;
        }
        if (this.heroSprite.state != 0) {
            return false;
        }
        if (this.heroSprite.facingLeft) {
            if (this.heroSprite.position.intPart > this.pushTarget.position.intPart + this.pushTarget.width - 20) {
                this.heroSprite.position.set(this.pushTarget.position.intPart + this.pushTarget.width + 1, 0);
                this.heroSprite.attemptPush();
                return true;
            }
        } else if (this.heroSprite.position.intPart + this.heroSprite.width < this.pushTarget.position.intPart + 20) {
            this.heroSprite.position.set(this.pushTarget.position.intPart - this.heroSprite.width - 1, 0);
            this.heroSprite.attemptPush();
            return true;
        }
        return false;
    }

    /**
     * A push takes priority. Otherwise a grounded, state-0 hero with a focusSprite attaches that
     * sprite's owner and turns the sprite around, and the fire key does nothing else that frame.
     * focusSprite.owner must not be null at that point.
     */
    private boolean tryAutoAction() {
        if (this.tryPushCamera()) {
            return true;
        }
        if (this.focusSprite == null) {
            return false;
        }
        if (!this.heroSprite.grounded) {
            return false;
        }
        if (this.heroSprite.state != 0) {
            return false;
        }
        this.focusSprite.owner.attachTo();
        this.focusSprite.flipFacing();
        return true;
    }

    private void paintHud(Graphics g) {
        // Language 0 draws the HUD panel below the map at viewBottom; language 1 draws a strip
        // above the map within the top viewTop pixels. Anchor 20 is TOP|LEFT, 24 TOP|RIGHT, 68
        // BASELINE|LEFT and 72 BASELINE|RIGHT.
        switch (GameData.language) {
            case 0: {
                g.setClip(0, GameData.viewBottom, GameData.canvas.screenWidth, GameData.canvas.screenHeight - GameData.viewBottom);
                g.drawImage(this.decorImage, 0, GameData.viewBottom, 20);
                // The two white boxes underlie the text columns. Experience and lives are drawn
                // left-aligned at x 80, and max mana, level and coins right-aligned at x 160.
                g.setColor(16777215);
                g.fillRect(80, GameData.viewBottom + 12, 35, 45);
                g.fillRect(126, GameData.viewBottom + 12, 35, 45);
                g.setColor(0);
                g.setFont(GameData.dialogFont);
                g.drawString(String.valueOf(GameData.playerExp), 80, GameData.viewBottom + 25, 20);
                g.drawString(String.valueOf(this.heroLives), 80, GameData.viewBottom + 40, 20);
                g.drawString(String.valueOf(this.maxMana), 160, GameData.viewBottom + 10, 24);
                g.drawString(String.valueOf(GameData.playerLevel), 160, GameData.viewBottom + 25, 24);
                g.drawString(String.valueOf(this.heroCoins), 160, GameData.viewBottom + 40, 24);
                // blink the health value while it is down to 1
                if (this.heroSprite.cooldown == 1) {
                    g.setColor(16711680);
                    // While health is 1, the counter steps once per paint and the value is drawn
                    // only on odd counts, so it blinks every other frame. The count wraps from 101
                    // back to 1.
                    if (this.coinFlashMode == 0) {
                        this.coinFlashMode = 1;
                    }
                } else {
                    g.setColor(0);
                    this.coinFlashMode = 0;
                }
                if (this.coinFlashMode == 0) {
                    g.drawString(String.valueOf(this.heroSprite.cooldown), 80, GameData.viewBottom + 10, 20);
                } else {
                    if (this.coinFlashMode % 2 != 0) {
                        g.drawString(String.valueOf(this.heroSprite.cooldown), 80, GameData.viewBottom + 10, 20);
                    }
                    ++this.coinFlashMode;
                    if (this.coinFlashMode > 100) {
                        this.coinFlashMode = 1;
                    }
                }
                g.setFont(GameData.smallFont);
                return;
            }
            case 1: {
                g.setClip(0, 0, GameData.canvas.screenWidth, GameData.viewTop);
                g.setColor(9748445);
                g.fillRect(0, 0, GameData.canvas.screenWidth, GameData.viewTop);
                // Each bar is half the screen minus 45 px: 75 px on a 240 px screen. With health
                // 10 of 15 the fill is 75·10/15 − 3 = 47 px.
                int barWidth = GameData.canvas.screenWidth / 2 - 40 - 5;
                g.setFont(GameData.dialogFont);
                g.drawRegion(GameData.canvas.spriteSheet, 140, 10, 20, 10, 0, 5, 1, 20);
                g.drawRegion(GameData.canvas.spriteSheet, 160, 10, 20, 10, 0, 5, 11, 20);
                g.setColor(16777215);
                g.fillRect(25, 1, barWidth, 9);
                g.setColor(12128512);
                g.drawRect(25, 1, barWidth, 9);
                g.fillRect(27, 3, barWidth * this.heroSprite.cooldown / this.maxHealth - 3, 6);
                g.drawString(String.valueOf(this.heroSprite.cooldown), 5 + GameData.canvas.screenWidth / 2 - 2, 11, 72);
                g.setColor(16777215);
                g.fillRect(25, 11, barWidth, 9);
                g.setColor(724906);
                g.drawRect(25, 11, barWidth, 9);
                // Mana is scaled against a fixed 99 rather than maxHealth, so 33 mana on a 75 px
                // bar fills 22 px.
                g.fillRect(27, 13, barWidth * this.maxMana / 99 - 3, 6);
                g.drawString(String.valueOf(this.maxMana), 5 + GameData.canvas.screenWidth / 2 - 2, 21, 72);
                g.drawRegion(GameData.canvas.spriteSheet, 220, 10, 40, 10, 0, 5 + GameData.canvas.screenWidth / 2, 1, 20);
                g.drawRegion(GameData.canvas.spriteSheet, 220, 0, 40, 10, 0, 5 + GameData.canvas.screenWidth / 2, 11, 20);
                g.setColor(0);
                g.drawString(String.valueOf(GameData.playerExp), 5 + GameData.canvas.screenWidth / 2 + 40, 11, 68);
                g.drawString(String.valueOf(GameData.playerLevel), 5 + GameData.canvas.screenWidth / 2 + 40, 21, 68);
                break;
            }
            default: {
                break;
            }
        }
    }

    private static void paintEffects(Graphics g) {
        if (GameData.effects != null && GameData.effects.running) {
            GameData.effects.render(g);
        }
    }

    // Draws the time marker and the hero's progress marker along the level bar.
    private void paintPowerBars(Graphics g) {
        g.setClip(0, 0, GameData.canvas.screenWidth, GameData.canvas.screenHeight);
        if (GameData.language == 1) {
            g.setColor(8628933);
            g.fillRect(0, this.hudY, GameData.canvas.screenWidth, 6);
        }
        if (this.timeElapsedMs <= this.timeLimitMs) {
            // Both markers move along a bar timeBarSegments·20 px long. Example for language 0: 9
            // segments make 180 px, and 25 s of 50 s puts the time marker at 90, drawn at x 110.
            // This needs timeLimitMs above 0.
            this.hudBarWidth = this.timeElapsedMs * this.timeBarSegments * 20 / this.timeLimitMs;
        } else {
            this.hudBarWidth = this.timeBarSegments * 20;
        }
        if (GameData.language == 0) {
            g.setColor(16711680);
            g.fillRect(20 + this.hudBarWidth, this.hudY, 5, 5);
        } else {
            // Anchor 36 is BOTTOM|LEFT, so the marker's bottom edge rests on the strip at hudY +
            // 6.
            g.drawRegion(GameData.canvas.spriteSheet, 180, 10, 10, 10, 0, this.hudBarWidth, this.hudY + 6, 36);
        }
        // The hero marker is the same bar length scaled by x / worldWidth. Example: hero at 500 in
        // a 1000 px world on a 180 px bar gives 90.
        this.hudBarWidth = this.heroSprite.position.intPart * this.timeBarSegments * 20 / this.worldWidth;
        if (GameData.language == 0) {
            g.setColor(255);
            g.fillRect(20 + this.hudBarWidth + 1, this.hudY + 1, 5, 5);
            return;
        }
        g.drawRegion(GameData.canvas.spriteSheet, 190, 10, 10, 10, 0, this.hudBarWidth, this.hudY + 6, 36);
    }

    /**
     * While the hero stands still and the game is not paused, a 20×20 icon at the right edge,
     * centred on the map, switches between shown and hidden every 200 ms of pulseTimer. When the
     * hero moves, the icon disappears and the toggle state is kept.
     */
    private void paintBlinkPrompt(Graphics g) {
        if (this.paused) {
            return;
        }
        if (this.heroSprite.velocity.value == 0L) {
            if (this.pulseToggle) {
                int iconX = GameData.canvas.screenWidth - 25;
                int iconY = GameData.viewTop + GameData.mapHeight / 2 - 10;
                g.drawRegion(this.spriteImage, 0, 40, 20, 20, 0, iconX, iconY, 20);
                if (this.pulseTimer > 200) {
                    this.pulseToggle = false;
                    this.pulseTimer = 0;
                    return;
                }
            } else if (this.pulseTimer > 200) {
                this.pulseToggle = true;
                this.pulseTimer = 0;
            }
        }
    }

    /**
     * The background is always filled first. Mode 1 paints its effects between the background and
     * the layers, mode 2 paints them over the sprites, and other modes paint no effects.
     */
    private void paintWorld(Graphics g) {
        this.paintBackground(g);
        switch (this.sceneMode) {
            case 1: {
                GameScene2.paintEffects(g);
                this.paintSprites(g);
                return;
            }
            case 2: {
                this.paintSprites(g);
                GameScene2.paintEffects(g);
                return;
            }
            default: {
                this.paintSprites(g);
                return;
            }
        }
    }

    public final void paint(Graphics g) {
        if (this.introPending) {
            // mapName holds the chapter digit at index 3 and the two-digit stage at 5–6. For
            // chapters other than 1, 4, 5 and 6, stage 1 first shows that chapter's story with
            // this scene as nextScene, and this frame paints nothing.
            int chapter = Integer.parseInt(GameData.mapName.substring(3, 4));
            if (chapter != 1 && chapter != 4 && chapter != 5 && chapter != 6) {
                int stage = Integer.parseInt(GameData.mapName.substring(5, 7));
                if (stage == 1) {
                    GameData.canvas.nextScene = this;
                    GameScene story = new GameScene(GameScene.SCENE_STORY);
                    story.loadStory(chapter);
                    GameData.canvas.scene = story;
                }
                this.introPending = false;
                return;
            }
            // For chapters 1, 4, 5 and 6 the flag stays true, so this check runs again on every
            // paint without effect.
            this.introPending = true;
        }
        // While the wait counter runs, only counts divisible by 14 are painted: a counter of 28
        // paints, 27 does not.
        if (this.paused && this.overlayEffect.waitCounter > 0 && this.overlayEffect.waitCounter % 14 != 0) {
            return;
        }
        this.paintWorld(g);
        this.paintBlinkPrompt(g);
        if (this.floatingText != "") {
            g.setColor(16777215);
            g.setFont(GameData.smallFont);
            // x converts the hero's world x to the screen by subtracting scrollX. y is
            // floatingTextY as set, with no viewTop added.
            g.drawString(this.floatingText, this.heroSprite.position.intPart - GameData.panel.scrollX, this.floatingTextY, 20);
        }
        // particleBurst is created in the constructor and cleared only by releaseResources, so it
        // is present while this scene paints.
        if (GameData.particleBurst.running) {
            GameData.particleBurst.render(g);
        }
        // A running GameData.overlay is painted instead of the HUD, time bar and pause bars.
        if (this.elapsedMs > 0L && GameData.overlay != null) {
            GameData.overlay.paint(g);
            return;
        }
        this.paintHud(g);
        if (this.hasTimer) {
            this.paintPowerBars(g);
        }
        if (this.paused) {
            // Pause draws 5 px bars at both edges of the map area, or of the screen above
            // viewBottom.
            if (GameData.platformId == 2) {
                g.setColor(0);
                g.setClip(0, GameData.viewTop, GameData.canvas.screenWidth, GameData.viewBottom - GameData.viewTop);
                g.fillRect(0, GameData.viewTop, GameData.canvas.screenWidth, 5);
                g.fillRect(0, GameData.viewBottom - 5, GameData.canvas.screenWidth, 5);
                return;
            }
            g.setColor(0);
            g.setClip(0, 0, GameData.canvas.screenWidth, GameData.viewBottom);
            g.fillRect(0, 0, GameData.canvas.screenWidth, 5);
            g.fillRect(0, GameData.viewBottom - 5, GameData.canvas.screenWidth, 5);
        }
    }

    /**
     * Themes outside 0 to 2 keep the previous colour. The fill covers the 20 px band above the map
     * plus the map itself, matching the layer view window.
     */
    private void paintBackground(Graphics g) {
        switch (this.bgTheme) {
            case 0: {
                this.bgColor = 6205183;
                break;
            }
            case 1: {
                this.bgColor = 14078357;
                break;
            }
            case 2: {
                this.bgColor = 0;
                break;
            }
            default: {
                break;
            }
        }
        g.setColor(this.bgColor);
        g.setClip(0, GameData.viewTop - 20, GameData.canvas.screenWidth, GameData.mapHeight + 20);
        g.fillRect(0, GameData.viewTop - 20, GameData.canvas.screenWidth, GameData.mapHeight + 20);
    }

    private void paintSprites(Graphics g) {
        if (this.needsBackgroundRedraw) {
            // Repaints the top strip once per request; with viewTop 24 it is 30 px high.
            g.setClip(0, 0, GameData.canvas.screenWidth, 20 * GameData.viewTop / 16);
            if (GameData.language == 0) {
                g.setColor(this.bgColor);
            } else {
                g.setColor(9748445);
            }
            g.fillRect(0, 0, GameData.canvas.screenWidth, 20 * GameData.viewTop / 16);
            this.needsBackgroundRedraw = false;
        }
        g.setClip(0, GameData.viewTop - 20, GameData.canvas.screenWidth, GameData.mapHeight + 20);
        // Painting at viewTop − 20, with the view window starting at −20, puts world y 0 at
        // screen y viewTop.
        this.layers.paint(g, 0, GameData.viewTop - 20);
        if (this.lockTarget != null) {
            // Centres the 20×20 marker on the target and converts it to screen space by
            // subtracting scrollX and adding viewTop.
            g.drawRegion(this.spriteImage, 100, 160, 20, 20, 0, this.lockTarget.position.intPart - this.scrollX + this.lockTarget.width / 2 - 10, this.lockTarget.verticalPosition.intPart + this.lockTarget.height / 2 - 10 + GameData.viewTop, 20);
        }
    }

    public final void saveProgress(boolean isAutoSave) {
        Object result = null;
        RecordStore rs = null;
        try {
            // The store is named after the MIDlet-Name application property and is created if
            // missing. Record 1 holds the autosave and record 2 the manual save.
            rs = RecordStore.openRecordStore(GameData.midlet.getAppProperty("MIDlet-Name"), true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Layout: two longs, four ints, lives and coins as bytes, six ints, one boolean per
            // item, then doubleJumpOwned. That is 59 + itemOwned.length bytes, and any reader must follow
            // the same order.
            dos.writeLong(this.heroSprite.position.value);
            dos.writeLong(this.heroSprite.verticalPosition.value);
            dos.writeInt(this.heroSprite.cooldown);
            dos.writeInt(this.maxMana);
            dos.writeInt(GameData.playerExp);
            dos.writeInt(GameData.playerLevel);
            dos.writeByte(this.heroLives);
            dos.writeByte(this.heroCoins);
            dos.writeInt(this.maxMana);
            dos.writeInt(this.visibleLayerIdx[0]);
            dos.writeInt(this.visibleLayerIdx[1]);
            dos.writeInt(this.scrollX);
            dos.writeInt(LevelLoader.scriptPosition);
            dos.writeInt(this.timeElapsedMs);
            for (int i = 0; i < GameData.itemOwned.length; ++i) {
                dos.writeBoolean(GameData.itemOwned[i]);
            }
            dos.writeBoolean(GameData.doubleJumpOwned);
            byte[] data = baos.toByteArray();
            // When the next free id equals the slot, that record does not exist yet and addRecord
            // creates it under that id. Otherwise the existing slot is overwritten with setRecord.
            if (rs.getNextRecordID() == (isAutoSave ? 1 : 2)) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(isAutoSave ? 1 : 2, data, 0, data.length);
            }
            dos.close();
            baos.close();
            rs.closeRecordStore();
            return;
        }
        catch (Exception ex) {
            // On any failure the store handle goes to GameScreen.closeStore, and nothing is
            // written back.
            GameScreen.closeStore(rs);
            return;
        }
    }

    private void openMenu() {
        // The menu keeps this scene as its parent.
        MenuScreen menu = new MenuScreen(1);
        menu.parent = this;
        GameData.canvas.scene = menu;
    }

    // Fills a vertical run of decor tiles upwards from (col, row).
    private void placeTileRun(int col, int row, int length) {
        // Shortens the run until it fits below the top of the map; a run of one tile or none
        // places nothing.
        while (row - length + 1 < 0) {
            --length;
        }
        if (length <= 1) {
            return;
        }
        int placed = 0;
        // Bottom tile: 34 normally, or one of water tiles 3 to 5 on an 'F' cell. The middle tiles
        // use 28 or lava tiles 0 to 2, and the top tile 22 or lava tiles 3 to 5. Example: row 6
        // with length 4 fills rows 6, 5, 4 and 3.
        if (Character.toUpperCase(this.mapGrid[col][row]) != 'F') {
            this.setWorldTile(this.frontLayers, col, row, 34);
        } else {
            int v = Math.abs(this.random.nextInt()) % 3 + 3;
            this.setWorldTile(this.frontLayers, col, row, this.waterTileIds[v]);
        }
        for (int i = 0; i < length - 2 && row - i - 1 >= 0 && row - i - 1 < this.mapRows; ++i) {
            if (Character.toUpperCase(this.mapGrid[col][row - i - 1]) != 'F') {
                this.setWorldTile(this.frontLayers, col, row - i - 1, 28);
            } else {
                int v = Math.abs(this.random.nextInt()) % 3;
                this.setWorldTile(this.frontLayers, col, row - i - 1, this.lavaTileIds[v]);
            }
        }
        if (row - length + 1 >= 0 && row - length + 1 < this.mapRows) {
            if (Character.toUpperCase(this.mapGrid[col][row - length + 1]) != 'F') {
                this.setWorldTile(this.frontLayers, col, row - length + 1, 22);
                return;
            }
            int v = Math.abs(this.random.nextInt()) % 3 + 3;
            this.setWorldTile(this.frontLayers, col, row - length + 1, this.lavaTileIds[v]);
        }
    }

    /**
     * Draws a two-row bridge whose row − 1 holds the upper half. The end tiles go on both rows,
     * plain middle tiles fill between them, and odd lengths place a second middle tile at every
     * other position.
     */
    private void placeBridgeTiles(int col, int row, int length) {
        this.setWorldTile(this.frontLayers, col, row, 79);
        this.setWorldTile(this.frontLayers, col + length - 1, row, 84);
        this.setWorldTile(this.frontLayers, col, row - 1, 73);
        this.setWorldTile(this.frontLayers, col + length - 1, row - 1, 78);
        for (int i = 0; i < length - 2; ++i) {
            this.setWorldTile(this.frontLayers, col + i + 1, row, 80);
            this.setWorldTile(this.frontLayers, col + i + 1, row - 1, 74);
        }
        // Example: length 5 first fills columns +1 to +3 with 80/74, then i = 1 turns column +2
        // into 81/75.
        if (length % 2 == 1) {
            for (int i = 1; i < length - 2; i += 2) {
                this.setWorldTile(this.frontLayers, col + i + 1, row, 81);
                this.setWorldTile(this.frontLayers, col + i + 1, row - 1, 75);
            }
        }
        // Lengths 3, 4, 5 and 7 also get a top ornament on row − 2, so those bridges need row ≥ 2;
        // other lengths get none.
        if (length == 3) {
            this.setWorldTile(this.frontLayers, col + 1, row - 2, 76);
        }
        if (length == 4) {
            if (Math.abs(this.random.nextInt()) % 2 > 0) {
                this.setWorldTile(this.frontLayers, col + 1, row - 2, 82);
                this.setWorldTile(this.frontLayers, col + 2, row - 2, 83);
            } else {
                this.setWorldTile(this.frontLayers, col + 1, row - 2, 68);
                this.setWorldTile(this.frontLayers, col + 2, row - 2, 72);
            }
        }
        if (length == 5) {
            this.setWorldTile(this.frontLayers, col + 1, row - 2, 68);
            this.setWorldTile(this.frontLayers, col + length - 2, row - 2, 72);
            this.setWorldTile(this.frontLayers, col + 2, row - 2, 67);
        }
        if (length == 7) {
            this.setWorldTile(this.frontLayers, col + 1, row - 2, 68);
            this.setWorldTile(this.frontLayers, col + length - 2, row - 2, 72);
            this.setWorldTile(this.frontLayers, col + 2, row - 2, 69);
            this.setWorldTile(this.frontLayers, col + length - 3, row - 2, 71);
            this.setWorldTile(this.frontLayers, col + 3, row - 2, 70);
        }
    }

    /**
     * Sets the paused soft-key icons and replaces GameData.panel's overlayEffect. It does not set
     * paused itself.
     */
    public static void showOverlay(int mode, int duration) {
        GameScreen.setLeftIcon(8);
        GameScreen.setCenterIcon(5);
        GameScreen.setRightIcon(2);
        GameData.panel.overlayEffect = new LevelLoader(mode, duration);
    }

    public final void completeLevel() {
        // The stage is the two digits at indices 5–6 of mapName. Stages 6 to 10 map to stageCosts
        // columns 0 to 4.
        int stage = Integer.parseInt(GameData.mapName.substring(5, 7));
        if (6 <= stage && stage <= 10) {
            // Adds 9999 to this node's cost entry for the cleared stage: stage 8 on node 2 updates
            // stageCosts[2][2].
            GameData.stageCosts[GameData.currentNode][stage - 6] += 9999;
        }
        if (GameData.currentNode == 3 && stage == 1) {
            GameData.node5Opened = true;
        }
        if (GameData.currentNode == 3 && stage == 6) {
            GameData.node7Opened = true;
        }
        if (GameData.currentNode == 5) {
            GameData.bossUnlocked = true;
        }
        // The node locks only when bonusB is 0. If bonusA is also 0, it locks when levelMin equals
        // levelCurrent; otherwise it locks when bonusA equals levelCurrent − 5.
        if (GameData.bonusB[GameData.currentNode] == 0) {
            if (GameData.bonusA[GameData.currentNode] == 0) {
                if (GameData.levelMin[GameData.currentNode] == GameData.levelCurrent[GameData.currentNode]) {
                    GameData.nodeLocked[GameData.currentNode] = true;
                }
            } else if (GameData.bonusA[GameData.currentNode] == GameData.levelCurrent[GameData.currentNode] - 5) {
                GameData.nodeLocked[GameData.currentNode] = true;
            }
        }
        // Resources are released before the success dialog (messages[0]) becomes the scene.
        GameScene2.releaseResources();
        GameScreen.setLeftIcon(1);
        GameScreen.setRightIcon(5);
        GameScreen.setCenterIcon(5);
        Dialog dialog = new Dialog();
        dialog.setWide(true);
        dialog.setText(GameData.messages[0]);
        GameData.canvas.scene = dialog;
    }

    public final void failLevel() {
        try {
            // Undoes this run: the node level, player level, experience and item flags return to
            // their values from the start of the level.
            GameData.levelCurrent[GameData.currentNode] = GameData.levelPrevious[GameData.currentNode];
            GameData.playerLevel = GameData.savedLevel;
            GameData.playerExp = GameData.savedExp;
            this.restoreFlags();
            GameScene2.releaseResources();
            GameScreen.setLeftIcon(1);
            GameScreen.setRightIcon(5);
            GameScreen.setCenterIcon(5);
            Dialog dialog = new Dialog();
            dialog.setWide(true);
            if (this.lostLife) {
                dialog.setText(GameData.messages[2]);
            } else {
                dialog.setText(GameData.messages[1]);
            }
            // nextScene is cleared, so the failure dialog carries no scene to go back to.
            GameData.canvas.scene = dialog;
            GameData.canvas.nextScene = null;
            return;
        }
        catch (Exception ex) {
            // Any failure while restoring is swallowed and leaves the scene as it was.
            ex.getMessage();
            return;
        }
    }

    /**
     * Queues 3 to 5 ambushers and stops the hero. update spawns them at least 200 ms apart, and
     * each spawn restarts elapsedMs.
     */
    public final void startAmbush() {
        this.spawnsPending = true;
        this.spawnsLeft = Math.abs(this.random.nextInt()) % 3 + 3;
        this.bonusSpawnCount = this.spawnsLeft;
        this.heroSprite.idle();
    }

    /**
     * Language 0 uses 9 segments (a 180 px bar); other languages use as many 20 px segments as fit
     * the screen width.
     */
    private void resetTimer() {
        this.hasTimer = true;
        this.timeElapsedMs = 0;
        if (GameData.language == 0) {
            this.timeBarSegments = 9;
            return;
        }
        this.timeBarSegments = GameData.canvas.screenWidth / 20;
    }

    /**
     * Running out of time counts as losing a life and shows messages[2].
     */
    private void onTimeUp() {
        this.lostLife = true;
        this.failLevel();
    }

    public final void checkLevelUp() {
        // Raises the level as often as experience covers the next threshold, showing a single
        // LEVEL UP. At level 50, experience is pinned to 999. inventory must have an entry
        // at playerLevel + 1.
        if (GameData.playerExp >= GameData.inventory[GameData.playerLevel + 1]) {
            // Example: level 3 with thresholds 100 at index 4 and 250 at index 5, and 260
            // experience, rises to level 5 if the index-6 threshold is above 260.
            while (GameData.playerExp >= GameData.inventory[GameData.playerLevel + 1]) {
                ++GameData.playerLevel;
                if (GameData.playerLevel == 50) {
                    GameData.playerExp = 999;
                    break;
                }
            }
            this.showStatus(0);
            return;
        }
    }

    public final void showStatus(int kind) {
        this.showStatus(kind, "");
    }

    /**
     * The text starts 20 px below the hero's world y; update then raises it one pixel per frame.
     */
    public final void showFloatingText(String text) {
        this.floatingText = text;
        this.floatingTextY = this.heroSprite.verticalPosition.intPart + 20;
    }

    /**
     * Kind 0 shows a level-up, 1 a one-point heal and 2 a loss of amount HP. Any other kind keeps
     * the current text but still resets its y.
     */
    private void showStatus(int kind, String amount) {
        switch (kind) {
            case 0: {
                this.floatingText = "LEVEL UP";
                break;
            }
            case 1: {
                this.floatingText = "+ 1 HP";
                break;
            }
            case 2: {
                this.floatingText = new StringBuffer().append("- ").append(amount).append(" HP").toString();
                break;
            }
            default: {
                break;
            }
        }
        this.floatingTextY = this.heroSprite.verticalPosition.intPart + 20;
    }

    /**
     * Keeps at most 20 entries; once the queue is full, further calls are dropped without notice.
     */
    public final void queueTile(char tile, int col, int row) {
        if (this.pendingCount >= 20) {
            return;
        }
        this.pendingChars[this.pendingCount] = tile;
        this.pendingX[this.pendingCount] = col;
        this.pendingY[this.pendingCount] = row;
        ++this.pendingCount;
    }

    /**
     * Only '@', 'H', 'K' and 'N' get their decor tile back; other characters are restored in the
     * grid only.
     */
    private void restoreTileDecor(char tile, int col, int row) {
        switch (tile) {
            case '@': {
                this.setWorldTile(this.frontLayers, col, row, 60);
                return;
            }
            case 'H': {
                this.setWorldTile(this.frontLayers, col, row, this.torchTileId);
                return;
            }
            case 'K': {
                this.setWorldTile(this.frontLayers, col, row, 27);
                return;
            }
            case 'N': {
                this.setWorldTile(this.frontLayers, col, row, 46);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Writes each queued character back into the grid in queue order and redraws its decor, so the
     * last entry for a repeated cell wins.
     */
    public final void restoreTiles() {
        for (int i = 0; i < this.pendingCount; ++i) {
            this.mapGrid[this.pendingX[i]][this.pendingY[i]] = this.pendingChars[i];
            this.restoreTileDecor(this.pendingChars[i], this.pendingX[i], this.pendingY[i]);
        }
    }

    /**
     * Copies the item flags in index order, then stores doubleJumpOwned in the extra slot sized by
     * the constructor.
     */
    private void backupFlags() {
        // savedFlags ends with doubleJumpOwned, stored after the item flags.
        int count = 0;
        int i;
        for (i = 0; i < GameData.itemOwned.length; ++i) {
            this.savedFlags[i] = GameData.itemOwned[i];
        }
        this.savedFlags[i] = GameData.doubleJumpOwned;
    }

    /**
     * Reverses backupFlags with the same layout; it needs the snapshot the constructor takes, and
     * failLevel calls it to undo item changes.
     */
    public final void restoreFlags() {
        int count = 0;
        int i;
        for (i = 0; i < GameData.itemOwned.length; ++i) {
            GameData.itemOwned[i] = this.savedFlags[i];
        }
        GameData.doubleJumpOwned = this.savedFlags[i];
    }
}
