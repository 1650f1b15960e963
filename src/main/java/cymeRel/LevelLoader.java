/*
 * Loads and runs a scripted cutscene for a section of a map. openScript opens the map's script
 * into the shared scriptReader. The constructor then reads the units to spawn and a linked list of
 * events, pauses the panel and freezes the hero. Each update first waits for the hero to land,
 * then fires the first event and advances it until ScriptEvent.isDone reports completion, moving
 * along the list. After the last event, finishScript restores the icons, unpauses the panel and
 * reactivates held units. The static fields are shared by every loader and by the token readers in
 * GameMIDlet.
 */
package cymeRel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class LevelLoader {
    /**
     * These hold the pixel origin of the section, at 20 pixels per grid cell; script positions are
     * offsets from it.
     */
    int originX;
    private int originY;
    /**
     * This is the head of the event list. currentEvent is the list tail while loading and the
     * running event afterwards.
     */
    public ScriptEvent firstEvent;
    public ScriptEvent currentEvent;
    private Vector units;
    /**
     * This stays true until the hero is grounded and the first event has fired.
     */
    private boolean scriptActive;
    /**
     * Once nonzero, it grows by one per update. Dialog events only open their dialog while it is
     * zero.
     */
    public int waitCounter = 0;
    /**
     * Set by a key-press event (type 17). digitPending stays true until that event finishes, and
     * digitCode holds the digit's character code.
     */
    public static boolean digitPending = false;
    public static int digitCode;
    /**
     * This counts the characters consumed from scriptReader since it was opened, so seekScript can
     * return to a position.
     */
    public static int scriptPosition;
    public static String mapName;
    public static InputStream scriptReader;

    /**
     * openScript must have been called first, because loading reads the shared stream from its
     * current position.
     */
    public LevelLoader(int col, int row) {
        this.scriptActive = true;
        this.originX = col * 20;
        this.originY = row * 20;
        this.loadScript();
        // A hero in phase 3 is stopped by zeroing its owner's velocity instead of calling idle().
        if (GameData.panel.heroSprite.phase == 3) {
            GameData.panel.heroSprite.owner.velocity.set(0, 0);
        } else {
            GameData.panel.heroSprite.idle();
        }
        GameData.panel.heroSprite.active = false;
        // loadScript leaves currentEvent at the list tail, so it is reset to the head before the
        // script runs.
        this.currentEvent = this.firstEvent;
        GameData.panel.paused = true;
    }

    /**
     * Unknown names give type 0. TieuPhu picks 51 or 52 from the panel's random generator, so each
     * spawn may differ.
     */
    private static byte unitTypeOf(String name) {
        if (name.compareTo("LinhCuop") == 0) return 1;
        else if (name.compareTo("LinhCuopGiao") == 0) return 24;
        else if (name.compareTo("SuPhu") == 0) return 50;
        else if (name.compareTo("TieuPhu") == 0)
            return (byte) (51 + Math.abs(GameData.panel.random.nextInt()) % 2);
        else if (name.compareTo("PhongLai") == 0) return 53;
        else if (name.compareTo("KNN") == 0) return 54;
        else if (name.compareTo("OngLao") == 0) return 51;
        else if (name.compareTo("BaLao") == 0) return 52;
        else if (name.compareTo("TrinhHam") == 0) return 55;
        else if (name.compareTo("Vua") == 0) return 56;
        else return 0;
    }

    /**
     * Unknown action names map to 0, the same as ChoDoi, so they become timed waits that read an
     * integer argument.
     */
    private static byte actionTypeOf(String name) {
        if (name.compareTo("DiChuyen") == 0) return 3;
        else if (name.compareTo("NoiChuyen") == 0) return 7;
        else if (name.compareTo("NhanPhim") == 0) return 17;
        else if (name.compareTo("ChoDoi") == 0) return 0;
        else if (name.compareTo("NhayLen") == 0) return 4;
        else if (name.compareTo("NhayXuong") == 0) return 8;
        else if (name.compareTo("Chet") == 0) return 9;
        else if (name.compareTo("TanCong") == 0) return 10;
        else if (name.compareTo("T_NhayLen") == 0) return 11;
        else if (name.compareTo("RuonToi") == 0) return 12;
        else if (name.compareTo("Truot") == 0) return 13;
        else if (name.compareTo("ChienDau") == 0) return 14;
        else if (name.compareTo("Camera") == 0) return 15;
        else if (name.compareTo("NgungTanCong") == 0) return 16;
        else if (name.compareTo("TroiMua") == 0) return 50;
        else if (name.compareTo("TroiNang") == 0) return 51;
        else if (name.compareTo("BuoiSang") == 0) return 52;
        else if (name.compareTo("BuoiChieu") == 0) return 53;
        else if (name.compareTo("BuoiToi") == 0) return 54;
        else return 0;
    }

    public static void openScript(String scriptName) {
        try {
            LevelLoader.scriptPosition = 0;
            LevelLoader.mapName = scriptName;
            // getResourceAsStream returns null for a missing resource, which leaves scriptReader
            // null and scriptPosition 0.
            LevelLoader.scriptReader = GameData.midlet.getClass().getResourceAsStream("/map/" + scriptName + "_script.txt");
        } catch (Exception ignored) {
            LevelLoader.scriptReader = null;
        }
    }

    public static void closeScript() {
        try {
            if (LevelLoader.scriptReader != null) {
                LevelLoader.scriptReader.close();
                LevelLoader.scriptPosition = 0;
                LevelLoader.scriptReader = null;
            }
        } catch (Exception localException) {
            System.out.println("close common reader error");
        }
    }

    public static void seekScript(int offset) {
        if (LevelLoader.scriptReader != null) {
            // A closed script (null reader) is left untouched. Otherwise the mapName remembered by
            // openScript is reopened.
            closeScript();
            openScript(LevelLoader.mapName);
            try {
                LevelLoader.scriptReader.skip(offset);
            } catch (IOException ignored) {
			}
            LevelLoader.scriptPosition = offset;
        }
    }
	//通过重新打开脚本并跳过字节来定位

    private void loadScript() {
        // Any parse or lookup failure stops loading silently and keeps the units and events built
        // so far.
        try {
            String token = GameMIDlet.readToken(LevelLoader.scriptReader);
            // The format is whitespace-separated. It starts with a unit count, then a name, x and
            // y for each unit. Next comes an event count, then a unit index, an action name and an
            // optional argument for each event.
            int unitCount = Integer.parseInt(token);
            this.units = new Vector();
            for (int i = 0; i < unitCount; i++) {
                token = GameMIDlet.readToken(LevelLoader.scriptReader);
                byte type = unitTypeOf(token);
                token = GameMIDlet.readToken(LevelLoader.scriptReader);
                // x is scaled by 20/16 and y by 20. For example, x 32 lands 40 pixels right of
                // originX, and y 2 lands 40 pixels above originY, because y is subtracted.
                int x = Integer.parseInt(token) * 20 / 16;
                token = GameMIDlet.readToken(LevelLoader.scriptReader);
                int y = Integer.parseInt(token) * 20;
                Actor sprite = new Actor(type);
                GameData.panel.addSprite(sprite);
                // The offsets are added to the position the Actor starts with, and Math.abs drops
                // the sign of x.
                sprite.position.set(sprite.position.intPart + this.originX + Math.abs(x), 0);
                sprite.verticalPosition.set(sprite.verticalPosition.intPart + this.originY - y, 0);
                // Type 1 units start inactive and idle until finishScript reactivates them. An
                // animation already set to 4 is left as it is.
                if (type == 1) {
                    sprite.active = false;
                    sprite.idle();
                    if (sprite.animation != 4)
                        sprite.animation = 1;
                }
                if (type == 53) {
                    sprite.team = 3;
                    sprite.cooldown = 25;
                }
                this.units.addElement(sprite);
            }
            token = GameMIDlet.readToken(LevelLoader.scriptReader);
            int eventCount = Integer.parseInt(token);
            for (int j = 0; j < eventCount; j++) {
                token = GameMIDlet.readToken(LevelLoader.scriptReader);
                byte unitIndex = Byte.parseByte(token);
                String actionToken = GameMIDlet.readToken(LevelLoader.scriptReader);
                byte actionType = actionTypeOf(actionToken);
                Object value = null;
                // A dialog takes the rest of the line, spaces included. The types listed here, and
                // every type of 50 and above, take no argument; every other type reads one
                // integer.
                if (actionType == 7)
                    value = GameMIDlet.readLine(LevelLoader.scriptReader);
                else if (actionType != 8 && actionType != 4
                        && actionType != 9 && actionType != 10
                        && actionType != 16 && actionType != 14
                        && actionType != 15 && actionType < 50) {
                    token = GameMIDlet.readToken(LevelLoader.scriptReader);
                    value = (Integer) Integer.parseInt(token);
                }
                ScriptEvent event;
                // -1 targets the hero. -2 and -3 target the first sprite of type 53 or 55 found by
                // walking from lastSprite through next. Any other value indexes the units read
                // above.
                if (unitIndex == -1)
                    event = new ScriptEvent(this, GameData.panel.heroSprite, actionType, value);
                else if (unitIndex == -2) {
                    Actor monster;
                    for (monster = GameData.panel.lastSprite; monster != null; monster = monster.next) {
                        if (monster.type == 53)
                            break;
                    }
                    event = new ScriptEvent(this, monster, actionType, value);
                } else if (unitIndex == -3) {
                    Actor boss;
                    for (boss = GameData.panel.lastSprite; boss != null; boss = boss.next) {
                        if (boss.type == 55)
                            break;
                    }
                    event = new ScriptEvent(this, boss, actionType, value);
                } else
                    event = new ScriptEvent(this, (Actor) this.units.elementAt(unitIndex), actionType, value);
                // Events are appended in file order, so the list runs in script order.
                if (this.firstEvent == null) {
                    this.firstEvent = event;
                    this.currentEvent = event;
                } else {
                    this.currentEvent.next = event;
                    this.currentEvent = event;
                }
            }
        } catch (Exception ignored) {
        }
    }

    public final void update(int delta) {
        if (this.scriptActive) {
            // Nothing happens until the hero is grounded. Then the hero is stopped and the first
            // event fires, or the script finishes at once if it has no events.
            if (GameData.panel.heroSprite.grounded) {
					if (GameData.panel.heroSprite.phase == 3) {
						GameData.panel.heroSprite.owner.velocity.set(0, 0);
					} else {
						GameData.panel.heroSprite.startMoving();
						GameData.panel.heroSprite.idle();
					}
					this.scriptActive = false;
					if (this.currentEvent == null)
						finishScript();
					else
						this.currentEvent.fire();
				}
        } else {
            if (this.waitCounter > 0)
                this.waitCounter++;
            // The running event receives the elapsed delta, and isDone decides whether to move on.
            // The next event fires in the same update in which its predecessor finishes.
            this.currentEvent.advance(delta);
            if (this.currentEvent.isDone()) {
                this.currentEvent = this.currentEvent.next;
                if (this.currentEvent == null) {
                    finishScript();
                } else
                    this.currentEvent.fire();
            }
        }
    }
	//等主角落地后开始执行脚本，逐个推进事件直到全部完成

    private void finishScript() {
        GameScreen.setLeftIcon(0);
        GameScreen.setRightIcon(4);
        GameData.panel.overlayEffect = null;
        GameData.panel.paused = false;
        for (int i = 0; i < this.units.size(); i++) {
            Actor unit = (Actor) this.units.elementAt(i);
            // Only type 1 units with a nonzero cooldown are reactivated; the others stay inactive.
            if (unit.type == 1 && unit.cooldown != 0)
                unit.active = true;
        }
        GameData.panel.needsBackgroundRedraw = true;
    }
}
