/*
 * Implements several simple screens in one class, chosen by the kind stored in state: a centred
 * about image, paged guide text, a player-level panel, a one-shot title box used as a relay, a
 * scrollable world map of level nodes, and story text. The constructor loads what each kind needs;
 * paint, update and handleKey switch on state. A scene leaves by calling releaseResources, which
 * drops its images and restores guide settings, then assigning GameData.canvas.scene. The title
 * kind's first paint draws a box and sets selected to 1, and its next update opens the scene named
 * by nextKind.
 */
package cymeRel;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cymeRel.menu.MenuScreen;

public final class GameScene implements Scene
{
	// Constants for scene types
	public static final int SCENE_ABOUT  = 0;
	public static final int SCENE_GUIDE  = 1;
	public static final int SCENE_STATUS = 4;
	public static final int SCENE_TITLE  = 5;
	public static final int SCENE_WORLD  = 6;
	public static final int SCENE_STORY  = 7;

	// State
	public int state;

	// Shared image and layout
	public Image image = null;
	public int width = 0;
	public int height = 0;
	public int left = 0;
	public int top = 0;
	public long elapsed = 0;

	// Splash screen
	public static byte step = 1;
	int counter = 0;
	public boolean running = false;
	public int progress = 0;

	// World map
	public boolean blink = false;
	/**
	 * Scene that a title relay opens: 0 menu, 1 world map, 2 the level scene; any other value also
	 * opens the menu.
	 */
	public int nextKind = 0;
	/**
	 * World map: index of the highlighted node. Title kind: 0 until its text is drawn, then 1,
	 * which tells update to leave.
	 */
	public int selected = 0;
	public Image sprites = null;
	public String[] lines = null;
	/**
	 * Top-left of the visible part of the world image; every move keeps it at 0 or more, with
	 * cameraX + screenWidth <= 220 and cameraY + viewHeight <= 275 where the screen allows.
	 */
	public int cameraX;
	public int cameraY;
	public int scrollStep = 10;
	/**
	 * Starts at -1, not 0, so the first key after the scene opens is only recorded; handleKey acts
	 * on a key only when the previous recorded value was 0.
	 */
	public int lastKey = -1;

	// Guide data
	public int guideCount = 0;
	public int guideLineCount = 0;
	public int guideIndex = 0;
	public int[] guideSizes = null;
	public int[] guideStarts = null;
	public String[] guideTitles = null;
	public BitmapText textRenderer = null;

	// Control mode saved on entry and restored on exit
	private int savedControlMode = 0;

	public GameScene(int kind)
	{
		// Collects garbage before the new kind loads its images.
		System.gc();
		state = kind;
		switch (kind)
		{
			case SCENE_ABOUT:
				GameScreen.setLeftIcon(5);
				GameScreen.setCenterIcon(5);
				GameScreen.setRightIcon(3);
				image = GameScreen.loadImage(GameData.pathPrefix);
				running = false;
				step = 3;
				break;

			case SCENE_GUIDE:
				// Restored by releaseResources when the guide closes.
				savedControlMode = GameData.controlMode;
				GameData.controlMode = 451;
				GameData.canvas.clearScreen();
				GameScreen.setLeftIcon(5);
				GameScreen.setRightIcon(3);
				GameScreen.setCenterIcon(6);
				loadGuide();
				textRenderer = new BitmapText();
				textRenderer.fontImage = GameData.fontImageNormal;
				break;

			case SCENE_STATUS:
				// The 25-pixel margin on each side centres the panel horizontally; the centring
				// block below does not apply since this kind loads no image.
				width = GameData.canvas.screenWidth - 50;
				height = GameData.mapHeight - 25;
				left = 25;
				top = 12;
				break;

			case SCENE_TITLE:
				selected = 0;
				blink = true;
				nextKind = 0;
				break;

			case SCENE_WORLD:
				GameScreen.setLeftIcon(1);
				GameScreen.setCenterIcon(5);
				GameScreen.setRightIcon(3);
				image = GameScreen.loadImage(GameData.worldMapPath);
				sprites = GameScreen.loadImage(GameData.addonPath);
				if (GameData.pendingNode >= 0)
					selected = GameData.pendingNode;
				else
					selected = GameData.currentNode;
				nextKind = 0;
				// The camera starts on currentNode even when selected came from pendingNode. It
				// then steps back by scrollStep until the right edge fits: nodeX 150 on a 176-wide
				// screen goes 150, 140, ... 40, where 40 + 176 = 216 <= 220.
				cameraX = GameData.nodeX[GameData.currentNode];
				cameraY = GameData.nodeY[GameData.currentNode];
				while (cameraX + GameData.canvas.screenWidth > 220)
					cameraX -= scrollStep;
				if (cameraX < 0)
					cameraX = 0;
				while (cameraY + GameData.viewHeight > 275)
					cameraY -= scrollStep;
				if (cameraY < 0)
					cameraY = 0;
				break;

			default:
				break;
		}

		// Only the about and world kinds load an image; this centres it, e.g. a 120-wide image on
		// a 176-wide screen gets left 28.
		if (image != null)
		{
			width = image.getWidth();
			height = image.getHeight();
			left = (GameData.canvas.screenWidth - width) / 2;
			top = (GameData.canvas.screenHeight - height) / 2;
		}
	}

	/**
	 * Draws the status panel as a filled box with a double border and the player's level and
	 * experience; other kinds draw nothing.
	 */
	private void drawLevelPanel(Graphics g)
	{
		switch (state)
		{
			case SCENE_STATUS:
				g.setColor(0x7A9C43);
				g.fillRect(left, top, width, height);
				g.setColor(0x000000);
				g.drawRect(left, top, width - 1, height - 1);
				g.drawRect(left + 2, top + 2, width - 6, height - 6);
				g.setColor(0xFFFFFF);
				g.drawString("Level: " + GameData.playerLevel, left + 12, top + 12, Graphics.TOP | Graphics.LEFT);
				g.drawString("EXP: " + GameData.playerExp, left + 12, top + 37, Graphics.TOP | Graphics.LEFT);
				g.drawString("" + GameData.playerExp, left + 12, top + 62, Graphics.TOP | Graphics.LEFT);
				g.drawString("" + GameData.playerExp, left + 12, top + 87, Graphics.TOP | Graphics.LEFT);
				break;
			default:
				break;
		}
	}

	public final void paint(Graphics g)
	{
		switch (state)
		{
			case SCENE_ABOUT:
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, GameData.canvas.screenWidth, GameData.canvas.screenHeight);
				g.drawImage(image, GameData.canvas.screenWidth / 2, GameData.canvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
				break;

			case SCENE_GUIDE:
			{
				g.setClip(0, 0, GameData.canvas.screenWidth, GameData.viewHeight);
				int boxY = (GameData.viewHeight - 98) / 2;
				g.setColor(0x83AAC5);
				g.fillRect(0, boxY, GameData.canvas.screenWidth, 14);
				g.setColor(0x94BFDD);
				g.drawRect(0, boxY, GameData.canvas.screenWidth, 14);
				// The renderer's font image is swapped per row: highlight for the title, normal
				// for body lines.
				textRenderer.fontImage = GameData.fontImageHighlight;
				textRenderer.setText(guideTitles[guideIndex]);
				textRenderer.draw(g, 37, boxY);
				int textY = boxY + 14;
				textRenderer.fontImage = GameData.fontImageNormal;
				for (int i = guideStarts[guideIndex]; i < guideStarts[guideIndex] + guideSizes[guideIndex]; i++)
				{
					textRenderer.setText(lines[i]);
					textRenderer.draw(g, 10, textY);
					textY += 14;
				}
				break;
			}

			case SCENE_STATUS:
				drawLevelPanel(g);
				break;

			case SCENE_TITLE:
				// The box and the text are each drawn only once, guarded by blink and selected;
				// after that nothing is painted, and selected = 1 makes the next update open the
				// next scene.
				if (blink)
				{
					g.setColor(0xFFFFFF);
					g.fillRect(5, GameData.canvas.screenHeight / 2 - 14, GameData.canvas.screenWidth - 10, 28);
					g.setColor(0x000000);
					g.drawRect(5, GameData.canvas.screenHeight / 2 - 14, GameData.canvas.screenWidth - 10, 28);
					g.drawRect(7, GameData.canvas.screenHeight / 2 - 14 + 2, GameData.canvas.screenWidth - 15, 23);
					blink = false;
				}
				if (selected == 0)
				{
					GameData.textRendererShared.fontImage = GameData.fontImageNormal;
					GameData.textRendererShared.setText(GameData.dialogText);
					GameData.textRendererShared.draw(g, GameData.canvas.screenWidth / 2 - 72, GameData.canvas.screenHeight / 2 - 7);
					selected = 1;
				}
				break;

			case SCENE_WORLD:
			{
				// While an overlay exists it replaces the whole map drawing; an inactive one is
				// dropped here or in update.
				if (GameData.overlay != null)
				{
					if (GameData.overlay.active)
						GameData.overlay.paint(g);
					else
						GameData.overlay = null;
					break;
				}
				g.setClip(0, 0, GameData.canvas.screenWidth, GameData.canvas.screenHeight);
				// When the screen is at least as tall as the image, the strip from the image's
				// bottom to viewHeight is filled black.
				if (GameData.canvas.screenHeight >= image.getHeight())
				{
					g.setColor(0);
					g.fillRect(0, image.getHeight(), GameData.canvas.screenWidth, GameData.viewHeight - image.getHeight());
				}
				// A map that fits the view is drawn whole at the origin; otherwise only the
				// screenWidth by viewHeight region at the camera is copied (anchor 20 is TOP |
				// LEFT). The selection marker then alternates between two transformed frames of
				// the top-left sprite cell, 20 pixels right of and below the node, as blink flips
				// every 100 elapsed units in update.
				if (GameData.canvas.screenWidth >= image.getWidth() && GameData.viewHeight >= image.getHeight())
					g.drawImage(image, 0, 0, 20);
				else
					g.drawRegion(image, cameraX, cameraY, GameData.canvas.screenWidth, GameData.viewHeight, 0, 0, 0, 20);

				// Selection marker
				if (blink)
					g.drawRegion(sprites, 0, 0, 20, 20, 0, GameData.nodeX[selected] + 20 - cameraX, GameData.nodeY[selected] + 20 - cameraY, 20);
				else
					g.drawRegion(sprites, 0, 0, 20, 20, 4, GameData.nodeX[selected] + 22 - cameraX, GameData.nodeY[selected] + 20 - cameraY, 20);

				// Current node
				g.drawRegion(sprites, 40, 0, 20, 20, 0, GameData.nodeX[GameData.currentNode] - 10 - cameraX, GameData.nodeY[GameData.currentNode] - 10 - cameraY, 20);

				// Map nodes
				for (int i = 0; i < GameData.mapCount; i++)
				{
					// Each node is drawn centred on its coordinates from a 20-pixel cell chosen by
					// its state: x 20 if not unlocked, x 60 if open (the current node keeps its x
					// 40 icon drawn above), x 80 if locked, shifted 20 right for the current node
					// so both icons show.
					if (!GameData.mapUnlocked[i])
						g.drawRegion(sprites, 20, 0, 20, 20, 0, GameData.nodeX[i] - 10 - cameraX, GameData.nodeY[i] - 10 - cameraY, 20);
					else if (!GameData.nodeLocked[i])
					{
						if (i != GameData.currentNode)
							g.drawRegion(sprites, 60, 0, 20, 20, 0, GameData.nodeX[i] - 10 - cameraX, GameData.nodeY[i] - 10 - cameraY, 20);
					}
					else if (i == GameData.currentNode)
						g.drawRegion(sprites, 80, 0, 20, 20, 0, GameData.nodeX[i] - 10 - cameraX + 20, GameData.nodeY[i] - 10 - cameraY, 20);
					else
						g.drawRegion(sprites, 80, 0, 20, 20, 0, GameData.nodeX[i] - 10 - cameraX, GameData.nodeY[i] - 10 - cameraY, 20);
				}
				break;
			}

			case SCENE_STORY:
				g.setClip(0, 0, GameData.canvas.screenWidth, GameData.canvas.screenHeight);
				// Lines are 20 pixels apart from y 15, with a small square beside every
				// even-numbered line. lines must already hold text from loadStory, since the loop
				// reads lines.length.
				g.setColor(0xE4591C);
				g.fillRect(0, 0, GameData.canvas.screenWidth, GameData.canvas.screenHeight);
				GameData.textRendererShared.fontImage = GameData.fontImageHighlight;
				for (int i = 0; i < lines.length; i++)
				{
					GameData.textRendererShared.setText(lines[i]);
					GameData.textRendererShared.draw(g, 18, i * 20 + 15);
					if (i % 2 == 0)
					{
						g.setColor(0xFBD255);
						g.fillRect(6, i * 20 + 22, 6, 6);
					}
				}
				break;

			default:
				break;
		}
	}

	public final void update(int delta)
	{
		// An overlay takes every update until inactive, and elapsed does not advance meanwhile.
		if (GameData.overlay != null)
		{
			if (GameData.overlay.active)
				GameData.overlay.update(delta);
			else
				GameData.overlay = null;
			return;
		}

		elapsed += delta;

		switch (state)
		{
			case SCENE_ABOUT:
				// Each time elapsed reaches 100, progress grows by step and elapsed resets; with
				// step 3 and height 120, 40 such ticks pass before the music stops and the menu
				// opens.
				if (running)
				{
					if (elapsed >= 100)
					{
						counter -= step;
						progress += step;
						elapsed = 0;
					}
					if (progress >= height)
					{
						GameScreen.stopMusic();
						releaseResources();
						GameData.canvas.clearScreen();
						GameData.canvas.scene = new MenuScreen(0);
					}
				}
				break;

			case SCENE_TITLE:
				// Set to 1 by the title paint, so the relay switches scene on the first update
				// after its first paint.
				if (selected == 1)
				{
					releaseResources();
					openNextScene();
				}
				break;

			case SCENE_WORLD:
				if (elapsed > 100)
				{
					blink = !blink;
					elapsed = 0;
				}
				break;

			default:
				break;
		}
	}

	public final void handleKey(int key)
	{
		// A key acts only when the previous recorded key was 0, so each press needs a release in
		// between; a 0 or a repeated key is just recorded.
		if (lastKey != 0 || key == 0)
		{
			lastKey = key;
			return;
		}

		switch (state)
		{
			case SCENE_ABOUT:
				// -7 and -6 act as the soft keys; the scene waiting in canvas.nextScene is
				// restored and the slot cleared.
				if (key == -7 || key == -6)
				{
					releaseResources();
					GameData.canvas.clearScreen();
					GameData.canvas.scene = GameData.canvas.nextScene;
					GameData.canvas.nextScene = null;
				}
				break;

			case SCENE_GUIDE:
				// Left or 4 pages back and right or 6 pages forward, wrapping at both ends; the
				// screen is cleared because paint draws only the text block.
				if (key == -3 || key == 52)
				{
					guideIndex--;
					if (guideIndex < 0)
						guideIndex = guideCount - 1;
					GameData.canvas.clearScreen();
				}
				if (key == -4 || key == 54)
				{
					guideIndex++;
					if (guideIndex >= guideCount)
						guideIndex = 0;
					GameData.canvas.clearScreen();
				}
				if (key == -7 || key == -6)
				{
					releaseResources();
					GameData.canvas.clearScreen();
					GameData.canvas.scene = GameData.canvas.nextScene;
					GameData.canvas.nextScene = null;
					// nextScene is cast to MenuScreen here, so it must be one whenever it is
					// non-null.
					if (GameData.canvas.scene != null && ((MenuScreen) GameData.canvas.scene).menuType == 0)
						GameScreen.setRightIcon(5);
				}
				break;

			case SCENE_STATUS:
				// Any key closes the status panel: a pending screen wins, else a cleared level
				// returns to panel and completes it; either way panel is told to redraw its
				// background.
				releaseResources();
				if (GameData.pendingScreen != null)
				{
					GameData.canvas.clearScreen();
					GameData.canvas.scene = GameData.pendingScreen;
					GameData.pendingScreen = null;
				}
				else if (GameData.levelCleared)
				{
					GameData.canvas.scene = GameData.panel;
					GameData.panel.completeLevel();
				}
				if (GameData.panel != null)
					GameData.panel.needsBackgroundRedraw = true;
				break;

			case SCENE_TITLE:
				break;

			case SCENE_WORLD:
				// Scrolling keys return without recording the key, so a held key keeps scrolling
				if (key == 49) // Key 1 - scroll up-left
				{
					cameraX -= scrollStep;
					if (cameraX < 0)
						cameraX = 0;
					cameraY -= scrollStep;
					if (cameraY < 0)
						cameraY = 0;
					return;
				}
				if (key == 51) // Key 3 - scroll up-right
				{
					cameraX += scrollStep;
					if (cameraX + GameData.canvas.screenWidth > 220)
						cameraX = 220 - GameData.canvas.screenWidth;
					if (cameraX < 0)
						cameraX = 0;
					cameraY -= scrollStep;
					if (cameraY < 0)
						cameraY = 0;
					return;
				}
				if (key == 55) // Key 7 - scroll down-left
				{
					cameraX -= scrollStep;
					if (cameraX < 0)
						cameraX = 0;
					cameraY += scrollStep;
					if (cameraY + GameData.viewHeight > 275)
						cameraY = 275 - GameData.viewHeight;
					if (cameraY < 0)
						cameraY = 0;
					return;
				}
				if (key == 57) // Key 9 - scroll down-right
				{
					cameraX += scrollStep;
					if (cameraX + GameData.canvas.screenWidth > 220)
						cameraX = 220 - GameData.canvas.screenWidth;
					if (cameraX < 0)
						cameraX = 0;
					cameraY += scrollStep;
					if (cameraY + GameData.viewHeight > 275)
						cameraY = 275 - GameData.viewHeight;
					if (cameraY < 0)
						cameraY = 0;
					return;
				}
				// Moves the selection backward with wrap-around, skipping nodes whose mapUnlocked
				// entry is false; mapUnlocked needs at least one true entry or this loop never
				// ends.
				if (key == -1 || key == -3 || key == 50 || key == 52)
				{
					do
					{
						--selected;
						if (selected < 0)
							selected = GameData.mapCount - 1;
					} while (!GameData.mapUnlocked[selected]);
				}
				if (key == -2 || key == -4 || key == 56 || key == 54)
				{
					do
					{
						selected++;
						if (selected >= GameData.mapCount)
							selected = 0;
					} while (!GameData.mapUnlocked[selected]);
				}
				// After any selection move the camera is re-aimed at the new node with the same
				// stepping and clamping as the constructor.
				if (key == -1 || key == -3 || key == 50 || key == 52 || key == -2 || key == -4 || key == 56 || key == 54)
				{
					cameraX = GameData.nodeX[selected];
					cameraY = GameData.nodeY[selected];
					while (cameraX + GameData.canvas.screenWidth > 220)
						cameraX -= scrollStep;
					if (cameraX < 0)
						cameraX = 0;
					while (cameraY + GameData.viewHeight > 275)
						cameraY -= scrollStep;
					if (cameraY < 0)
						cameraY = 0;
				}
				// Entering a node that is not locked advances its level. Bands are 1 up to
				// levelMin, 6 to 5 + bonusA, and 11 to 10 + bonusB; passing a band's end jumps to
				// the next band with a positive bonus or locks the node. Levels 6 to 10 are
				// skipped while playerLevel is below stageCosts. Example: levelMin 2, bonusA 3,
				// bonusB 0, level 2: 3 passes levelMin and jumps to 6; if playerLevel is short for
				// 6, 7 and 8, level 9 passes 5 + 3 and the node locks.
				if ((key == -6 || key == -5 || key == 53) && !GameData.nodeLocked[selected])
				{
					GameData.currentNode = selected;
					// Kept so the node 3 check below can undo the advance.
					GameData.levelPrevious[GameData.currentNode] = GameData.levelCurrent[GameData.currentNode];
					do
					{
						GameData.levelCurrent[GameData.currentNode]++; // Increment current level
						if ((GameData.levelMin[GameData.currentNode] < GameData.levelCurrent[GameData.currentNode]) && (GameData.levelCurrent[GameData.currentNode] <= 5))
						{
							if (GameData.bonusA[GameData.currentNode] > 0)
								GameData.levelCurrent[GameData.currentNode] = 6;
							else if (GameData.bonusB[GameData.currentNode] > 0)
								GameData.levelCurrent[GameData.currentNode] = 11;
							else
							{
								GameData.nodeLocked[GameData.currentNode] = true;
								break;
							}
						}
						if ((5 + GameData.bonusA[GameData.currentNode] < GameData.levelCurrent[GameData.currentNode]) && (GameData.levelCurrent[GameData.currentNode] <= 10))
						{
							if (GameData.bonusB[GameData.currentNode] <= 0)
							{
								GameData.nodeLocked[GameData.currentNode] = true;
								break;
							}
							GameData.levelCurrent[GameData.currentNode] = 11;
						}
						// Past the third band the level wraps back to 6 or 11.
						if ((10 + GameData.bonusB[GameData.currentNode] < GameData.levelCurrent[GameData.currentNode]) && (GameData.levelCurrent[GameData.currentNode] <= 15))
						{
							if (GameData.bonusA[GameData.currentNode] > 0)
								GameData.levelCurrent[GameData.currentNode] = 6;
							else
								GameData.levelCurrent[GameData.currentNode] = 11;
						}
					} while (6 <= GameData.levelCurrent[GameData.currentNode] && GameData.levelCurrent[GameData.currentNode] <= 10 && GameData.playerLevel < GameData.stageCosts[GameData.currentNode][GameData.levelCurrent[GameData.currentNode] - 6]);
					if (!GameData.nodeLocked[GameData.currentNode])
					{
						// Node 3 cannot reach level 6 until bossUnlocked; the advance is undone
						// and the method returns before lastKey is written, leaving it 0.
						if (GameData.currentNode == 3 && GameData.levelCurrent[GameData.currentNode] == 6 && !GameData.bossUnlocked)
						{
							GameData.levelCurrent[GameData.currentNode] = GameData.levelPrevious[GameData.currentNode];
							return;
						}
						else
						{
							// Levels below 10 get a leading zero: node 2 level 6 gives map2_06,
							// level 11 gives map2_11.
							GameData.mapName = "map" + GameData.currentNode + "_"
								+ (GameData.levelCurrent[GameData.currentNode] > 9 ? "" + GameData.levelCurrent[GameData.currentNode] : "0" + GameData.levelCurrent[GameData.currentNode]);
							releaseResources();
							// The level scene is opened through a title relay with nextKind 2.
							GameScene scene = new GameScene(SCENE_TITLE);
							scene.nextKind = 2; // show GameScene2
							GameData.canvas.scene = scene;
						}
					}
				}
				if (key == -7) // Right soft key
					goToMenu();
				break;

			case SCENE_STORY:
				releaseResources();
				GameData.canvas.clearScreen();
				GameData.canvas.scene = GameData.canvas.nextScene;
				break;

			// Kinds without a case here stop the music and open the menu on any key.
			default:
				GameScreen.stopMusic();
				releaseResources();
				GameData.canvas.clearScreen();
				GameData.canvas.scene = new MenuScreen(0);
				break;
		}

		// Reached only by branches that do not return early.
		lastKey = key;
	}

	/**
	 * The right soft key on the world map goes to the menu through a title relay; other kinds
	 * ignore it.
	 */
	private void goToMenu()
	{
		switch (state)
		{
			case SCENE_WORLD:
			{
				releaseResources();
				GameScene scene = new GameScene(SCENE_TITLE);
				scene.nextKind = 0; // show MenuScreen
				GameData.canvas.scene = scene;
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Drops image, sprite and text references before the next scene loads; a guide scene also puts
	 * back the icons and control mode it changed.
	 */
	private void releaseResources()
	{
		image = null;
		sprites = null;
		lines = null;
		if (state == SCENE_GUIDE)
		{
			GameScreen.setLeftIcon(1);
			GameScreen.setCenterIcon(5);
			GameData.controlMode = savedControlMode;
		}
		System.gc();
	}

	/**
	 * Called by a title relay after its first paint; nextKind values other than 0, 1 and 2 also
	 * open the menu.
	 */
	private void openNextScene()
	{
		switch (nextKind)
		{
			case 0: // show MenuScreen
				GameData.canvas.scene = new MenuScreen(0);
				break;

			case 1: // show GameScene (world map)
				GameData.canvas.scene = new GameScene(SCENE_WORLD);
				break;

			case 2: // show GameScene2
				GameData.canvas.scene = new GameScene2();
				break;

			default: // fallback
				GameData.canvas.scene = new MenuScreen(0);
				break;
		}
	}

	/**
	 * Reads a count line and then that many lines from /story/storyN.txt into lines; any exception
	 * leaves lines null.
	 */
	public final void loadStory(int index)
	{
		try
		{
			InputStream in = getClass().getResourceAsStream("/story/story" + index + ".txt");
			int count = Integer.parseInt(GameMIDlet.readLine(in));
			lines = new String[count];
			for (int i = 0; i < count; i++)
				lines[i] = GameMIDlet.readLine(in);
			in.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			lines = null;
		}
	}

	private void loadGuide()
	{
		try
		{
			InputStream in = getClass().getResourceAsStream("/guide.txt");
			// Format: two tokens, section count and total line count, then per section a size
			// line, a title line and that many body lines. guideStarts is the running sum of
			// sizes, so sizes 3, 5 give starts 0, 3; the sizes must total no more than the line
			// count.
			guideCount = Integer.parseInt(GameMIDlet.readToken(in));
			guideLineCount = Integer.parseInt(GameMIDlet.readToken(in));
			lines = new String[guideLineCount];
			guideSizes = new int[guideCount];
			guideTitles = new String[guideCount];
			guideStarts = new int[guideCount];
			int lineIdx = 0;
			for (int i = 0; i < guideCount; i++)
			{
				guideSizes[i] = Integer.parseInt(GameMIDlet.readLine(in));
				guideTitles[i] = GameMIDlet.readLine(in);
				for (int j = 0; j < guideSizes[i]; j++)
					lines[j + lineIdx] = GameMIDlet.readLine(in);
				guideStarts[i] = lineIdx;
				lineIdx += guideSizes[i];
			}
			in.close();
			lines[2] = "   " + lines[2];
			lines[4] = "   " + lines[4];
		}
		catch (Exception ex)
		{
			// On failure the error is printed and the arrays keep whatever was loaded before it.
			ex.printStackTrace();
		}
	}
}
