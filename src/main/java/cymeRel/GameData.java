/*
 * Holds the program's shared state as public static fields with no methods, so other classes read
 * and write it directly: the MIDlet, canvas and level scene, asset and sound paths, fixed-point
 * motion constants, hit and spawn values, fonts and UI strings, world-map progression arrays, item
 * tables and settings. GameScene, for one, reads canvas for screen size, switches scenes through
 * canvas.scene, reads the node arrays to draw and pick map nodes, and writes mapName and
 * controlMode. The map arrays start null and are indexed without checks, so they must be filled
 * before any world-map scene is built.
 */
package cymeRel;

import com.samsung.util.AudioClip;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import cymeRel.effects.ParticleEffect;
import cymeRel.effects.ScreenTransition;

public final class GameData
{
	public static int platformId = 0;

	// Main MIDlet and canvas
	public static GameMIDlet midlet;
	public static GameScene2 panel;
	/**
	 * GameScene reads screenWidth and screenHeight here and moves between scenes by assigning this
	 * object's scene and nextScene fields; panel is the level scene that the status screen returns
	 * to.
	 */
	public static GameScreen canvas;

	// Effects
	public static ParticleEffect particleBurst;
	public static ParticleEffect effects;

	public static int viewTop;
	public static int viewBottom;
	/**
	 * viewHeight is the drawable map height: the guide and world scenes clip to it, and the world
	 * camera keeps cameraY + viewHeight within 275.
	 */
	public static int viewHeight;

	// Asset paths
	public static String emptyPath = "";
	public static String splashPath = "/SPLASH";
	public static String fontPath = "/FONT";
	public static String dlgFontPath = "/DLGFONT";
	public static String downwardPath = "/DOWNWARD";
	public static String dialogPath = "/DIALOG";
	/**
	 * The about scene loads its image from pathPrefix.
	 */
	public static String pathPrefix = "";
	public static String worldMapPath = "/WORLDMAP";
	public static String addonPath = "/ADDON";
	public static String tigerPath = "/TIGER";
	public static String textPrefix = "";
	public static String horsePath = "/HORSE";
	public static String elementPath = "/ELEMENT";
	public static String levelPath = "/LEVEL";
	public static String infoPanePath = "/INFOPANE";
	public static String menuPath = "/MENUNEW";

	/**
	 * The status panel is mapHeight - 25 pixels tall, 135 with this default.
	 */
	public static int mapHeight = 160;
	public static byte maxTileRun = 5;

	// Fixed-point constants

	public static final FixedPoint speedSlow = new FixedPoint(0, 800);
	/**
	 * Built with the same arguments as speedSlow; speedSlowReverse below uses the negated second
	 * argument.
	 */
	public static final FixedPoint chaseSpeed = new FixedPoint(0, 800);

	/**
	 * Some second arguments are written as products, e.g. 2 * 450 = 900 here and 2 * 550 = 1100
	 * for springPush.
	 */
	public static final FixedPoint jumpDrift = new FixedPoint(0, 2 * 450);
	public static final FixedPoint jumpHigh  = new FixedPoint(0, -3250);
	/**
	 * Same arguments as jumpHigh.
	 */
	public static final FixedPoint diveJump  = new FixedPoint(0, -3250);
	public static final FixedPoint springLift = new FixedPoint(0, -4375);
	public static final FixedPoint springPush = new FixedPoint(0, 2 * 550);

	public static final FixedPoint gravityWeak = new FixedPoint(0, 12);
	public static final FixedPoint rollSpeed   = new FixedPoint(0, 2 * 640);
	public static final FixedPoint fallMax     = new FixedPoint(0, 2 * 800);

	public static final FixedPoint speedSlowReverse = new FixedPoint(0, -800);
	public static final FixedPoint riseFloat = new FixedPoint(0, 375);

	public static final FixedPoint shotSpeed = new FixedPoint(0, 2500);
	public static final FixedPoint shotUpSpeed = new FixedPoint(0, 2250);
	public static final FixedPoint shotUpLift = new FixedPoint(0, -1500);

	public static final FixedPoint shotDownSpeed = new FixedPoint(0, 2250);
	public static final FixedPoint shotDownLift = new FixedPoint(0, 1500);
	public static final FixedPoint shotCrouchSpeed = new FixedPoint(0, 2500);
	public static final FixedPoint shotCrouchLift = new FixedPoint(0, 0);

	public static final FixedPoint lobSpeed   = new FixedPoint(0, 3125);
	public static final FixedPoint lobLift    = new FixedPoint(0, -1625);
	public static final FixedPoint lobUpSpeed = new FixedPoint(0, 2500);

	public static final FixedPoint lobUpLift  = new FixedPoint(0, -3375);
	public static final FixedPoint lobDownSpeed = new FixedPoint(0, 3125);
	public static final FixedPoint lobDownLift = new FixedPoint(0, -1000);
	public static final FixedPoint lobCrouchSpeed = new FixedPoint(0, 2500);

	public static final FixedPoint lobCrouchLift = new FixedPoint(0, -1500);
	public static final FixedPoint liftSmaller = new FixedPoint(0, -625);
	public static final FixedPoint riseAlt     = new FixedPoint(0, 625);
	public static final FixedPoint riderShotSpeed = new FixedPoint(0, -2500);

	public static final FixedPoint koHopSpeed = new FixedPoint(0, 1250);

	public static final FixedPoint koHopLift  = new FixedPoint(0, -125);
	public static final FixedPoint sinkMild   = new FixedPoint(0, -500);

	// --- State values ---
	
	public static FixedPoint currentVelocity = new FixedPoint(0);
	public static FixedPoint targetVelocity  = new FixedPoint(0);

	// Animation and frame selection
	public static int hitCode = 0;
	public static int contactX = 0;
	public static int contactY = 0;
	public static int knockbackSpeed = 0;
	public static int knockbackLift = 0;
	public static int spawnX = 0;
	public static int spawnY = 0;
	public static Actor grabTarget = null;

	// Misc
	public static char[] tileProbe = new char[9];

	// Sound
	public static AudioClip clip;
	public static Player player;
	public static String trackPath = "/sound/track";
	public static String battlePath = "/sound/battle";
	public static String defaultTrackPath = "/sound/track";
	/**
	 * Six entries, one per position in itemIds, itemNames and itemOwned below.
	 */
	public static final byte[] itemManaCosts = { 10, 10, 10, 10, 0, 0 };
	public static int musicSetting = 421;
	public static int vibrationSetting = 431;
	/**
	 * The guide scene saves this value, forces 451 while it is open and restores the saved value
	 * when it releases its resources.
	 */
	public static int controlMode = 451;
	/**
	 * These three values appear in itemIds, at positions 1, 5 and 4.
	 */
	public static int starKeyItem = 111;
	public static int zeroKeyItem = 115;
	public static int hashKeyItem = 114;

	// Overlay
	public static ScreenTransition overlay;

	// Text rendering
	public static Font smallFont = null;
	public static Font dialogFont = null;
	/**
	 * Shared by the title and story scenes, which set its fontImage to fontImageNormal or
	 * fontImageHighlight before drawing; it must exist before those scenes paint.
	 */
	public static BitmapText textRendererShared = null;
	public static Image fontImageHighlight = null;
	public static Image fontImageNormal = null;

	// UI messages / state strings
	public static String[] messages = { " ", " ", " " };
	/**
	 * The title scene draws this text once inside its box.
	 */
	public static String dialogText = "";
	public static String musicPromptText = " ";
	public static String pushRefusedText = " ";
	public static String hintText = "";
	public static String boltItemText = "";
	public static String flashItemText = "";
	public static String volleyItemText = "";
	public static String healItemText = "";
	public static String doubleJumpText = "";
	public static String musicOnLabel = "";
	public static String musicOffLabel = "";

	// Maps and progression
	public static byte[][] mapTiles = null;
	public static int mapCount = 0;
	public static int[] nodeX = null;
	public static int[] nodeY = null;
	public static boolean[] mapUnlocked = null;
	public static int[] levelMin = null;
	public static int[] bonusA = null;
	public static int[] bonusB = null;
	public static int[] levelCurrent = null;
	public static int[] levelPrevious = null;
	/**
	 * Per-node arrays are indexed by node number up to mapCount - 1; stageCosts[node][level - 6]
	 * is the player level needed for levels 6 to 10 of that node.
	 */
	public static int[][] stageCosts = null;
	public static int currentNode = 0;
	/**
	 * The world scene rebuilds this as "map" + node + "_" + two-digit level, so node 2 level 6
	 * gives map2_06.
	 */
	public static String mapName = "map0_01";
	public static String quickPlayOption = "";
	/**
	 * -1 means none; a value of 0 or more becomes the world scene's first selection instead of
	 * currentNode.
	 */
	public static int pendingNode = -1;
	/**
	 * A locked node can still be highlighted on the world map but not entered; the world scene
	 * sets an entry when the node runs out of levels.
	 */
	public static boolean[] nodeLocked = null;
	public static boolean node5Opened = false;
	/**
	 * Without this flag, node 3 cannot advance to level 6.
	 */
	public static boolean bossUnlocked = false;

	// Inventory / progression flags
	public static boolean node7Opened = false;
	public static int killExp = 0;
	/**
	 * Fifty-two entries: two zeros, then steps of 20, so index i (from 1) holds 20 * (i - 1), e.g.
	 * index 51 holds 1000.
	 */
	public static int[] inventory = {
		0, 0, 20, 40, 60, 80, 100, 120, 140, 160, 180, 200, 220,
		240, 260, 280, 300, 320, 340, 360, 380, 400, 420, 440, 460, 480,
		500, 520, 540, 560, 580, 600, 620, 640, 660, 680, 700, 720, 740,
		760, 780, 800, 820, 840, 860, 880, 900, 920, 940, 960, 980, 1000
	};
	public static int[] itemIds = new int[] { 110, 111, 112, 113, 114, 115 };
	public static String[] itemNames = new String[] {
		"", "", "", "", "", ""
	};
	public static int itemCount = 6;
	/**
	 * Only the last two items, ids 114 and 115, start owned.
	 */
	public static boolean[] itemOwned = new boolean[] { false, false, false, false, true, true };

	// Settings
	public static boolean doubleJumpOwned = false;
	public static boolean levelCleared = false;
	/**
	 * If set when the status screen is dismissed, it becomes the canvas scene and is cleared;
	 * otherwise levelCleared sends control back to panel.
	 */
	public static Scene pendingScreen;
	public static int playerLevel = 1;
	public static int playerExp = 0;
	public static int savedLevel = 0;
	public static int savedExp = 0;
	/**
	 * Static fields initialise in textual order, so this takes trackPath's value at class load;
	 * reassigning trackPath later does not change it.
	 */
	public static String currentTrackPath = trackPath;
	public static boolean vibrate = false;
	public static String deviceName = "nokia";
	public static int volumeMusic = 5;
	public static int volumeSfx = 5;
	public static int volumeVoice = 5;
	public static int language = 0;
	public static byte cheatPresses = 3;
	public static boolean cheatEnabled = false;
}
