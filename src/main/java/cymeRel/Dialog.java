/*
 * Shows a framed text box above the HUD that pages through a message and can offer a two-way
 * choice. setText hands the message to wrapText, which moves one line at a time into the shared
 * text renderer and shortens text, and renderText draws those lines into the off-screen panel
 * image. paint tiles a frame from buttonImage around that panel and, when visible, adds a bar with
 * the two labels. handleKey pages on confirm, toggles or picks a choice, or starts a flash; update
 * runs the flash and then calls activate, which acts on kind. Closing goes through dismiss and
 * hands the canvas to another scene.
 */
package cymeRel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cymeRel.menu.MenuScreen;

public final class Dialog implements Scene {
    /**
     * Holds the part of the message not yet moved into the text renderer; wrapText cuts from its
     * front and leaves it empty once all of it is handed over, and dismiss sets it to null, which
     * handleKey treats as finished.
     */
    public String text = "";
    public Image buttonImage = null;
    public Image panel = null;
    public boolean visible = false;
    /**
     * Index 0 or 1 into labels, flipped with 1 - selected; paint reads it for highlighting and
     * activate reads it to pick the action.
     */
    public int selected = 0;
    /**
     * paint reads entries 0 and 1, so any array passed to show needs at least two.
     */
    public String[] labels = {"OK", "Cancel"};
    /**
     * Chooses what activate does once a flash ends; only 42 has an action, and any other value
     * just ends the flash.
     */
    public int kind = 0;
    public boolean flashing = false;
    public int flashColor = 0xff0000;
    /**
     * Counts colour toggles made every 50 ms while flashing; when it passes 5 the choice is
     * carried out.
     */
    public int flashCount = 0;
    public int flashTimer = 0;
    public boolean wide = false;
    /**
     * Width of the panel image and the wrap limit used by wrapText; being static, it is set for
     * all dialogs by the last constructor run.
     */
    public static int innerWidth = 156;
    private static final int ICON_W = 27;
    private static final int ICON_H = 20;
    /**
     * Source x of the animated icon frame in buttonImage; update steps it 100, 140, 180 and back.
     */
    public int iconOffset = 100;
    public int animTimer = 0;
    public int y = 0;
    /**
     * Distance from y to the choice bar: 95 with the two-row panel, 155 with the five-row wide
     * one.
     */
    public int rowOffset = 76;
    public int width = 0;
    public int x = 0;
    /**
     * Previous key, so handleKey acts only on a change from 0 to a non-zero code and a held key
     * fires once; starting at -1, the first call never acts.
     */
    public int lastKey = -1;

    public Dialog() {
        // paint cuts the icon and every frame piece from this one image: strips at source y 0, 20,
        // 40 and 60, with a 20 px right cap taken from x 200.
        buttonImage = GameScreen.loadImage(GameData.dialogPath);
        GameData.textRendererShared.fontImage = GameData.fontImageHighlight;
        rowOffset = 95;
        y = GameData.canvas.hudY - rowOffset;
        width = GameData.canvas.screenWidth - 20;
        // Frame width is the screen less 20, cut to 200 once that reaches 220: screen 176 gives
        // 156, screen 240 gives 200.
        if (width >= 220) {
            width = 200;
        }
        // Panel width is the frame plus its 20 px cap, less 25: 156 gives 151, 200 gives 195.
        innerWidth = width + 20 - 25;
        panel = Image.createImage(innerWidth, 40);
        // Centres the frame plus its right cap: screen 176 with width 156 gives (176 - 176) / 2 =
        // 0.
        x = (GameData.canvas.screenWidth - (width + 20)) / 2;
    }

    /**
     * Swaps in a fresh panel image of 40 px (two text rows) or 100 px (five rows) and moves the
     * choice bar below it. The new image holds none of the old text, so setText has to follow for
     * text to appear, and y is recomputed from hudY, dropping any lift from show.
     */
    public final void setWide(boolean wide) {
        this.wide = wide;
        if (this.wide) {
            panel = Image.createImage(innerWidth, 100);
            rowOffset = 155;
            y = GameData.canvas.hudY - rowOffset;
        } else {
            panel = Image.createImage(innerWidth, 40);
            rowOffset = 95;
            y = GameData.canvas.hudY - rowOffset;
        }
        System.gc();
    }

    /**
     * Opens the choice: resets selection and any flash, renders the text, and lifts y by one
     * small-font line plus 6 px to make room for the bar. The lift is applied on every call; only
     * the constructor and setWide set y afresh.
     */
    public final void show(int kind, String text, String[] labels) {
        visible = true;
        flashing = false;
        flashCount = 0;
        this.kind = kind;
        selected = 0;
        setText(text);
        this.labels = labels;
        y -= GameData.smallFont.getHeight() + 6;
    }

    public final void setText(String newText) {
        text = newText;
        wrapText();
        renderText();
    }

    /**
     * Draws the icon at iconOffset, a top edge, one middle tile per 20 px of panel height (two, or
     * five when wide) and a 15 px bottom edge, each piece with a 20 px right cap at x + width. It
     * then draws the panel image and, when visible, the choice bar.
     */
    public final void paint(Graphics g) {
        if (GameData.panel != null) {
            GameData.panel.paint(g);
        }
        // Opens the clip to the whole screen so the frame is not cut by whatever clip the
        // background paint left.
        g.setClip(0, 0, GameData.canvas.screenWidth, GameData.canvas.screenHeight);
        int panelTopY = 0;
        int i;
        if (wide) {
            g.drawRegion(buttonImage, iconOffset, 0, ICON_W, ICON_H, 0, GameData.canvas.screenWidth - 12, y, Graphics.TOP | Graphics.RIGHT);
            g.drawRegion(buttonImage, 0, ICON_H, width, 20, 0, x, y + ICON_H, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(buttonImage, 200, ICON_H, 20, 20, 0, x + width, y + 20, Graphics.TOP | Graphics.LEFT);
            // The loop counter survives the loop and places the bottom edge just below the last
            // middle tile: with a 40 px panel, i ends at 2 and the edge sits at y + 80.
            for (i = 0; i < panel.getHeight() / 20; i++) {
                g.drawRegion(buttonImage, 0, 40, width, 20, 0, x, i * 20 + y + 40, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(buttonImage, 200, 40, 20, 20, 0, x + width, i * 20 + y + 40, Graphics.TOP | Graphics.LEFT);
            }
            g.drawRegion(buttonImage, 0, 60, width, 15, 0, x, i * 20 + y + 40, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(buttonImage, 200, 60, 20, 15, 0, x + width, i * 20 + y + 40, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(buttonImage, iconOffset, 0, ICON_W, ICON_H, 0, GameData.canvas.screenWidth - 12, y, Graphics.TOP | Graphics.RIGHT);
            g.drawRegion(buttonImage, 0, ICON_H, width, 20, 0, x, y + ICON_H, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(buttonImage, 200, ICON_H, 20, 20, 0, x + width, y + 20, Graphics.TOP | Graphics.LEFT);
            for (i = 0; i < panel.getHeight() / 20; i++) {
                g.drawRegion(buttonImage, 0, 40, width, 20, 0, x, y + i * 20 + 40, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(buttonImage, 200, 40, 20, 20, 0, x + width, y + i * 20 + 40, Graphics.TOP | Graphics.LEFT);
            }
            g.drawRegion(buttonImage, 0, 60, width, 15, 0, x, y + i * 20 + 40, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(buttonImage, 200, 60, 20, 15, 0, x + width, y + i * 20 + 40, Graphics.TOP | Graphics.LEFT);
        }
        if (wide) {
            // The panel sits 12 px in from the frame's left and 40 px below y, over the middle
            // tiles.
            g.drawImage(panel, x + 12, y + 40, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(panel, x + 12, y + 40, Graphics.TOP | Graphics.LEFT);
        }
        if (visible) {
            g.setColor(0xFFFFFF);
            g.fillRect(6, y + rowOffset, GameData.canvas.screenWidth - 12, GameData.smallFont.getHeight() + 3);
            g.setColor(0x000000);
            g.drawRect(6, y + rowOffset, GameData.canvas.screenWidth - 12, GameData.smallFont.getHeight() + 3);
            // The selected label is drawn in flashColor, which alternates red and black while
            // flashing, and the other label in black; choice 1 is left-aligned, choice 2
            // right-aligned.
            g.setColor(flashColor);
            if (selected == 0) {
                g.drawString("1. " + labels[0], 12, y + rowOffset + 5, Graphics.TOP | Graphics.LEFT);
                g.setColor(0);
                g.drawString("2. " + labels[1], GameData.canvas.screenWidth - 12, y + rowOffset + 5, Graphics.TOP | Graphics.RIGHT);
            } else {
                g.drawString("2. " + labels[1], GameData.canvas.screenWidth - 12, y + rowOffset + 5, Graphics.TOP | Graphics.RIGHT);
                g.setColor(0);
                g.drawString("1. " + labels[0], 12, y + rowOffset + 5, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Clears the panel, draws the line already in the renderer at row 0, then wraps and draws
     * more. A non-wide panel gets at most one more line at 20 px down; a wide one keeps going
     * until the text runs out or its last row is drawn, and the rest waits for the next page.
     */
    private void renderText() {
        Graphics g = panel.getGraphics();
        g.setColor(0x7A9C43);
        // Fills the whole panel first, so the previous page is wiped before new lines go on.
        g.fillRect(0, 0, panel.getWidth(), panel.getHeight());
        if ((GameData.panel != null) && GameData.panel.paused) {
            GameData.textRendererShared.fontImage = GameData.fontImageHighlight;
        }
        // Row 0 shows the line the last wrapText call left in the renderer, so wrapText has to run
        // before this method, as it does in setText and handleKey.
        GameData.textRendererShared.draw(g, 0, 0);
        int lineNum = 0;
        // in wide mode keep drawing wrapped lines until the text is used up or the panel is full
        do {
            lineNum++;
            if (text != "") {
                wrapText();
                GameData.textRendererShared.draw(g, 0, lineNum * ICON_H);
            }
        } while (wide && text != "" && (lineNum + 1) * ICON_H < panel.getHeight());
    }

    /**
     * Forwards time to the background, cycles the icon every 250 ms, and while flashing toggles
     * the choice colour every 50 ms; on the sixth toggle it calls activate and then stopFlash.
     */
    public final void update(int elapsed) {
        if (GameData.panel != null) {
            GameData.panel.update(elapsed);
        }
        animTimer += elapsed;
        if (animTimer > 250) {
            animTimer = 0;
            iconOffset += 40;
            // 180 + 40 = 220 passes 180 and wraps to 100, so the icon has three frames.
            if (iconOffset > 180) {
                iconOffset = 100;
            }
        }
        if (flashing) {
            flashTimer += elapsed;
            if (flashTimer > 50) {
                flashCount++;
                if (flashCount % 2 == 0) {
                    flashColor = 0;
                } else {
                    flashColor = 0xff0000;
                }
                if (flashCount > 5) {
                    activate();
                    stopFlash();
                }
                flashTimer = 0;
            }
        }
    }

    // Moves the next line (9 px per char, broken at the last space) into the text renderer
    private void wrapText() {
        int width = 0;
        int pos = 0;
        int lastSpace = 0;
        final int textLen = text.length();
        char c;
        // Counts characters at 9 px each until the width reaches innerWidth or the text ends,
        // noting the last space. With innerWidth 151 it stops after 17 characters (153 px); a
        // space at index 10 makes the line the first 10 characters, and text resumes at index 11,
        // dropping the space. text has to hold at least one character, since charAt(0) is read
        // before any length check.
        do {
            c = text.charAt(pos);
            if (c == ' ') {
                lastSpace = pos;
            }
            width += 9;
            pos++;
        } while ((width < innerWidth) && (pos < textLen));
        // The whole remainder fits: it goes to the renderer and text becomes empty, which ends
        // paging.
        if (pos >= textLen) {
            GameData.textRendererShared.setText(text);
            text = "";
        } else if (lastSpace == 0) {
            // a run with no space to break at is cut where the line is full
            GameData.textRendererShared.setText(text.substring(0, pos));
            text = text.substring(pos);
        } else {
            GameData.textRendererShared.setText(text.substring(0, lastSpace));
            text = text.substring(lastSpace + 1);
        }
    }

    /**
     * Acts only on a fresh press (see lastKey). 49 and 50 pick choice 1 or 2 outright, matching
     * the numbers paint prints; 52, 54, -3 and -4 flip the choice; -6, 53 and -5 confirm; -7 acts
     * only over a paused background.
     */
    public final void handleKey(int key) {
        if ((lastKey == 0) && (key != 0)) {
            if (key == -7) {
                if ((GameData.panel != null) && GameData.panel.paused) {
                    // Closes the dialog and resumes the scene queued in nextScene, clearing the
                    // pending key and setting the background effect's wait counter to 1.
                    dismiss();
                    GameData.canvas.keyCode = 0;
                    GameData.canvas.scene = GameData.canvas.nextScene;
                    GameData.canvas.nextScene = null;
                    GameData.panel.overlayEffect.waitCounter = 1;
                }
            } else if ((key == -6) || (key == 53) || (key == -5)) {
                if (visible) {
                    // With a choice showing, confirm only starts the flash; the action runs later
                    // from update.
                    flashing = true;
                } else {
                    if ((text == null) || (text == "")) {
                        // Message exhausted, so the dialog closes and the canvas moves on. After a
                        // cleared level it loads the next map, or opens the title scene when
                        // GameData.vibrate is set. Otherwise it resumes the queued scene if there
                        // is a background panel, or opens the world or title scene by the same
                        // flag.
                        dismiss();
                        GameData.canvas.clearScreen();
                        if (GameData.levelCleared) {
                            if (!GameData.vibrate) {
                                GameData.canvas.nextMap();
                            } else {
                                final GameScene scene = new GameScene(GameScene.SCENE_TITLE);
                                scene.nextKind = 0;
                                GameData.canvas.scene = scene;
                            }
                        } else {
                            if (GameData.panel != null) {
                                GameData.canvas.scene = GameData.canvas.nextScene;
                                GameData.canvas.nextScene = null;
                            } else {
                                if (!GameData.vibrate) {
                                    GameData.canvas.scene = new GameScene(GameScene.SCENE_WORLD);
                                } else {
                                    final GameScene scene = new GameScene(GameScene.SCENE_TITLE);
                                    scene.nextKind = 0;
                                    GameData.canvas.scene = scene;
                                }
                            }
                        }
                    } else {
                        // More text left: the next line goes to the renderer, and renderText draws
                        // a fresh page starting from it.
                        wrapText();
                        renderText();
                    }
                }
            } else if ((key == 52) || (key == 54) || (key == -3) || (key == -4)) {
                selected = 1 - selected;
            } else if (key == 49) {
                selected = 0;
                // Picking by number also starts the flash, so activate follows without a separate
                // confirm.
                flashing = true;
            } else if (key == 50) {
                selected = 1;
                flashing = true;
            }
        }
        // Stored on every call, ignored keys and 0 included, so releasing a key re-arms the next
        // press.
        lastKey = key;
    }

    private void stopFlash() {
        flashing = false;
        flashCount = 0;
        flashColor = 0xff0000;
    }

    /**
     * Only kind 42 acts. Choice 0 sets music setting 420, selects the track path and plays; choice
     * 1 sets 421 and pauses the music. Either way the dialog closes and a MenuScreen(0) replaces
     * it.
     */
    private void activate() {
        switch (kind) {
            case 42: {
                if (selected == 0) {
                    GameData.musicSetting = 420;
                    GameData.currentTrackPath = GameData.trackPath;
                    GameData.canvas.playMusic();
                } else {
                    GameData.musicSetting = 421;
                    GameData.canvas.setMusicPaused(true);
                }
                dismiss();
                GameData.canvas.scene = new MenuScreen(0);
                break;
            }
            default: {
                break;
            }
        }
    }

    private void dismiss() {
        // A null text is read by handleKey as nothing left to page; the background panel is also
        // flagged to redraw itself.
        text = null;
        if (GameData.panel != null) {
            GameData.panel.needsBackgroundRedraw = true;
        }
        System.gc();
    }
}
