/*
 * Runs the game on a full-screen canvas. setup loads fonts, images, the world map, saved settings
 * and progress, then starts a thread. Each pass of that thread's loop passes the held key to the
 * current Scene, updates it with a frame time capped at 50 ms, paints it, draws the HUD strip and
 * badge over it, and flushes. Key callbacks only store the key in keyCode, which the loop reads.
 * Music and effects use the media API Player on "nokia" or "unknown" devices and the Samsung
 * AudioClip on "samsung". Settings, progress and two save slots are records 3, 4, 1 and 2 of one
 * record store named after the MIDlet-Name property, with state shared through GameData.
 */
package cymeRel;

import com.samsung.util.AudioClip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * One instance drives the whole game; static methods reach it through GameData.canvas.
 */
public final class GameScreen extends GameCanvas implements Runnable {
  /**
   * Passing false keeps key events flowing to keyPressed and the other key callbacks, which feed
   * keyCode. The instance registers itself so static code such as nextMap can swap its scene.
   */
  public GameScreen() {
    super(false);
    GameData.canvas = this;
  }

  /**
   * While false, run skips key handling, updating and painting but still flushes on each pass;
   * pause and resume toggle it.
   */
  public boolean active;

  /**
   * Cleared to stop the thread; run checks it once per pass and again right after key handling.
   */
  public boolean looping = true;

  public int screenWidth;

  public int screenHeight;

  public Graphics graphics;

  public Scene scene;

  public Scene nextScene;

  /**
   * Times are milliseconds truncated to int; frameTime is the gap between the starts of two
   * passes.
   */
  public int currentTime = 0;

  public int lastTime = 0;

  public int frameTime = 0;

  private int frameCount = 0;

  private int elapsedTime = 0;

  /**
   * Latest key from the key callbacks, or 0 when none is held.
   */
  public int keyCode;

  public Thread gameThread;

  /**
   * Holds the HUD tiles, icons and badge that drawHud and drawBadge cut out by fixed source
   * rectangles.
   */
  public Image spriteSheet;

  /**
   * Top edge of the 10 px HUD strip, also copied to GameData.viewHeight as the height left for the
   * scene.
   */
  public int hudY = 0;

  /**
   * Must run once before anything else. It seeds the clock so the first frameTime is near zero,
   * and the thread starts only after the scene and all loaded data are in place.
   */
  public final void setup() {
    currentTime = (int) System.currentTimeMillis();
    lastTime = currentTime;
    // Full-screen mode is set before reading the size and taking the graphics, so both cover the
    // whole screen. The bottom 10 px are kept for the HUD strip.
    setFullScreenMode(true);
    graphics = getGraphics();
    screenWidth = getWidth();
    screenHeight = getHeight();
    hudY = screenHeight - 10;
    GameData.viewHeight = hudY;
    active = true;
    // loadResources already loads the world map, so the call two lines down returns at once.
    // loadProgress must come after the map is loaded, because the progress layout depends on each
    // node's cost count.
    loadResources();
    loadSettings();
    loadWorldMap();
    loadProgress();
    scene = new SplashScreen();
    gameThread = new Thread(this);
    gameThread.start();
  }

  /**
   * Called when the app is shown again; playMusic restarts the track from the beginning when music
   * is on.
   */
  public final void resume() {
    active = true;
    playMusic();
  }

  public final void pause() {
    active = false;
    stopMusic();
  }

  /**
   * Each pass handles a key, updates and paints the scene, then flushes. Any Throwable from a
   * scene is shown on screen instead of ending the thread.
   */
  public final void run() {
    while (looping) {
      currentTime = (int) System.currentTimeMillis();
      frameTime = currentTime - lastTime;
      // lastTime is read afresh, so time spent between the two clock reads is not counted in
      // either frame.
      lastTime = (int) System.currentTimeMillis();
      try {
        if (active) {
          scene.handleKey(keyCode);
          // An exit destroys the MIDlet inside handleKey; that frame goes no further.
          if (!looping) {
            break;
          }
          // Soft keys -6 and -7 are cleared after one handling so they act once per press. Other
          // keys repeat every frame until released. The test and the clear hold the canvas's lock,
          // as keyPressed does, so a key pressed in between is not cleared with them.
          synchronized (this) {
            if (keyCode == -6 || keyCode == -7) {
              keyCode = 0;
            }
          }
          // A long gap is clamped so a scene never advances more than 50 ms in one step; for
          // example, a 120 ms stall updates by 50 and the rest is dropped. Short frames also yield
          // for 1 ms.
          if (frameTime > 50) {
            scene.update(50);
          }
          else {
            scene.update(frameTime);
            try {
              Thread.sleep(1L);
            }
            catch (InterruptedException ex) {}
          }
          scene.paint(graphics);
          drawHud(graphics);
          drawBadge(graphics);
        }
      }
      catch (Throwable tx) {
        // The error screen draws the length of the error text, the text itself and free memory in
        // KB down the left edge, then holds it for five seconds before the next pass.
        tx.getMessage();
        graphics.setColor(0);
        graphics
            .drawString(String.valueOf(tx.toString().length()),
                        0,
                        85, 20);
        graphics.drawString(tx.toString(), 0, 100, 20);
        graphics
            .drawString(String
                        .valueOf(Runtime.getRuntime().freeMemory() /
                                 1024L), 0, 115, 20);
        try {
          Thread.sleep(5000L);
        }
        catch (InterruptedException ex) {}
      }
      frameCount++;
      elapsedTime += frameTime;
      // Both counters restart every 50 frames.
      if (frameCount == 50) {
        frameCount = 0;
        elapsedTime = 0;
      }
      // Runs even when inactive, so a paused screen keeps showing its last frame.
      flushGraphics();
    }
  }

  /**
   * Appends ".PNG" to the given path; a missing image gives null, which callers must allow for.
   * Collecting garbage first gives the decode as much free heap as possible.
   */
  public static Image loadImage(String name) {
    System.gc();
    try {
      return Image.createImage(name + ".PNG");
    }
    catch (IOException exc) {
      return null;
    }
  }

  /**
   * Effects play only through the Samsung AudioClip; there is no media API path for them.
   */
  public final static void playSound(int soundId) {

    // Effects are skipped when musicSetting is 420, the same value that enables playMusic.
    if (GameData.musicSetting == 420) {
      return;
    }


    String fileName = "";

    switch (soundId) {

      case 0:
        fileName = "/sound/swing.mmf";
        break;

      case 1:
        fileName = "/sound/punch.mmf";
        break;

      case 2:
        fileName = "/sound/landing.mmf";
        break;

      case 3:
        fileName = "/sound/die.mmf";
        break;

      case 4:
        fileName = "/sound/tiger.mmf";
        break;

      case 5:
        fileName = "/sound/horse.mmf";
        break;

      case 6:
        fileName = "/sound/cricket.mmf";
        break;

      case 7:
        fileName = "/sound/cow.mmf";
        break;

      case 8:
        fileName = "/sound/rain.mmf";
        break;

      case 9:
        fileName = "/sound/knife.mmf";
        break;

      case 10:
        fileName = "/sound/heal.mmf";
        break;

      case 11:
        fileName = "/sound/explosion.mmf";
        break;

    }


    // Looking the class up by name first means devices without the Samsung library throw
    // ClassNotFoundException here, which is caught, so no effect plays.
    try {
      Class.forName("com.samsung.util.AudioClip");
      if (com.samsung.util.AudioClip.isSupported()) {
        com.samsung.util.AudioClip clip = null;
        clip = new com.samsung.util.AudioClip(1, fileName);
        clip.play(1, 5);
      }
    }
    catch (Exception e) {
      return;
    }

  }

  /**
   * Stopping first leaves at most one track running. On the media API path the track is realized
   * and prefetched before starting, with a loop count of 255. Any failure leaves player null,
   * which stopMusic treats as nothing to stop.
   */
  public final void playMusic() {
    if (GameData.musicSetting != 420) {
      return;
    }
    stopMusic();
    // A deviceName other than the three checked values plays nothing.
    if (GameData.deviceName.equals("nokia") ||
        GameData.deviceName.equals("unknown")) {
      try {
        GameData.player =
            Manager.createPlayer(this.getClass()
                .getResourceAsStream(GameData.currentTrackPath),
                "audio/midi");
        GameData.player.realize();
        GameData.player.prefetch();
        GameData.player.setLoopCount(255);
        GameData.player.start();
      }
      catch (Exception ex) {
        GameData.player = null;
      }
    }
    else if (GameData.deviceName.equals("samsung")) {
      try {
        Class.forName("com.samsung.util.AudioClip");
        if (com.samsung.util.AudioClip.isSupported()) {
          try {
            String _path = new String(GameData.currentTrackPath);
            GameData.clip =
                new com.samsung.util.AudioClip(1,
                _path);
            GameData.clip.play(255, 5);
          }
          catch (Exception ex) {}
        }
      }
      catch (Exception e) {}
    }
  }

  /**
   * Walks the Player down its states one step per check. Started (400) is stopped, which leaves it
   * prefetched (300). Prefetched is deallocated back to realized (200), and realized or unrealized
   * (100) is closed. Each test rereads the state, so one call takes a playing track all the way to
   * closed. The reference is dropped even if a step throws.
   */
  public final static void stopMusic() {
    if (GameData.deviceName.equals("nokia") ||
        GameData.deviceName.equals("unknown")) {
      if (GameData.player == null) {
        return;
      }
      try {
        if (GameData.player.getState() == 400) {
          GameData.player.stop();
        }
        if (GameData.player.getState() == 300) {
          GameData.player.deallocate();
        }
        if ((GameData.player.getState() == 200) ||
            (GameData.player.getState() == 100)) {
          GameData.player.close();
        }
        GameData.player = null;
      }
      catch (Exception ex) {
        GameData.player = null;
      }
    }
    else if (GameData.deviceName.equals("samsung")) {
      try {
        Class.forName("com.samsung.util.AudioClip");
        if (com.samsung.util.AudioClip.isSupported()) {
          if (GameData.clip == null) {
            return;
          }
          try {
            GameData.clip.stop();
          }
          catch (Exception ex) {}
          GameData.clip = null;
        }
      }
      catch (Exception e) {}
    }
    System.gc();
  }

  /**
   * On the media API path, pausing stops the track and resuming starts it over, since the Player
   * is discarded. On the Samsung path the clip's own pause and resume keep its position, and a
   * missing clip is started anew.
   */
  public final void setMusicPaused(boolean pause) {

    if (GameData.deviceName.equals("nokia") ||
        GameData.deviceName.equals("unknown")) {
      if (GameData.player == null) {
        if (pause) {
          return;
        }
        else {
          playMusic();
        }
      }
      try {
        if (pause) {
          stopMusic();
        }
        else {
          playMusic();
        }
      }
      catch (Exception ex) {}
    }
    else if (GameData.deviceName.equals("samsung")) {
      try {
        Class.forName("com.samsung.util.AudioClip");
        if (com.samsung.util.AudioClip.isSupported()) {
          if (!pause) {
            if (GameData.clip == null) {
              playMusic();
            }
            else {
              GameData.clip.resume();
            }
          }
          else {
            GameData.clip.pause();
          }
        }
      }
      catch (Exception e) {}
    }
  }

  /**
   * The fonts and the two font images feed the bitmap text renderer; the sprite sheet is needed by
   * drawHud from the first frame.
   */
  private void loadResources() {
    GameData.smallFont =
        Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL,
                     javax.microedition.lcdui.Font.STYLE_PLAIN,
                     javax.microedition.lcdui.Font.SIZE_MEDIUM);
    Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL,
                 javax.microedition.lcdui.Font.STYLE_BOLD,
                 javax.microedition.lcdui.Font.SIZE_LARGE);
    GameData.fontImageNormal =
        loadImage(GameData.fontPath);
    GameData.fontImageHighlight =
        loadImage(GameData.dlgFontPath);
    GameData.textRendererShared =
        new BitmapText();
    GameData.dialogFont =
        Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL,
                     javax.microedition.lcdui.Font.STYLE_PLAIN,
                     javax.microedition.lcdui.Font.SIZE_SMALL);
    loadWorldMap();
    spriteSheet =
        loadImage(GameData.downwardPath);
  }

  /**
   * Synchronized with the soft-key clear in run, so a press cannot land between that test and its
   * reset.
   */
  protected final synchronized void keyPressed(int key) {
    keyCode = key;
  }

  /**
   * Any release clears the held key, whichever key it was.
   */
  protected final void keyReleased(int key) {
    keyCode = 0;
  }

  /**
   * A repeat event keeps the key held until its release.
   */
  protected final synchronized void keyRepeated(int key) {
    keyCode = key;
  }

  /**
   * Resets the clip first so a clip left by a scene cannot limit the fill, then asks the panel to
   * redraw its background over the white.
   */
  public final void clearScreen() {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    if (GameData.panel != null) {
      GameData.panel.needsBackgroundRedraw = true;
    }
  }

  /**
   * Reads the primary slot, record 1.
   */
  public final boolean loadGame() {
    return loadSave(false);
  }

  /**
   * With a panel whose hudDirty is set, the primary call reads record 1 and a backup call reads
   * record 2. Without hudDirty nothing is read and false comes back. Fields are read in a fixed
   * order, so whatever writes these records must keep exactly that order.
   */
  private final boolean loadSave(boolean backup) {
    int recordId = 0;
    if (GameData.panel != null) {
      if (!GameData.panel.hudDirty) {
        return false;
      }
      recordId = 1;
      if (backup) {
        recordId = 0;
      }
    }
    RecordStore store = null;
    try {
      byte[] bytes = null;
      store =
          RecordStore
          .openRecordStore(GameData.midlet
                           .getAppProperty("MIDlet-Name"),
                           true);
      bytes = store.getRecord(recordId != 0 ? 1 : 2);
      ByteArrayInputStream bais =
          new ByteArrayInputStream(bytes);
      DataInputStream dis = new DataInputStream(bais);
      GameData.panel.heroSprite.position =
          new FixedPoint(dis.readLong());
      GameData.panel.heroSprite.verticalPosition =
          new FixedPoint(dis.readLong());
      GameData.panel.heroSprite.cooldown =
          dis.readInt();
      GameData.panel.maxMana =
          dis.readInt();
      GameData.playerExp =
          dis.readInt();
      GameData.playerLevel =
          dis.readInt();
      GameData.panel.heroLives =
          dis.readByte();
      GameData.panel.heroCoins =
          dis.readByte();
      GameData.panel.maxMana =
          dis.readInt();
      // The old visible layer indices are kept so the layer set can be swapped if the save points
      // elsewhere.
      int _layer0 = GameData.panel.visibleLayerIdx[0];
      int _layer1 = GameData.panel.visibleLayerIdx[1];
      GameData.panel.visibleLayerIdx[0] =
          dis.readInt();
      GameData.panel.visibleLayerIdx[1] =
          dis.readInt();
      GameData.panel.scrollX =
          dis.readInt();
      // The scroll target is set to the saved position so the view does not scroll over from the
      // old one.
      GameData.panel.scrollTarget =
          GameData.panel.scrollX;
      // The script position is applied only after the store is closed, through seekScript below.
      int _scriptPos = dis.readInt();
      GameData.panel.timeElapsedMs =
          dis.readInt();
      for (int i = 0; i < GameData.itemOwned.length; i++) {
        GameData.itemOwned[i] =
            dis.readBoolean();
      }
      GameData.doubleJumpOwned =
          dis.readBoolean();
      dis.close();
      bais.close();
      store.closeRecordStore();
      LevelLoader.seekScript(_scriptPos);
      Actor sprite;
      // Each pass takes the first actor after lastSprite, so destroy and removeSelf must unlink it
      // or this loop never ends. Types 20, 22 and 23 are destroyed, and all others remove
      // themselves.
      while ((sprite = GameData.panel.lastSprite.next) != null) {
        if (((sprite.type == 23) ||
             (sprite.type == 22)) ||
            (sprite.type == 20)) {
          sprite.destroy();
        }
        else {
          sprite.removeSelf();
        }
      }
      // Skips collectibles lying two screen widths or more behind the hero. For example, with the
      // hero at 1000 and a 176 px screen, entries at 648 or less are passed over.
      int i = 0;
      while (i < GameData.panel.collectibleX.length &&
             GameData.panel.collectibleX[i] <=
             GameData.panel.heroSprite.position.intPart -
             2 * screenWidth) {
        i++;
      }
      GameData.panel.collectibleIndex = i;
      // Tiles are restored only when the primary record was read.
      if (recordId != 0) {
        if (GameData.panel != null) {
          GameData.panel.restoreTiles();
        }
      }
      // When the first visible index differs from before, both old layer pairs are removed. Each
      // newly visible pair not already loaded is then appended, front before back, with
      // layerLoaded kept in step. A change to the second index alone does nothing here.
      if (_layer0 != GameData.panel.visibleLayerIdx[0]) {
        GameData.panel.layers.remove(GameData.
                                     panel.backLayers[_layer0]);
        GameData.panel.layers.remove(GameData.
                                     panel.frontLayers[_layer0]);
        GameData.panel.layerLoaded[_layer0] =
            false;
        GameData.panel.layers.remove(GameData.
                                     panel.backLayers[_layer1]);
        GameData.panel.layers.remove(GameData.
                                     panel.frontLayers[_layer1]);
        GameData.panel.layerLoaded[_layer1] =
            false;
        if (!GameData.panel.layerLoaded[GameData.panel.
            visibleLayerIdx[0]]) {
          GameData.panel.layers.append(GameData.
                                       panel.frontLayers[
                                       GameData.
                                       panel.
                                       visibleLayerIdx
                                       [0]]);
          GameData.panel.layers.append(GameData.
                                       panel.backLayers[
                                       GameData.
                                       panel.
                                       visibleLayerIdx
                                       [0]]);
          GameData.panel.layerLoaded[
              GameData.panel.visibleLayerIdx[0]] =
              true;
        }
        if (!GameData.panel.layerLoaded[GameData.panel.
            visibleLayerIdx[1]]) {
          GameData.panel.layers.append(GameData.
                                       panel.frontLayers[
                                       GameData.
                                       panel.
                                       visibleLayerIdx
                                       [1]]);
          GameData.panel.layers.append(GameData.
                                       panel.backLayers[
                                       GameData.
                                       panel.
                                       visibleLayerIdx
                                       [1]]);
          GameData.panel.layerLoaded[
              GameData.panel.visibleLayerIdx[1]] =
              true;
        }
      }
      // The hero restarts unflipped and idle, whatever it was doing when saved.
      GameData.panel.heroSprite.phase =
          0;
      GameData.panel.heroSprite.state =
          0;
      GameData.panel.heroSprite.setFlipped(false);
      GameData.panel.heroSprite.idle();
    }
    catch (Exception e) {
      closeStore(store);
      return false;
    }
    return true;
  }

  /**
   * Parses worldmap.txt once; a second call returns at once because mapTiles is already set. The
   * file starts with the node count. For each node it then gives the index, tile count, x, y,
   * levelMin, bonusA, bonusB, bonusA stage costs and the tile bytes.
   */
  private void loadWorldMap() {
    if (GameData.mapTiles != null) {
      return;
    }
    InputStream stream = null;
    try {
      stream =
          this.getClass()
          .getResourceAsStream("/worldmap.txt");
      int nodeId;
      GameData.mapCount =
          Integer.
          parseInt(GameMIDlet.readToken(stream));
      GameData.mapTiles =
          new byte[GameData.mapCount][];
      GameData.nodeX =
          new int[GameData.mapCount];
      GameData.nodeY =
          new int[GameData.mapCount];
      GameData.mapUnlocked =
          new boolean[GameData.mapCount];
      GameData.levelMin =
          new int[GameData.mapCount];
      GameData.bonusA =
          new int[GameData.mapCount];
      GameData.bonusB =
          new int[GameData.mapCount];
      GameData.levelCurrent =
          new int[GameData.mapCount];
      GameData.levelPrevious =
          new int[GameData.mapCount];
      GameData.stageCosts =
          new int[GameData.mapCount][];
      GameData.nodeLocked =
          new boolean[GameData.mapCount];
      // Runs after the arrays exist but before bonusA is filled. Its cost loop therefore sees
      // zero features and changes nothing here.
      resetProgress();
      for (int i = 0, j, k, x, y;
           i < GameData.mapCount; i++) {
        j = Integer.
            parseInt(GameMIDlet.readToken(stream));
        k = Integer.
            parseInt(GameMIDlet.readToken(stream));
        x = Integer.
            parseInt(GameMIDlet.readToken(stream));
        y = Integer.
            parseInt(GameMIDlet.readToken(stream));
        // Coordinates are scaled by 240/176, so 88 becomes 120. nodeX, nodeY and mapTiles use the
        // index read from the file, while the other arrays use the order of entries.
        GameData.nodeX[j] =
            x * 240 / 176;
        GameData.nodeY[j] =
            y * 240 / 176;
        GameData.levelMin[i] =
            Integer.
            parseInt(GameMIDlet.readToken(stream));
        GameData.bonusA[i] =
            Integer.
            parseInt(GameMIDlet.readToken(stream));
        GameData.bonusB[i] =
            Integer.
            parseInt(GameMIDlet.readToken(stream));
        GameData.stageCosts[i] =
            new int[GameData.bonusA[i]];
        for (int n = 0; n <
             GameData.bonusA[i];
             n++) {
          GameData.stageCosts[i][n] =
              Integer.
              parseInt(GameMIDlet.
                       readToken(stream));
        }
        GameData.mapTiles[j] =
            new byte[k];
        for (int l = 0; l < k; l++) {
          nodeId =
              Byte.
              parseByte(GameMIDlet.
                        readToken(stream));
          GameData.mapTiles[j][l] =
              (byte) nodeId;
        }
      }
    }
    catch (Exception e) {}
    try {
      stream.close();
    }
    catch (Exception e) {}
  }

  /**
   * Saves, then moves the current node on to its next stage. A stage from 1 to levelMin loads that
   * stage. Past that, the stage is rolled back, the next node is chosen and saved, and nextKind
   * tells the title scene which way to go.
   */
  public final void nextMap() {
    saveProgress();
    GameData.levelPrevious[GameData.
        currentNode] =
        GameData.levelCurrent[GameData.currentNode];
    GameData.levelCurrent[GameData.currentNode]++;
    // For example, with levelMin 3, stage 3 becomes 4, which fails this test, so the else branch
    // restores 3.
    if (1 <= GameData.levelCurrent[GameData.
        currentNode] &&
        GameData.levelCurrent[GameData.currentNode] <=
        GameData.levelMin[GameData.
        currentNode]) {
      // Stage names pad the stage number to two digits; for example, node 2 at stage 3 gives
      // "map2_03", and stage 12 gives "map2_12".
      GameData.mapName =
          "map" +
          GameData.currentNode +
          "_" +
          (GameData.levelCurrent[GameData.
           currentNode] >
           9 ? (GameData.levelCurrent[GameData.
                currentNode] + "") :
           ("0" +
            GameData.levelCurrent[GameData.
            currentNode]));
      // nextKind 2 leads into the stage named just above.
      GameScene gs = new GameScene(GameScene.SCENE_TITLE);
      gs.nextKind = 2;
      GameData.canvas.scene = gs;
    }
    else {
      GameData.levelCurrent[GameData.currentNode] =
          GameData.levelPrevious[GameData.
          currentNode];
      // The chosen node is kept in pendingNode and written out by the second save.
      GameData.pendingNode =
          chooseNextStage();
      saveProgress();
      GameScene gs = new GameScene(GameScene.SCENE_TITLE);
      gs.nextKind = 1;
      GameData.canvas.scene = gs;
    }
  }

  /**
   * Writes the five settings ints to record 3.
   */
  public final static void saveSettings() {
    RecordStore store = null;
    try {
      store =
          RecordStore
          .openRecordStore(GameData.midlet
                           .getAppProperty("MIDlet-Name"),
                           true);
      ByteArrayOutputStream baos =
          new ByteArrayOutputStream();
      DataOutputStream dos =
          new DataOutputStream(baos);
      dos.writeInt(GameData.vibrationSetting);
      dos.writeInt(GameData.controlMode);
      dos.writeInt(GameData.starKeyItem);
      dos.writeInt(GameData.zeroKeyItem);
      dos.writeInt(GameData.hashKeyItem);
      byte[] bytes = baos.toByteArray();
      // _new is true when record 3 can be read, and then the record is overwritten. Otherwise
      // one-byte filler records are added until the next record ID is 3, so the settings land on
      // that ID. Any error is ignored and the settings stay unsaved.
      boolean _new = true;
      try {
        byte[] recordCheck = null;
        recordCheck =
            store.getRecord(3);
      }
      catch (Exception ex) {
        _new = false;
      }
      if (_new) {
        store
            .setRecord(3, bytes,
                       0,
                       bytes.length);
      }
      else {
        for (int i = 0;; i++) {
          if (store.getNextRecordID() ==
              3) {
            break;
          }
          store
              .addRecord(new byte[]
                         {0},
                         0,
                         1);
        }
        store
            .addRecord(bytes, 0, bytes.length);
      }
      dos.close();
      baos.close();
      store.closeRecordStore();
    }
    catch (Exception ex) {}
  }

  /**
   * Reads the five settings in the order saveSettings writes them; with no record 3 the current
   * values stay.
   */
  private final static void loadSettings() {
    RecordStore store = null;
    try {
      store =
          RecordStore
          .openRecordStore(GameData.midlet
                           .getAppProperty("MIDlet-Name"),
                           true);
      byte[] bytes = store.getRecord(3);
      ByteArrayInputStream bais =
          new ByteArrayInputStream(bytes);
      DataInputStream dis = new DataInputStream(bais);
      GameData.vibrationSetting =
          dis.readInt();
      GameData.controlMode =
          dis.readInt();
      GameData.starKeyItem =
          dis.readInt();
      GameData.zeroKeyItem =
          dis.readInt();
      GameData.hashKeyItem =
          dis.readInt();
      dis.close();
      bais.close();
      store.closeRecordStore();
    }
    catch (Exception ex) {
      closeStore(store);
    }
  }

  /**
   * Closes a store that an error left open. A store that never opened, or is already closed, is
   * left as it is.
   */
  public final static void closeStore(RecordStore store) {
    try {
      store.closeRecordStore();
    }
    catch (Exception notOpen) {}
  }

  /**
   * Stores map progress, flags, items and player stats in record 4, using the same
   * overwrite-or-pad scheme as saveSettings.
   */
  public final static void saveProgress() {
    RecordStore store = null;
    try {
      store =
          RecordStore
          .openRecordStore(GameData.midlet
                           .getAppProperty("MIDlet-Name"),
                           true);
      ByteArrayOutputStream baos =
          new ByteArrayOutputStream();
      DataOutputStream dos =
          new DataOutputStream(baos);
      // Layout per map: unlocked, locked, current stage, then bonusA[i] cost ints. After that come
      // three flags, the current node, the item flags, the double-jump flag, exp and level. loadProgress
      // must match this, and the layout depends on worldmap.txt, so changing that file's counts
      // shifts every saved field.
      for (int i = 0; i < GameData.mapCount; i++) {
        dos.writeBoolean(GameData.mapUnlocked[i]);
        dos.writeBoolean(GameData.
                         nodeLocked[i]);
        dos.writeInt(GameData.levelCurrent[i]);
        for (int n = 0; n <
             GameData.bonusA[i];
             n++) {
          dos.writeInt(GameData.stageCosts[i][
                       n]);
        }
      }
      dos.writeBoolean(GameData.node5Opened);
      dos.writeBoolean(GameData.bossUnlocked);
      dos.writeBoolean(GameData.node7Opened);
      dos.writeInt(GameData.currentNode);
      for (int i = 0; i < GameData.itemOwned.length; i++) {
        dos.writeBoolean(GameData.itemOwned[i]);
      }
      dos.writeBoolean(GameData.doubleJumpOwned);
      dos.writeInt(GameData.playerExp);
      dos.writeInt(GameData.playerLevel);
      byte[] bytes = baos.toByteArray();
      boolean _new = true;
      try {
        byte[] recordCheck = null;
        recordCheck =
            store.getRecord(4);
      }
      catch (Exception ex) {
        _new = false;
      }
      if (_new) {
        store
            .setRecord(4, bytes,
                       0,
                       bytes.length);
      }
      else {
        for (int i = 0;; i++) {
          if (store.getNextRecordID() ==
              4) {
            break;
          }
          store
              .addRecord(new byte[]
                         {0},
                         0,
                         1);
        }
        store
            .addRecord(bytes, 0, bytes.length);
      }
      dos.close();
      baos.close();
      store.closeRecordStore();
    }
    catch (Exception ex) {}
  }

  /**
   * Reads record 4 in the layout saveProgress writes, so the arrays and bonusA counts from
   * loadWorldMap must exist first. A missing or short record keeps the fields already read and
   * leaves the rest as they were.
   */
  public final static void loadProgress() {
    RecordStore store = null;
    try {
      store =
          RecordStore
          .openRecordStore(GameData.midlet
                           .getAppProperty("MIDlet-Name"),
                           true);
      byte[] bytes = store.getRecord(4);
      ByteArrayInputStream bais =
          new ByteArrayInputStream(bytes);
      DataInputStream dis = new DataInputStream(bais);
      for (int i = 0; i < GameData.mapCount; i++) {
        GameData.mapUnlocked[i] =
            dis.readBoolean();
        GameData.nodeLocked[i] =
            dis.readBoolean();
        GameData.levelCurrent[i] =
            dis.readInt();
        for (int n = 0; n <
             GameData.bonusA[i];
             n++) {
          GameData.stageCosts[i][n] =
              dis.readInt();
        }
      }
      GameData.node5Opened =
          dis.readBoolean();
      GameData.bossUnlocked =
          dis.readBoolean();
      GameData.node7Opened =
          dis.readBoolean();
      GameData.currentNode =
          dis.readInt();
      for (int i = 0; i < GameData.itemOwned.length; i++) {
        GameData.itemOwned[i] =
            dis.readBoolean();
      }
      GameData.doubleJumpOwned =
          dis.readBoolean();
      GameData.playerExp =
          dis.readInt();
      GameData.playerLevel =
          dis.readInt();
      dis.close();
      bais.close();
      store.closeRecordStore();
    }
    catch (Exception ex) {
      closeStore(store);
    }
  }

  /**
   * Needs the map arrays allocated. Only node 0 is unlocked; the last two item flags start owned
   * and the rest do not. Stage costs of 9999 or more drop by 9999, so 10004 becomes 5.
   */
  public final static void resetProgress() {
    for (int i = 0; i < GameData.mapCount; i++) {
      GameData.mapUnlocked[i] =
          false;
      GameData.nodeLocked[i] =
          false;
      GameData.levelCurrent[i] = 0;
    }
    GameData.currentNode = 0;
    GameData.mapUnlocked[0] =
        true;
    GameData.pendingNode = -1;
    for (int i = 0;
         i < GameData.itemOwned.length -
         2; i++) {
      GameData.itemOwned[i] = false;
    }
    for (int i = GameData.itemOwned.length -
         2;
         i <
         GameData.itemOwned.length; i++) {
      GameData.itemOwned[i] = true;
    }
    GameData.doubleJumpOwned = false;
    GameData.playerExp = 0;
    GameData.playerLevel = 1;
    for (int i = 0; i < GameData.mapCount; i++) {
      for (int n = 0; n <
           GameData.bonusA[i]; n++) {
        if (GameData.
            stageCosts[i][n] >=
            9999) {
          GameData.stageCosts[i][n] -=
              9999;
        }
      }
    }
    GameData.node5Opened = false;
    GameData.bossUnlocked = false;
    GameData.node7Opened = false;
  }

  /**
   * Picks the node to travel to after the current one ends, and unlocks it. Nodes 0 to 2 lead to
   * the next node; from any other node the result stays -1 unless a check below applies.
   */
  private final static int chooseNextStage() {
    int nextNode = -1;
    switch (GameData.currentNode) {
      case 0:
        nextNode = 1;
        GameData.mapUnlocked[1] = true;
        break;
      case 1:
        nextNode = 2;
        GameData.mapUnlocked[2] = true;
        break;
      case 2:
        nextNode = 3;
        GameData.mapUnlocked[3] = true;
        break;
    }
    // Later checks override earlier ones: node7Opened wins, then the level check for node 6, then
    // node 4. node5Opened only unlocks node 5 and never selects it. This needs mapCount of at least
    // 8 and at least one cost for nodes 4 and 6.
    if (GameData.node5Opened) {
      GameData.mapUnlocked[5] = true;
    }
    if (GameData.mapUnlocked[3]) {
      if (GameData.playerLevel >=
          GameData.stageCosts[4][0]) {
        nextNode = 4;
        GameData.mapUnlocked[4] = true;
      }
    }
    if (GameData.playerLevel >=
        GameData.stageCosts[6][0]) {
      nextNode = 6;
      GameData.mapUnlocked[6] = true;
    }
    if (GameData.node7Opened) {
      nextNode = 7;
      GameData.mapUnlocked[7] = true;
    }
    return nextNode;
  }

  /**
   * Tiles the 20 by 10 strip piece across the HUD row. It then draws up to three icons, chosen by
   * the values the three setters below store. The left icon is anchored top-left, the right one
   * top-right at the screen edge, and the centre one top-centre. Values without a case draw
   * nothing in that spot.
   */
  private final void drawHud(Graphics g) {
    g.setClip(0, 0, screenWidth, screenHeight);
    // The loop runs while a tile's start is within the width; a 176 px screen draws tiles at 0 to
    // 160, nine in all, with the last one clipped.
    for (int i = 0; i * 20 <= screenWidth; i++) {
      g.drawRegion(spriteSheet, 120, 0, 20,
                   10, 0, i * 20,
                   hudY, 20);
    }
    switch (GameData.volumeMusic) {
      case 0:
      {
        g.drawRegion(spriteSheet, 0, 10,
                     40, 10, 0, 0,
                     hudY, 20);
        break;
      }
      case 1:
      {
        g.drawRegion(spriteSheet, 0, 0, 60,
                     10, 0, 0,
                     hudY, 20);
        break;
      }
      case 8:
      {
        g.drawRegion(spriteSheet, 260, 0,
                     40, 10, 0, 0,
                     hudY, 20);
        break;
      }
    }
    switch (GameData.volumeSfx) {
      case 2:
      {
        g.drawRegion(spriteSheet, 80, 10,
                     40, 10, 0, screenWidth,
                     hudY,
                     (24) );
        break;
      }
      case 3:
      {
        g.drawRegion(spriteSheet, 40, 10,
                     40, 10, 0, screenWidth,
                     hudY,
                     (24) );
        break;
      }
      case 4:
      {
        g.drawRegion(spriteSheet, 60, 0,
                     60, 10, 0, screenWidth,
                     hudY,
                     (24) );
        break;
      }
    }
    switch (GameData.volumeVoice) {
      case 6:
      {
        g.drawRegion(spriteSheet, 120, 10,
                     20, 10, 0,
                     screenWidth / 2, hudY,
                     (17) );
        break;
      }
      case 7:
      {
        g.drawRegion(spriteSheet, 140, 0,
                     60, 10, 0,
                     screenWidth / 2, hudY,
                     (17) );
        break;
      }
    }
  }

  /**
   * Only stores the type; drawHud shows it on the next frame.
   */
  public final static void setLeftIcon(int type) {
    GameData.volumeMusic = type;
  }

  public final static void setRightIcon(int type) {
    GameData.volumeSfx = type;
  }

  public final static void setCenterIcon(int type) {
    GameData.volumeVoice = type;
  }

  /**
   * Drawn only while a panel exists and controlMode is 450.
   */
  private final void drawBadge(Graphics g) {

    if (GameData.panel != null) {
      if (GameData.controlMode != 450) {
        return;
      }
      // Narrow screens anchor the 20 px badge top-right, 10 px below viewTop.
      if (screenWidth <= 128) {
        g.drawRegion(spriteSheet, 200, 0, 20,
                     20, 0,
                     screenWidth - 10,
                     GameData.viewTop + 10,
                     (24) );
      }
      else {
        // Otherwise the badge's bottom edge sits halfway between 20 and viewTop, but never above
        // 20. viewTop 60 gives 40, while viewTop 10 gives 15, which is raised to 20.
        int ny = GameData.viewTop;
        ny -= (ny - 20) / 2;
        if (ny - 20 < 0) {
          ny = 20;
        }
        g.drawRegion(spriteSheet, 200, 0, 20,
                     20, 0,
                     screenWidth - 10, ny,
                     (40) );
      }
    }
  }

}
