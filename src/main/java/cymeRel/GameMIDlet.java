/*
 * Entry point and lifecycle of the MIDlet. The first startApp call sets the device name, language
 * and audio file suffixes from the platform id, registers the MIDlet in GameData and shows a
 * freshly set-up GameScreen; later calls only resume that screen. pauseApp pauses the screen.
 * destroyApp rolls back level values changed since the last saved copies, saves settings and
 * progress, clears the canvas loop flag and drops the shared references. The two static readers
 * split an InputStream into whitespace-separated tokens or lines, and count the characters they
 * read from the level script so LevelLoader can seek back to a position.
 */
package cymeRel;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 程序入口点、应用程序生命周期管理、
// 平台探测与运行时本地化以及全局数据初始化
public class GameMIDlet extends MIDlet {
    GameScreen screen;
    boolean started = false;
    Display display;

    public final void startApp() {
        // started guards the one-time setup. platformDetected appends suffixes to the audio paths,
        // so running it again would append them twice.
        if (started) {
            this.screen.resume();
            return;
        }
        platformDetected();
        this.started = true;
        GameData.midlet = this;
        this.display = Display.getDisplay(this);
        this.screen = new GameScreen();
        this.screen.setup();
        this.display.setCurrent(this.screen);
    }

    public final void pauseApp() {
        this.screen.pause();
    }

    public final void destroyApp(boolean unconditional) {
        // With a level panel open, the current node's level, the player level and experience are
        // reset to their saved copies first, so the saves below do not write values changed since
        // then.
        if (GameData.panel != null) {
            GameData.levelCurrent[GameData.currentNode] = GameData.levelPrevious[GameData.currentNode];
            GameData.playerLevel = GameData.savedLevel;
            GameData.playerExp = GameData.savedExp;
            GameData.panel.restoreFlags();
        }
        GameScreen.saveSettings();
        GameScreen.saveProgress();
        // Clearing looping ends the canvas loop. The static references are then nulled so the
        // garbage collector can reclaim them.
        GameData.canvas.looping = false;
        GameData.canvas = null;
        GameData.panel = null;
        GameData.particleBurst = null;
        GameData.tileProbe = null;
        GameData.midlet = null;
        System.gc();
    }

    public final void vibrate() {
        // The duration is in milliseconds, per Display.vibrate.
        this.display.vibrate(300);
    }

    public static String readToken(InputStream stream) {
        StringBuffer buffer = new StringBuffer("");
        try {
            char ch;
            do {
                ch = (char) stream.read();
                // Every character consumed from the script stream advances scriptPosition,
                // including the delimiter that ends the token. This keeps it equal to the number
                // of bytes read, which seekScript relies on.
                if (stream == LevelLoader.scriptReader) {
                    LevelLoader.scriptPosition++; // 跟踪文件位置
                }
            } while (ch <= 20 || ch == ' ');
            // '\uffff' 表示流已结束（read() 返回 -1）
            while (ch > 20 && ch != ' ' && ch != '\uffff') {
                buffer.append(ch);
                ch = (char) stream.read();
                if (stream == LevelLoader.scriptReader) {
                    LevelLoader.scriptPosition++;
                }
            }
        } catch (Exception e) {
            // A read failure ends the token early and returns whatever was collected, so callers
            // such as Integer.parseInt can receive an empty string.
            e.printStackTrace();
        }
        return buffer.toString();
    }
	//逐一读取流中的token（去掉空白，ASCII控制位等）字符串
    public static String readLine(InputStream stream) {
        StringBuffer buffer = new StringBuffer("");
        try {
            char ch;
            do {
                ch = (char) stream.read();
                if (stream == LevelLoader.scriptReader) {
                    LevelLoader.scriptPosition++; // 跟踪文件位置
                }
            } while (ch <= 20 || ch == ' ');
            while (ch > 20 && ch != '\uffff') {
                buffer.append(ch);
                ch = (char) stream.read();
                if (stream == LevelLoader.scriptReader) {
                    LevelLoader.scriptPosition++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer.toString();
    }// 类似readToken，但保留中间的空格，只在遇到控制字符（ASCII <= 20，如换行）时结束


    private static void platformDetected() {
        // A platformId value other than 0 to 2 leaves deviceName and language unchanged.
        switch (GameData.platformId) {
            case 0:
                GameData.deviceName = "nokia";
                GameData.language = 0;
                break;
            case 1:
                GameData.deviceName = "samsung";
                GameData.language = 0;
                break;
            case 2:
                GameData.deviceName = "samsung";
                GameData.language = 1;
                break;
        }
        String path = ".mid";
        // The samsung device name selects .mmf. Any other name, including one the switch left
        // unset, keeps .mid.
        if (GameData.deviceName.equals("nokia") || GameData.deviceName.equals("unknown")) {
            path = ".mid";
        } else if (GameData.deviceName.equals("samsung")) {
            path = ".mmf";
        }
        GameData.trackPath = GameData.trackPath + path;
        GameData.battlePath = GameData.battlePath + path;
        GameData.defaultTrackPath = GameData.defaultTrackPath + path;
    } // 校对音频路径
}
