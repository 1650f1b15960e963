/*
 * A list-style menu scene with four layouts selected by the type passed to the constructor: main
 * menu (0), in-game menu (1), settings (2) and item selection (3). The constructor fills the
 * labels and position, sets the soft-key icons, loads the sprite sheet and asks the panel to
 * redraw its background. While installed as GameData.canvas.scene, paint draws a white box of
 * sprite-built rows with text, plus extras for each type, and handleKey moves the selection,
 * activates rows or returns. Opening a child menu sets the child's parent to this menu and swaps
 * canvas.scene; going back restores the parent. Game settings, key bindings and scene changes all
 * go through static GameData fields.
 */
package cymeRel.menu;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import cymeRel.GameData;
import cymeRel.GameScene;
import cymeRel.GameScene2;
import cymeRel.GameScreen;
import cymeRel.Scene;

public final class MenuScreen implements Scene {
    private Image background;
    private Image spriteSheet;
    /**
     * Fixed at construction; it picks the labels and origin in setupItems, the icons in enterMenu,
     * the extras in paint and what activateItem does.
     */
    public int menuType;
    public String[] items;
    public int itemCount = 0;
    /**
     * One option list per row, or null where a row has no options; subItemCount follows the entry
     * for the selected row.
     */
    public String[][] subItems;
    public int subItemCount = 0;
    public int selectedIndex = 0;
    /**
     * Not reset when the selected row changes; the settings paint overwrites it from the stored
     * settings, and the main menu reads it only for row 2.
     */
    public int selectedSubIndex = 0;
    /**
     * Top-left of the menu box; setupItems overwrites these defaults, and a parent opening the
     * settings menu overrides them again after construction.
     */
    private int originX = 50;
    private int originY = 30;
    /**
     * Scene to return to on back; cleared once control has been handed back to it.
     */
    public Scene parent;
    /**
     * Loop counters for paint, kept as fields rather than locals.
     */
    int rowIndex;
    int colIndex;
    /**
     * Horizontal offset into the sprite sheet: 0 for a normal row, 30 for the selected row.
     */
    int highlightOffset = 0;
    int cellWidth = 10;
    int rowHeight = 22;
    /**
     * Starts at -1, so handleKey ignores presses until it has seen a 0 (no key); after that each
     * press acts once, on the change from 0.
     */
    public int lastKey = -1;

    /**
     * setupItems must run before enterMenu, which reads subItems and selectedIndex to choose the
     * centre icon.
     */
    public MenuScreen(int type) {
        menuType = type;
        setupItems();
        enterMenu();
        this.spriteSheet = GameScreen.loadImage(GameData.menuPath);

        if (GameData.panel != null) {
            GameData.panel.needsBackgroundRedraw = true;
        }
    }

    /**
     * Fills items, subItems and the origin for the menu type, then resets the selection to row 0
     * and sets subItemCount from that row.
     */
    private void setupItems() {
        switch (menuType) {
            case 0: // Main menu
                GameData.currentTrackPath = GameData.trackPath;
                items = new String[]{
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        ""
                };
                // In the main menu only row 2 has options (four of them); its current choice is
                // drawn beside the label and read when the row is activated.
                subItems = new String[items.length][];
                subItems[0] = null;
                subItems[1] = null;
                subItems[2] = new String[]{"",
                        "",
                        "",
                        ""};
                subItems[3] = null;
                subItems[4] = null;
                subItems[5] = null;
                subItems[6] = null;
                background = GameScreen.loadImage(GameData.splashPath);
                // Origin comes from the row count: with 7 items the box starts 140 pixels from the
                // right edge (the box width) and 161 pixels above viewHeight.
                originX = GameData.canvas.screenWidth - items.length * 20;
                originY = GameData.viewHeight - items.length * 23;
                break;

            case 1: // In-game menu
                // Centres the 140-pixel-wide box; for example, a 240-pixel-wide screen gives
                // originX 50.
                originX = (GameData.canvas.screenWidth - 140) / 2;
                originY = GameData.viewTop + 10;
                if (GameData.platformId == 2) {
                    originY += 20;
                }
                GameData.currentTrackPath = GameData.battlePath;
                items = new String[]{
                        "",
                        "",
                        "",
                        "",
                        ""
                };
                // No options in this menu, so subItemCount stays 0 and the left/right keys do
                // nothing.
                subItems = null;
                break;

            case 2: // Settings menu
                items = new String[]{
                        "",
                        "",
                        ""
                };
                subItems = new String[items.length][];
                subItems[0] = new String[]{
                        "",
                        ""
                };
                // All three rows share one two-entry array, so a change to that array would show
                // in every row.
                subItems[1] = subItems[0];
                subItems[2] = subItems[0];
                originX = (GameData.canvas.screenWidth - 140) / 2 + 3;
                originY = GameData.viewTop + 13;
                break;

            case 3: // Item selection menu
                originX = (GameData.canvas.screenWidth - 140) / 2 + 3;
                originY = GameData.viewTop + 13;
                // Item ids carry an offset of 110, so an id of 112 takes its label from
                // itemNames[2].
                items = new String[GameData.itemCount];
                for (int i = 0; i < items.length; i++) {
                    items[i] = GameData.itemNames[GameData.itemIds[i] - 110];
                }
                subItems = null;
                break;
        }

        // Done after the switch, so each type starts with row 0 selected and a matching
        // subItemCount.
        itemCount = items.length;
        selectedIndex = 0;
        if (subItems != null && subItems[selectedIndex] != null) {
            subItemCount = subItems[selectedIndex].length;
        } else {
            subItemCount = 0;
        }
    }

    /**
     * Sets the three soft-key icons for this menu type; goBack calls it again on a parent menu to
     * restore that menu's icons.
     */
    private void enterMenu() {
        switch (menuType) {
            case 0: // Main menu
            case 1: // In-game menu
                GameScreen.setLeftIcon(1);
                break;
            case 2: // Settings menu
                GameScreen.setLeftIcon(5);
                break;
            case 3: // Item selection menu
                GameScreen.setLeftIcon(5);
                GameScreen.setCenterIcon(7);
                break;
        }

        // Recomputed here because goBack calls this method on a menu whose selection may have
        // moved since setupItems.
        if (subItems != null && subItems[selectedIndex] != null) {
            subItemCount = subItems[selectedIndex].length;
        } else {
            subItemCount = 0;
        }

        // The item menu keeps the centre icon 7 set above when its row has no options, because the
        // else branch skips type 3.
        if (subItemCount > 0) {
            GameScreen.setCenterIcon(6);
        } else if (menuType != 3) {
            GameScreen.setCenterIcon(5);
        }

        if (menuType != 0) {
            GameScreen.setRightIcon(3);
        } else {
            GameScreen.setRightIcon(5);
        }
    }

    public final void paint(Graphics g) {
        // The in-game menu draws the game panel first so the box appears over the game view.
        if (menuType == 1 && GameData.panel != null) {
            GameData.panel.paint(g);
        }

        // Resets the clip to the full screen, since the panel paint may have left a narrower one.
        g.setClip(0, 0, GameData.canvas.screenWidth, GameData.canvas.screenHeight);
        if (background != null) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        g.setColor(0xFFFFFF);
        // Box height uses integer arithmetic: 5 items give 5*18*20/16 = 112, plus 2, so 114
        // pixels, enough to cover the 22-pixel row spacing.
        g.fillRect(originX, originY - 2, 140, itemCount * 18 * 20 / 16 + 2);
        g.setColor(0);
        g.drawRect(originX, originY - 2, 138, itemCount * 18 * 20 / 16 + 1);

        rowIndex = 0;
        while (rowIndex < itemCount) {
            highlightOffset = 0;
            // The shared text renderer is switched per row, so the selected row's label uses the
            // highlight font.
            GameData.textRendererShared.fontImage = GameData.fontImageNormal;

            if (rowIndex == selectedIndex) {
                highlightOffset = 30;
                GameData.textRendererShared.fontImage = GameData.fontImageHighlight;
            }

            // Each row is a left cap slice, twelve middle slices taken one pixel inside the cap,
            // and the cap mirrored on the right, which makes 14 cells of 10 pixels, the same 140
            // as the box. Anchor 20 is TOP | LEFT.
            g.drawRegion(spriteSheet, highlightOffset, 0, cellWidth, 20, Sprite.TRANS_NONE,
                    originX, originY + rowIndex * rowHeight, 20);

            colIndex = 1;
            while (colIndex <= 12) {
                g.drawRegion(spriteSheet, highlightOffset + cellWidth - 1, 0, cellWidth, 20, Sprite.TRANS_NONE,
                        originX + colIndex * cellWidth, originY + rowIndex * rowHeight, 20);
                colIndex++;
            }

            // colIndex is 13 after the loop, so the mirrored cap lands at originX + 130.
            g.drawRegion(spriteSheet, highlightOffset, 0, cellWidth, 20, Sprite.TRANS_MIRROR,
                    originX + colIndex * cellWidth, originY + rowIndex * rowHeight, 20);
            colIndex++;

            // The label is inset by one cell and shifted 3 pixels down inside the row.
            GameData.textRendererShared.setText(items[rowIndex]);
            GameData.textRendererShared.draw(g, originX + cellWidth, originY + rowIndex * rowHeight + 3);
            rowIndex++;
        }

        // Restores the normal font so later text, including the option text below, is not drawn
        // highlighted.
        GameData.textRendererShared.fontImage = GameData.fontImageNormal;
        int selItem = selectedIndex;

        switch (menuType) {
            case 0:
                switch (selItem) {
                    // Only row 2 of the main menu shows its current option, 90 pixels right of the
                    // box edge.
                    case 2:
                        GameData.textRendererShared.setText(subItems[selItem][selectedSubIndex]);
                        GameData.textRendererShared.draw(g, originX + 90, originY + selItem * rowHeight + 3);
                        break;
                }
                break;

            case 2:
                switch (selItem) {
                    case 0:
                        // In the settings menu the shown option is taken from the stored setting
                        // on every paint: the values 420, 430 and 450 map to entry 0 and any other
                        // value to entry 1.
                        if (GameData.musicSetting == 420) {
                            selectedSubIndex = 0;
                        } else {
                            selectedSubIndex = 1;
                        }
                        break;

                    case 1:
                        if (GameData.vibrationSetting == 430) {
                            selectedSubIndex = 0;
                        } else {
                            selectedSubIndex = 1;
                        }
                        break;

                    case 2:
                        if (GameData.controlMode == 450) {
                            selectedSubIndex = 0;
                        } else {
                            selectedSubIndex = 1;
                        }
                        break;
                }
                // Every settings row has an option array, so this lookup always has a list for the
                // selected row.
                GameData.textRendererShared.setText(subItems[selItem][selectedSubIndex]);
                GameData.textRendererShared.draw(g, originX + 90, originY + selItem * rowHeight + 3);
                break;

            case 3:
                // Rows for items not owned are struck through at half row height; itemOwned is
                // indexed by row.
                for (int i = 0; i < itemCount; ++i) {
                    if (!GameData.itemOwned[i]) {
                        g.setColor(0x555555);
                        g.setStrokeStyle(1);
                        g.drawLine(originX, originY + i * rowHeight + rowHeight / 2,
                                originX + 120, originY + i * rowHeight + rowHeight / 2);
                    }

                    // Stored key bindings are row + 110, so a starKeyItem of 113 marks row 3; a
                    // binding of -1 gives -111 and marks no row. Each key's marker is a different
                    // slice of the sprite sheet.
                    if (i == GameData.starKeyItem - 110) {
                        g.drawRegion(spriteSheet, 49, 0, 7, 20, Sprite.TRANS_NONE,
                                originX + 120, originY + i * rowHeight, 20);
                    } else if (i == GameData.zeroKeyItem - 110) {
                        g.drawRegion(spriteSheet, 59, 0, 7, 20, Sprite.TRANS_NONE,
                                originX + 120, originY + i * rowHeight, 20);
                    } else if (i == GameData.hashKeyItem - 110) {
                        g.drawRegion(spriteSheet, 69, 0, 8, 20, Sprite.TRANS_NONE,
                                originX + 120, originY + i * rowHeight, 20);
                    }
                }
                // Restores the solid stroke after the dotted strike lines.
                g.setStrokeStyle(0);
                break;
        }

        // Rows with options get an indicator slice at the right side of the box.
        if (subItemCount > 0) {
            g.drawRegion(spriteSheet, 20, 0, 12, 20, Sprite.TRANS_NONE,
                    originX + 120, originY + selItem * rowHeight, 20);
        }
    }

    /**
     * Nothing changes over time; the menu redraws only from its fields and GameData.
     */
    public final void update(int tick) {
    }

    public final void handleKey(int keyCode) {
        // Acts only on a press that follows a reported 0, so a held key does not repeat.
        if (lastKey == 0 && keyCode != 0) {
            switch (keyCode) {
                // Up moves one row with wrap: from row 0 the selection goes to the last row.
                case -1:
                case 50:
                    if (selectedIndex > 0) {
                        --selectedIndex;
                    } else {
                        selectedIndex = itemCount - 1;
                    }

                    // subItemCount must follow the new row so the left/right keys and the
                    // indicator use the right option list.
                    if (subItems != null && subItems[selectedIndex] != null) {
                        subItemCount = subItems[selectedIndex].length;
                    } else {
                        subItemCount = 0;
                    }
                    break;

                case -2:
                case 56:
                    if (selectedIndex < itemCount - 1) {
                        ++selectedIndex;
                    } else {
                        selectedIndex = 0;
                    }

                    if (subItems != null && subItems[selectedIndex] != null) {
                        subItemCount = subItems[selectedIndex].length;
                    } else {
                        subItemCount = 0;
                    }
                    break;

                // Three codes share the activate action.
                case -6:
                case -5:
                case 53:
                    activateItem();
                    break;

                // Left cycles the option backwards with wrap; menus other than the main menu apply
                // the change at once, while the main menu applies it when row 2 is activated.
                case -3:
                case 52:
                    if (subItemCount > 0) {
                        if (selectedSubIndex > 0) {
                            --selectedSubIndex;
                        } else {
                            selectedSubIndex = subItemCount - 1;
                        }

                        if (menuType != 0) {
                            activateItem();
                        }
                    }
                    break;

                case -4:
                case 54:
                    if (subItemCount > 0) {
                        if (selectedSubIndex < subItemCount - 1) {
                            ++selectedSubIndex;
                        } else {
                            selectedSubIndex = 0;
                        }

                        if (menuType != 0) {
                            activateItem();
                        }
                    }
                    break;

                // Back returns to the parent menu, if there is one.
                case -7:
                    goBack();
                    break;

                // In the item menu, binds the selected row to this key as row + 110 (row 0 gives
                // 110) and clears either other key holding the same item, so one item is bound to
                // at most one key. The # and 0 cases do the same for their keys.
                case 42:
                    if (menuType == 3) {
                        GameData.starKeyItem = selectedIndex + 110;
                        if (GameData.hashKeyItem == GameData.starKeyItem) {
                            GameData.hashKeyItem = -1;
                        }
                        if (GameData.zeroKeyItem == GameData.starKeyItem) {
                            GameData.zeroKeyItem = -1;
                        }
                    }
                    break;

                case 35:
                    if (menuType == 3) {
                        GameData.hashKeyItem = selectedIndex + 110;
                        if (GameData.zeroKeyItem == GameData.hashKeyItem) {
                            GameData.zeroKeyItem = -1;
                        }
                        if (GameData.starKeyItem == GameData.hashKeyItem) {
                            GameData.starKeyItem = -1;
                        }
                    }
                    break;

                case 48:
                    if (menuType == 3) {
                        GameData.zeroKeyItem = selectedIndex + 110;
                        if (GameData.hashKeyItem == GameData.zeroKeyItem) {
                            GameData.hashKeyItem = -1;
                        }
                        if (GameData.starKeyItem == GameData.zeroKeyItem) {
                            GameData.starKeyItem = -1;
                        }
                    }
                    break;
            }

            // After navigation the centre and right icons are refreshed, since the selected row
            // may have gained or lost options.
            if (keyCode == -4 || keyCode == 54 || keyCode == -3 || keyCode == 52 ||
                    keyCode == -2 || keyCode == 56 || keyCode == -1 || keyCode == 50) {
                if (subItemCount > 0) {
                    GameScreen.setCenterIcon(6);
                } else if (menuType != 3) {
                    GameScreen.setCenterIcon(5);
                }

                if (menuType != 0) {
                    GameScreen.setRightIcon(3);
                } else {
                    GameScreen.setRightIcon(5);
                }
            }
        }
        // Stored on every call, including the 0 that marks a release, which arms the next press.
        lastKey = keyCode;
    }

    /**
     * Runs the action for the selected row; for most rows this installs a new scene on the canvas.
     */
    private void activateItem() {
        lastKey = -1;

        switch (menuType) {
            case 0: // Main menu
                switch (selectedIndex) {
                    case 0:
                        GameData.vibrate = false;
                        // Continue loads saved progress and new game resets it; both start the
                        // title scene with nextKind 1.
                        GameScreen.loadProgress();
                        GameScene continueScene = new GameScene(GameScene.SCENE_TITLE);
                        continueScene.nextKind = 1;
                        GameData.canvas.scene = continueScene;
                        break;

                    case 1:
                        GameData.vibrate = false;
                        GameScreen.resetProgress();
                        GameScene newGameScene = new GameScene(GameScene.SCENE_TITLE);
                        newGameScene.nextKind = 1;
                        GameData.canvas.scene = newGameScene;
                        break;

                    case 2: // Start with the chosen option
                        GameData.vibrate = true;
                        // The chosen option becomes a one-based string, so entry 0 gives "1", and
                        // the title scene starts with nextKind 2.
                        GameData.quickPlayOption = "" + (selectedSubIndex + 1);
                        GameScene quickPlayScene = new GameScene(GameScene.SCENE_TITLE);
                        quickPlayScene.nextKind = 2;
                        GameData.canvas.scene = quickPlayScene;
                        break;

                    case 3: // Settings
                        // The settings menu is placed 5 pixels right of and below this one,
                        // overriding the position setupItems gave it, and returns here on back.
                        MenuScreen settingsMenu = new MenuScreen(2);
                        settingsMenu.originX = originX + 5;
                        settingsMenu.originY = originY + 5;
                        settingsMenu.parent = this;
                        GameData.canvas.scene = settingsMenu;
                        break;

                    case 4:
                        GameScene guideScene = new GameScene(GameScene.SCENE_GUIDE);
                        // The guide and about scenes receive the current scene, which is this menu
                        // while it is installed, as the scene to go to next.
                        GameData.canvas.nextScene = GameData.canvas.scene;
                        GameData.canvas.scene = guideScene;
                        break;

                    case 5:
                        GameScene aboutScene = new GameScene(GameScene.SCENE_ABOUT);
                        GameData.canvas.nextScene = GameData.canvas.scene;
                        GameData.canvas.scene = aboutScene;
                        break;

                    case 6: // Exit
                        // Both calls are made, notifyDestroyed first.
                        GameData.midlet.notifyDestroyed();
                        GameData.midlet.destroyApp(false);
                        break;
                }
                break;

            case 1: // In-game menu
                switch (selectedIndex) {
                    case 0: // Item selection
                        // The item menu keeps the centred position it computes itself and returns
                        // here on back.
                        MenuScreen itemMenu = new MenuScreen(3);
                        itemMenu.parent = this;
                        GameData.canvas.scene = itemMenu;
                        break;

                    case 1: // Settings
                        MenuScreen settingsMenu = new MenuScreen(2);
                        settingsMenu.originX = originX + 5;
                        settingsMenu.originY = originY + 5;
                        settingsMenu.parent = this;
                        GameData.canvas.scene = settingsMenu;
                        break;

                    case 2:
                        GameScene guideScene = new GameScene(GameScene.SCENE_GUIDE);
                        GameData.canvas.nextScene = this;
                        GameData.canvas.scene = guideScene;
                        break;

                    case 3:
                        // Cases 3 and 4 do the same thing except for nextKind (1 or 0). They drop
                        // this menu's data, put back the current node's level from levelPrevious,
                        // restore level and experience from the saved values, restore the panel
                        // flags, release the other scene's resources, and then install a fresh
                        // title scene.
                        releaseResources();
                        GameData.levelCurrent[GameData.currentNode] = GameData.levelPrevious[GameData.currentNode];
                        GameData.playerLevel = GameData.savedLevel;
                        GameData.playerExp = GameData.savedExp;
                        GameData.panel.restoreFlags();
                        GameScene2.releaseResources();
                        GameScene worldMapScene = new GameScene(GameScene.SCENE_TITLE);
                        worldMapScene.nextKind = 1;
                        GameData.canvas.scene = worldMapScene;
                        break;

                    case 4:
                        releaseResources();
                        GameData.levelCurrent[GameData.currentNode] = GameData.levelPrevious[GameData.currentNode];
                        GameData.playerLevel = GameData.savedLevel;
                        GameData.playerExp = GameData.savedExp;
                        GameData.panel.restoreFlags();
                        GameScene2.releaseResources();
                        GameScene mainMenuScene = new GameScene(GameScene.SCENE_TITLE);
                        mainMenuScene.nextKind = 0;
                        GameData.canvas.scene = mainMenuScene;
                        break;
                }
                break;

            case 2: // Settings menu
                switch (selectedIndex) {
                    case 0:
                        if (selectedSubIndex == 0) {
                            // Settings are applied as soon as the option changes: music is paused
                            // or resumed right away.
                            GameData.musicSetting = 420;
                            GameData.canvas.setMusicPaused(false);
                        } else {
                            GameData.musicSetting = 421;
                            GameData.canvas.setMusicPaused(true);
                        }
                        break;

                    case 1:
                        if (selectedSubIndex == 0) {
                            GameData.vibrationSetting = 430;
                            // Turning vibration on also vibrates once.
                            GameData.midlet.vibrate();
                        } else {
                            GameData.vibrationSetting = 431;
                        }
                        break;

                    case 2:
                        if (selectedSubIndex == 0) {
                            GameData.controlMode = 450;
                        } else {
                            GameData.controlMode = 451;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Hands the canvas back to the parent scene and, if that scene is the game panel, restores the
     * panel's redraw flag and icons.
     */
    private void goBack() {
        lastKey = -1;

        if (parent != null) {
            // Any parent other than the game panel is handled as a MenuScreen, and its icons are
            // re-established.
            if (GameData.panel != parent) {
                ((MenuScreen) parent).enterMenu();
            }

            // Clears the canvas key so the key that triggered the return is not seen by the
            // parent.
            GameData.canvas.keyCode = 0;
            GameData.canvas.scene = parent;
            parent = null;
        }

        // Checked after the hand-back, so it also applies when this menu had no parent but the
        // panel is the current scene.
        if (GameData.panel != null && GameData.canvas.scene == GameData.panel) {
            GameData.panel.needsBackgroundRedraw = true;
            GameScreen.setLeftIcon(0);
            GameScreen.setRightIcon(4);
        }
    }

    /**
     * Drops this menu's images and label arrays, returns the canvas to the parent if one is set,
     * and then requests garbage collection.
     */
    private void releaseResources() {
        background = null;
        spriteSheet = null;
        items = null;
        subItems = null;

        if (parent != null) {
            GameData.canvas.keyCode = 0;
            GameData.canvas.scene = parent;
            parent = null;
        }

        System.gc();
    }
}
