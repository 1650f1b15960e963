/*
 * The start-up splash scene. A transition overlay plays first; then the intro image is shown
 * centred. After more than 2000 of accumulated delta, or a key press, the full-screen menu image
 * replaces it and a hint line blinks. A key press on the menu image frees the splash resources and
 * hands the canvas to a music on/off dialog. GameData.overlay is shared, and while it is active,
 * paint and update defer to it.
 */
package cymeRel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cymeRel.effects.ScreenTransition;

public final class SplashScreen implements Scene {
    public Image introImage;
    public Image menuImage;
    public Image currentImage;
    public int textY = 0;
    public String text = GameData.hintText;

    /**
     * textColor alternates between 16777215 and 15728895 − 16777215 = −1048320. The hint is drawn
     * only in the first state, so it blinks on and off.
     */
    int textColor = 16777215;
    public long timer = 0;
    private long blinkTimer = 0; // 跟踪闪烁间隔
    public int lastKeyState = -1;

    public SplashScreen() {
        try {
            this.introImage = GameScreen.loadImage(GameData.emptyPath);
            this.menuImage = GameScreen.loadImage(GameData.splashPath);
            this.currentImage = this.introImage;
            GameScreen.setLeftIcon(1);
            GameScreen.setRightIcon(5);
        } catch (Exception ignored) {
        }

        this.textY = GameData.canvas.screenHeight / 2 + 12;
        GameData.overlay = new ScreenTransition(this.currentImage, 1);
        GameData.overlay.start();
    }

    public final void paint(Graphics g) {
        if (GameData.overlay.active) {
            GameData.overlay.paint(g);
        } else {
            if (this.currentImage != this.menuImage) {
                // The intro image is centred (anchor 3, HCENTER|VCENTER), and the menu image is
                // drawn from the top-left corner (anchor 20).
                g.drawImage(this.currentImage, GameData.canvas.screenWidth / 2, GameData.canvas.screenHeight / 2, 3);
            } else {
                g.drawImage(this.currentImage, 0, 0, 20);
            }

            if (this.currentImage == this.menuImage) {
                g.setColor(this.textColor);
                if (this.textColor == 16777215) {
                    g.drawString(this.text, GameData.canvas.screenWidth / 2, this.textY, 17);
                }
            }
        }
    }

    public final void update(int delta) {
        if (GameData.overlay.active) {
            GameData.overlay.update(delta);
        } else {
            // The screen is cleared once, on the first update after the overlay ends, while timer
            // is still 0.
            if (this.timer == 0) {
                GameData.canvas.clearScreen();
            }

            this.timer += delta;
            this.blinkTimer += delta; // 累积闪烁计时器

            if (this.timer > 2000 && this.currentImage != this.menuImage) {
                this.currentImage = this.menuImage;
            }

            // 每100ms切换一次文字颜色
            if (this.currentImage == this.menuImage && this.blinkTimer >= 100) {
                this.textColor = 15728895 - this.textColor;
                this.blinkTimer = 0; // 重置闪烁计时器
            }

        }
    }

    public final void handleKey(int keyCode) {
        // This acts only on a press edge: the previous state must be 0 and the new one nonzero.
        // lastKeyState starts at -1, so the first call only records the state.
        if (this.lastKeyState == 0 && keyCode != 0) {
            if (this.currentImage == this.menuImage) {
                this.releaseResources();
                Dialog dialog = new Dialog();
                dialog.show(42, GameData.musicPromptText, new String[]{GameData.musicOnLabel, GameData.musicOffLabel});
                GameData.canvas.scene = dialog;
            } else {
                this.currentImage = this.menuImage;
                // 4001 is past the 2000 switch point and nonzero, so update neither switches the
                // image again nor clears the screen.
                this.timer = 4001;
            }
        }

        this.lastKeyState = keyCode;
    }

    /**
     * menuImage is kept. The intro image, the current image and the shared overlay are dropped
     * before the dialog takes over.
     */
    private void releaseResources() {
        this.currentImage = null;
        this.introImage = null;
        GameData.overlay = null;
        System.gc();
    }
}
