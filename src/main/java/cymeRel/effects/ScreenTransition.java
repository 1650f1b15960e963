/*
 * Plays a short image reveal or slide, or a white flash over the play area, then holds for
 * duration before reporting finished. start sets active; while active, update advances the
 * animation for kind and clears active when it completes. After that, update adds time to elapsed
 * until duration, then sets finished and drops the image, and paint draws while active or still
 * holding. speed is static, so all instances share it and each init resets it.
 */
package cymeRel.effects;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cymeRel.GameData;
import cymeRel.Scene;

public final class ScreenTransition implements Scene {
    public boolean active;
    public boolean finished;
    public byte kind;
    public int x;
    public int y;
    public int posX;
    public int posY;
    /**
     * Pixels per step; init resets it per kind, and kind 2 adds acceleration each step, which
     * changes it for every instance.
     */
    public static byte speed = 3;
    public static byte acceleration = 1;
    public Image image;
    public int imageWidth;
    public int imageHeight;
    public int centerX;
    public int centerY;
    /**
     * Hold time in ms after the animation ends; paint keeps drawing until elapsed reaches it.
     */
    public int duration;
    public long elapsed;
    public int color;
    public int frame;

    /**
     * Without an image the sizes stay 0; kind 3 is the only kind whose paint draws nothing from
     * image.
     */
    public ScreenTransition(int transitionKind) {
        active = false;
        finished = false;
        kind = 0;
        x = 0;
        y = 0;
        posX = 0;
        posY = 0;
        duration = 500;
        elapsed = 0;
        frame = 0;
        kind = (byte) transitionKind;
        init();
    }

    /**
     * Centres the image on screen and re-runs init for the current kind.
     */
    private void setImage(Image img) {
        image = img;
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        centerX = (GameData.canvas.screenWidth - imageWidth) / 2;
        centerY = (GameData.canvas.screenHeight - imageHeight) / 2;
        init();
    }

    public ScreenTransition(Image img, int transitionKind) {
        active = false;
        finished = false;
        kind = 0;
        x = 0;
        y = 0;
        posX = 0;
        posY = 0;
        duration = 500;
        elapsed = 0;
        frame = 0;
        // setImage runs init while kind is still 0; kind is then set and init runs again for the
        // real kind.
        setImage(img);
        kind = (byte) transitionKind;
        init();
    }

    /**
     * Kind 0 grows the shown region from 0×0 at the image's top-left, and kind 1 shows a
     * full-width band one row high at the middle row. Kind 2 starts the two halves at the screen
     * edges, centred vertically in the play area.
     */
    private void init() {
        switch (kind) {
            case 0:
                posY = 0;
                posX = 0;
                y = 0;
                x = 0;
                speed = 3;
                return;
            case 1:
                posX = 0;
                x = imageWidth;
                posY = imageHeight / 2;
                y = 1;
                speed = 3;
                return;
            case 2:
                posX = 0;
                posY = (GameData.viewTop + (GameData.mapHeight / 2)) - (imageHeight / 2);
                speed = 2;
                return;
            default:
                return;
        }
    }

    public final void paint(Graphics graphics) {
        if (active || elapsed < duration) {
            switch (kind) {
                case 0:
                    graphics.drawRegion(image, posX, posY, x, y, 0, centerX, centerY, 20);
                    return;
                case 1:
                    // Drawn at posY + centerY, so each revealed row lands where it sits once
                    // complete.
                    graphics.drawRegion(image, posX, posY, x, y, 0, centerX, posY + centerY, 20);
                    return;
                case 2:
                    graphics.drawRegion(image, 0, 0, imageWidth / 2, imageHeight, 0, posX, posY, 20);
                    // The right half mirrors posX from the right edge; at posX = screenWidth / 2 -
                    // imageWidth / 2 the two halves meet at the centre.
                    graphics.drawRegion(image, imageWidth / 2, 0, imageWidth / 2, imageHeight, 0, (GameData.canvas.screenWidth - posX) - (imageWidth / 2), posY, 20);
                    return;
                case 3:
                    // flash the play area on every other frame
                    if (frame % 2 == 0) {
                        graphics.setColor(color);
                        graphics.fillRect(0, GameData.viewTop, GameData.canvas.screenWidth, GameData.mapHeight);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    public final void update(int delta) {
        if (active) {
            switch (kind) {
                case 0:
                    x += speed;
                    y += speed;
                    // Clamped to the full image before active is cleared.
                    if (x >= imageWidth || y >= imageHeight) {
                        x = imageWidth;
                        y = imageHeight;
                        active = false;
                        return;
                    }
                    return;
                case 1:
                    posY -= speed;
                    // The top moves up by speed and the height grows by twice that, so the band
                    // opens equally both ways: imageHeight 40 starts at posY 20, y 1, and one step
                    // at speed 3 gives 17 and 7.
                    y += speed * 2;
                    if (posY <= 0 || y >= imageHeight) {
                        posY = 0;
                        y = imageHeight;
                        active = false;
                        return;
                    }
                    return;
                case 2:
                    posX += speed;
                    // Kind 2 speeds up: starting at 2 with acceleration 1, posX goes 2, 5, 9.
                    speed = (byte) (speed + acceleration);
                    if (posX >= (GameData.canvas.screenWidth / 2) - (imageWidth / 2)) {
                        posX = (GameData.canvas.screenWidth / 2) - (imageWidth / 2);
                        active = false;
                        return;
                    }
                    return;
                case 3:
                    frame++;
                    color = 16777215;
                    if (frame > 10) {
                        active = false;
                        frame = 0;
                        // Setting elapsed to duration skips the hold, so the next update marks the
                        // transition finished.
                        elapsed = duration;
                        return;
                    }
                    return;
                default:
                    return;
            }
        } else {
            // This branch also runs before start, so a transition that was never started still
            // finishes once duration passes.
            elapsed += delta;
            if (elapsed >= duration) {
                finished = true;
                releaseImage();
            }
        }
    }

    public final void handleKey(int keyCode) {
    }

    /**
     * Resets only the flags and elapsed; positions stay as they are, since init is not re-run.
     */
    public final void start() {
        active = true;
        finished = false;
        elapsed = 0;
    }

    private void releaseImage() {
        image = null;
        System.gc();
    }
}
