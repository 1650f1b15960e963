package cymeRel;

import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game loop: GameScreen.run hands it the held key, steps it by the frame time
 * and paints it, once a frame.
 */
public interface Scene {
    void handleKey(int keyCode);

    void update(int deltaMs);

    void paint(Graphics g);
}
