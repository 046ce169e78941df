/*
 * Runs one play session as a state machine held in the static byte state. update advances it,
 * paint draws it, and setState does the entry work for each state. loadLevel reads the MAPZ
 * resource into the tile grid, spawn layers, trigger rectangles and Actor's static arrays, which
 * rendering, checkTriggers and spawnLayer then share. Each frame renderFrame moves and clamps the
 * camera, then draws background, tiles, corpses, pickups, row-sorted actors, projectiles and the
 * aim marker. Key events set bits in inputFlags that update, the menus and the text scrollers
 * read. A stepped load (state 13) must build sprites and the draw queue before state 5 loads a
 * level.
 */
package main;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import common.Display;
import common.Sprite;

public final class GameScreen {
	public MainCanvas host;
	/**
	 * Current state; update and paint both switch on it, and only setState changes it.
	 */
	public static byte state;
	/**
	 * State to enter once a transition, confirmation screen, menu choice or results screen
	 * finishes.
	 */
	public static byte nextState;
	/**
	 * Set by setState to the state being left; state 16 returns to it on the back key, and
	 * entering state 0 from state 1 keeps a running transition.
	 */
	public static byte prevState;
	/**
	 * Per-type frame offsets filled by initSprites; drawPickups adds entry 11 to each pickup
	 * frame.
	 */
	public int[] spriteOffsets;
	public int[] spriteSpacings;
	public boolean messageVisible;
	private int messageX;
	private int messageWidth;
	public boolean flashing;
	/**
	 * Countdown reduced by each update step in state 0; a type 5 trigger restarts it at 3000 only
	 * once it has reached 0, and shows message 3 only when it is at or below -7000.
	 */
	private int timer;
	/**
	 * Argument of startFlash: the low two bits pick the flash position and wedge angle, and values
	 * above 3 also blink a text.
	 */
	private int direction;
	/**
	 * Set by drawIntro when its bars reach their end; drawTransition draws nothing while it is
	 * false.
	 */
	private boolean transitionDone;
	/**
	 * While true, update in state 0 skips game ticks and paint runs the phase sequence instead of
	 * the HUD.
	 */
	private boolean transitioning;
	/**
	 * Transition step in state 0: 0 dialog, 1 bars opening, 2 bars closing, 3 walk to the boss
	 * arena; states 3 and 15 reuse 1 and 2 for their intro.
	 */
	private short phase;
	/**
	 * Milliseconds spent in the current phase, advanced by frameDelta in paint.
	 */
	private short phaseTime;
	/**
	 * True while the camera tracks the player; false makes renderFrame ease it a quarter of the
	 * way toward targetX/targetY each frame.
	 */
	public boolean cameraFollow;
	/**
	 * After the player leaves phase 2 this keeps the camera easing toward the player until both
	 * axes are within 4 pixels.
	 */
	public boolean cameraLerp;
	/**
	 * Step passed to the last update; paint uses it as the frame delta and as the text scroll
	 * speed.
	 */
	private static int tickStep = 1;
	/**
	 * Key bits set by handleKey: 1, 2, 4 and 8 for key codes 1, 6, 5 and 2, 0x10 for key 8, and
	 * 0x20 toggled by key -50; key -51 replaces the whole value with 128.
	 */
	public static short inputFlags;
	/**
	 * Cleared when a level is left in state 6; drawResults sets it once elapsed reaches 3000 and
	 * clears inputFlags only the first time.
	 */
	public static boolean bonusGiven;
	public int level;
	public static int nextLifeScore;
	public static int score;
	/**
	 * Per-level base text id for scripted messages; triggers use the entry minus one, minus two,
	 * or the previous level's entry plus an offset.
	 */
	public static int[] levelTextStart;
	private String title;
	private String message;
	/**
	 * Number of entries filled in lines by parseLines.
	 */
	private int lineCount;
	private int lineIndex;
	/**
	 * Style digit for each dialog line, -1 when none was given.
	 */
	private int[] lineStyles;
	private String[] lines;
	/**
	 * Number appended to "GND" to name the background image; loadLevel overwrites it from the map
	 * data.
	 */
	private int backgroundId = 10079283;
	private Image image;
	private Image backgroundImage;
	/**
	 * When set, the player sprite is drawn over the intro bars and the game-over menu.
	 */
	private boolean showPlayer;
	/**
	 * Milliseconds accumulated by updateTimer; drives intro bars, the results slide-in, flash
	 * blinking and the game-over delay.
	 */
	private int elapsed;
	private int frameDelta;
	private long lastTime;
	private long prevTime;
	public String[] hudTexts = new String[3];
	public String reloadText = Display.getText(1);
	public StringBuffer textBuffer = new StringBuffer();
	private Sprite gameSprite;
	private Sprite defaultSprite;
	public Sprite titleSprite;
	public Sprite entitySprite;
	private Sprite enemySprite;
	public Sprite[] sprites;
	public Sprite itemSprite;
	public Sprite extraSprite;
	/**
	 * World point the view centres on before clamping.
	 */
	private int cameraX;
	private int cameraY;
	/**
	 * Point the camera eases toward when it is not following the player.
	 */
	private int targetX;
	private int targetY;
	/**
	 * renderFrame draws nothing until loadLevel completes without an exception.
	 */
	private boolean loaded;
	private int mapWidth;
	private int mapHeight;
	/**
	 * World pixel at the top-left corner of the view, derived by clampCamera.
	 */
	public int viewX;
	public int viewY;
	public int pixelWidth;
	public int pixelHeight;
	/**
	 * Map tiles indexed [row][column]; only positive values are drawn.
	 */
	public int tiles[][];
	/**
	 * Camera limits in world pixels; setBounds covers the whole map, and the boss arena later
	 * narrows them to the arena rectangle.
	 */
	public int minX;
	public int minY;
	public int maxX;
	public int maxY;
	/**
	 * Trigger rectangles in tiles: left and top inclusive, right and bottom exclusive, as tested
	 * in checkTriggers.
	 */
	private short[] triggerLeft;
	private short[] triggerTop;
	private short[] triggerRight;
	private short[] triggerBottom;
	/**
	 * Per-trigger parameter, stored as the file byte minus one so a zero byte becomes -1.
	 */
	private short[] triggerTarget;
	public boolean[] triggerFired;
	public byte[] triggerType;
	/**
	 * Index of the type 3 trigger whose rectangle and packed target define the boss arena.
	 */
	public int arenaTrigger;
	public int lastTrigger;
	/**
	 * Number of background image copies needed to cover the view, computed in loadLevel.
	 */
	private int tilesAcross;
	private int tilesDown;
	/**
	 * Per-frame tile window computed in renderFrame and read by drawTiles.
	 */
	private static int offsetInTileX;
	private static int offsetInTileY;
	private static int firstCol;
	private static int firstRow;
	private static int endCol;
	private static int endRow;
	private static int startY;
	private static int startX;
	private static int renderStartY;
	/**
	 * Tiles that fit the view plus two for partly shown edge tiles; a 240 pixel wide view gives 10
	 * + 2 = 12 columns.
	 */
	private static int visibleCols = Display.viewWidth / 24 + 2;
	private static int visibleRows = Display.viewHeight / 24 + 2;
	private static long lastKeyTime = 0;
	/**
	 * Reset in handleKey when more than 750 ms separate two key presses.
	 */
	private static short lastTap = 0; // direction flag of the last tap, 0 once 750 ms have passed
	/**
	 * Scroll position for scrolling text, passed halved; -1 marks the text as finished.
	 */
	private int scrollOffset;
	/**
	 * Highlighted menu item; handleMenuInput sets -2 when the menu is left with the back key.
	 */
	private byte menuSelection;
	/**
	 * False while a menu waits for input; update acts on menuSelection once it is true.
	 */
	private boolean menuActive = true;
	private String menuItems[];
	private String menuTopText;
	private String menuBottomText;
	private final String pauseTitle;
	public int layerCount;

	/**
	 * Running total of actor slots reserved for spawn layers while loading.
	 */
	public short layerOffset;
	private int[] layerCol;
	private int[] layerRow;
	private int[] layerSize;
	/**
	 * First Actor.actors index of each layer's slots once loadLevel has added the loaded actor
	 * count.
	 */
	private int[] layerStart;
	/**
	 * Milliseconds until the layer may spawn again.
	 */
	private int[] layerTimer;
	public byte layerType[];
	public boolean layerActive[];

	/**
	 * Each entry references Actor.actors itself, indexed through layerStart.
	 */
	private Actor[][] layerEntities;
	/**
	 * Actor indices bucketed by screen row, 16 per row, so that lower rows draw over higher ones.
	 */
	private int[][] drawQueue;
	private int[] drawQueueCount;

	private final void parseLines(String text) {
		lineStyles = new int[16];
		for (int i = 0; i < 16; i++) {
			lineStyles[i] = -1;
		}

		lines = new String[16];
		lineCount = 0;

		StringBuffer buffer = new StringBuffer(30);

		for (int i = 0; i < text.length(); i++) {
			char c;
			if ((c = text.charAt(i)) == '<') {

				// Flushes pending text first so the style digit applies to the line that follows
				// it.
				if (buffer.length() != 0) {
					lines[lineCount] = buffer.toString();
					lineCount++;
					buffer.delete(0, buffer.length());
				}

				// i++ below skips the digit so it is not appended as text.
				lineStyles[lineCount] = Character.digit(text.charAt(i + 1), 10);
				i++;
			} else if (c == '\\') {
				char next;
				if ((next = text.charAt(i + 1)) == 'n') {
					i++;
					lines[lineCount] = buffer.toString();
					lineCount++;
					buffer.delete(0, buffer.length());
					lineStyles[lineCount] = lineStyles[lineCount - 1];
				}
			} else {
				buffer.append(c);
			}
		}
		lines[lineCount] = buffer.toString();
		lineCount++;
		lineIndex = 0;
	}

	/**
	 * Kills live, on-screen actors of types 8 to 10 when a dialog ends; the loop starts at index 1
	 * so slot 0, the player, is never touched.
	 */
	private final void clearDoneEntities() {
		for (int i = 1; i < Actor.actors.length; i++) {
			Actor actor;
			if ((actor = Actor.actors[i]) != null && actor.onScreen
					&& actor.alive) {
				if (actor.type >= 8 && actor.type <= 10) {
					actor.alive = false;
				}
			}
		}
	}

	/**
	 * Drops the dialog lines by replacing both arrays and zeroing the counters, then asks for
	 * garbage collection.
	 */
	private final void resetLists() {
		lineStyles = new int[16];
		lines = new String[16];
		lineCount = 0;
		lineIndex = 0;
		System.gc();
		System.gc();
		System.gc();
		System.gc();
	}

	/**
	 * Turns the camera centre into a top-left view position and clamps it to [min, max - view size
	 * - 1]. With minX 0, maxX 480, a 240 pixel view, centerX 120 and cameraX 400, viewX starts at
	 * 280 and is clamped to 239. Level 2 clamps vertically against the whole map height instead of
	 * minY/maxY. An area narrower or shorter than the view pins that axis to its minimum.
	 */
	private final void clampCamera() {
		visibleCols = Display.viewWidth / 24 + 2;
		visibleRows = Display.viewHeight / 24 + 2;
		viewX = cameraX - Display.centerX;
		viewY = cameraY - Display.centerY;
		int maxViewX = maxX - Display.viewWidth - 1;
		if (viewX <= minX) {
			viewX = minX;
		} else if (viewX > maxViewX) {
			viewX = maxViewX;
		}
		int maxViewY = maxY - Display.viewHeight - 1;
		if (level != 2) {
			if (viewY <= minY) {
				viewY = minY;
			} else if (viewY > maxViewY) {
				viewY = maxViewY;
			}
			if (maxY - minY < Display.viewHeight) {
				viewY = minY;
			}
		} else if (viewY <= 0) {
			viewY = 0;
		} else if (viewY + Display.viewHeight >= pixelHeight) {
			viewY = pixelHeight - Display.viewHeight - 1;
		}
		if (maxX - minX < Display.viewWidth) {
			viewX = minX;
		}
	}

	/**
	 * Loads the GAME and ENTY sprite sheets and sets per-type offsets and spacings; types 1 to 3
	 * share ENTY. It runs at load step 5 and must come before assignSprites, which copies
	 * sprites[1] to sprites[3].
	 */
	private final void initSprites() {
		spriteOffsets = new int[12];
		spriteOffsets[11] = 53;
		spriteOffsets[1] = 32 + 5;
		spriteOffsets[3] = 32 + 5;
		spriteOffsets[2] = 64 + 6;
		spriteOffsets[7] = 67 + 36;
		spriteOffsets[8] = 27 + 10;
		spriteOffsets[9] = 22 + 15;
		spriteOffsets[10] = 49 + 21;
		spriteSpacings = new int[12];
		spriteSpacings[1] = 4;
		spriteSpacings[3] = 4;
		spriteSpacings[2] = 4;
		spriteSpacings[7] = 12;
		sprites = new Sprite[12];
		Sprite gameSprite;
		gameSprite = this.gameSprite = new Sprite("GAME");
		defaultSprite = gameSprite;
		Sprite enemySprite = new Sprite("ENTY");
		sprites[2] = enemySprite;
		sprites[1] = enemySprite;
		sprites[3] = enemySprite;
		this.enemySprite = enemySprite;
		entitySprite = gameSprite;
		itemSprite = enemySprite;
	}

	/**
	 * Fills the remaining actor-type slots for the current level: types 8, 9 and 10 reuse the
	 * sheets of types 3, 1 and 2, and type 4 uses extraSprite. Levels 4, 5, 2, 7 and 8 choose
	 * extraSprite; other levels keep whatever it last held. Level -1 draws tiles with titleSprite;
	 * any other level restores the default sheet.
	 */
	private final void assignSprites() {
		sprites[7] = itemSprite;
		sprites[0] = enemySprite;
		sprites[6] = enemySprite;
		sprites[5] = sprites[6];
		sprites[8] = sprites[3];
		sprites[9] = sprites[1];
		sprites[10] = sprites[2];
		if (level == 4) {
			extraSprite = itemSprite;
		} else if (level == 5 || level == 2 || level == 7) {
			extraSprite = enemySprite;
		} else if (level == 8) {
			extraSprite = new Sprite("DNLO");
		}
		sprites[4] = extraSprite;

		if (level == -1) {
			gameSprite = titleSprite;
		} else {
			if (gameSprite != defaultSprite) {
				gameSprite = defaultSprite;
			}
		}

	}

	/**
	 * Sets camera limits to the whole map, 24 pixels per tile, so a 20 by 15 map gives 480 by 360.
	 * Level -1 limits vertical travel to 24..96.
	 */
	public final void setBounds(int levelIndex) {
		pixelWidth = mapWidth * 24;
		pixelHeight = mapHeight * 24;
		this.minX = 0;
		this.minY = 0;
		this.maxX = pixelWidth;
		this.maxY = pixelHeight;
		if (levelIndex == -1) {
			this.minY = 24;
			this.maxY = 24 + 24 * 3;
		}
	}

	/**
	 * The y test uses y - 8, so a point must lie at least 8 pixels below minY to count as inside.
	 */
	public final boolean isInside(int x, int y) {
		if (x >= this.minX && x <= this.maxX && y - 8 >= this.minY
				&& y <= this.maxY) {
			return true;
		} else
			return false;
	}

	/**
	 * Reads MAPZ in order: a count and that many tile flag bytes, a count and that many tile data
	 * bytes, a table of 4-byte offsets, then this level's width, height, background id, tiles, two
	 * ignored bytes, spawn layers, triggers and actors. It fills Actor's static arrays and this
	 * screen's layer and trigger arrays. Any exception leaves loaded false, so nothing is drawn.
	 * The background image and its repeat counts are set up afterwards either way.
	 */
	private final void loadLevel(int levelIndex) {

		score = 0;

		// Old references and level arrays are cleared and the state reset before the new level's
		// sprites are assigned and its data read.
		Actor.clearRefs();
		unload();
		resetState();
		assignSprites();

		System.gc();

		this.loaded = false;

		int rows = 0;

		try {
			DataInputStream stream;
			InputStream stream2 = getClass().getResourceAsStream("/MAPZ");
			Actor.tileFlags = new byte[(stream = new DataInputStream(stream2))
					.readUnsignedByte()];
			for (int i = 0; i < Actor.tileFlags.length; i++) {
				Actor.tileFlags[i] = stream.readByte();
			}
			Actor.tileData = new byte[stream.readUnsignedByte()];
			for (int i = 0; i < Actor.tileData.length; i++) {
				Actor.tileData[i] = stream.readByte();
			}
			// Skips the offset entries of earlier levels (numbered from 1); the offset that is
			// read is counted from the end of its own entry.
			stream.skipBytes((levelIndex - 1) * 4);
			stream.skipBytes(stream.readInt());
			this.mapWidth = stream.readUnsignedByte();
			this.mapHeight = stream.readUnsignedByte();
			this.backgroundId = stream.readUnsignedByte();
			this.minX = 0;
			this.minY = 0;
			this.pixelWidth = this.mapWidth * 24;
			this.pixelHeight = this.mapHeight * 24;
			this.setBounds(levelIndex);

			rows = 0;

			if (levelIndex == -1) {
				rows = 1;
			}
			// Level -1 gets one extra row, left zero, below the map data.
			this.tiles = new int[this.mapHeight + rows][this.mapWidth];
			for (int i = 0; i < this.mapHeight; i++) {
				for (int j = 0; j < this.mapWidth; j++) {
					// Tiles are read as signed bytes row by row; drawTiles skips values of zero or
					// below.
					this.tiles[i][j] = stream.readByte();
				}
			}
			stream.readUnsignedByte();
			stream.readUnsignedByte();

			this.layerCount = stream.readUnsignedByte();
			this.layerCol = new int[this.layerCount];
			this.layerRow = new int[this.layerCount];
			this.layerStart = new int[this.layerCount];
			this.layerTimer = new int[this.layerCount];
			this.layerType = new byte[this.layerCount];
			this.layerSize = new int[this.layerCount];
			this.layerActive = new boolean[this.layerCount];
			this.layerEntities = new Actor[this.layerCount][];
			this.layerOffset = 0;

			// Each layer reserves a run of actor slots: two for type 7 and layerSize for any
			// other. Sizes 3, type 7 and 2 give starts 0, 3 and 5 and a layerOffset of 7.
			for (int i = 0; i < this.layerCount; i++) {
				readLayer(stream, i);
				layerStart[i] = layerOffset;
				int count = (layerType[i] == 7) ? 2 : layerSize[i];
				layerOffset += count;
			}

			short triggerCount = (short) stream.readUnsignedByte();
			triggerLeft = new short[triggerCount];
			triggerTop = new short[triggerCount];
			triggerRight = new short[triggerCount];
			triggerBottom = new short[triggerCount];
			triggerFired = new boolean[triggerCount];
			triggerType = new byte[triggerCount];
			triggerTarget = new short[triggerCount];

			for (int i = 0; i < triggerCount; i++) {
				triggerType[i] = (byte) stream.readUnsignedByte();
				triggerLeft[i] = (short) stream.readUnsignedByte();
				triggerTop[i] = (short) stream.readUnsignedByte();
				triggerRight[i] = (short) stream.readUnsignedByte();
				triggerBottom[i] = (short) stream.readUnsignedByte();
				// The minus one maps a zero byte to -1, which trigger types 1 and 4 treat as no
				// parameter.
				triggerTarget[i] = (short) (stream.readUnsignedByte() - 1);
				triggerFired[i] = false;
				// The type 3 trigger starts as fired, so checkTriggers stops at it; its rectangle
				// and packed target later define the boss arena.
				if (triggerType[i] == 3) {
					arenaTrigger = i;
					triggerFired[i] = true;
				}
			}

			Actor.spawnCount = 0;
			int count = stream.readUnsignedByte();
			rows = 0;

			if (levelIndex == 4) {
				rows = 4;
			}

			// Slots are laid out as loaded actors, then layer slots, then four boss segments on
			// level 4.
			Actor.actors = new Actor[count + layerOffset + rows];
			for (int i = 0; i < count; i++) {

				Actor.actors[i] = new Actor((short) i, (short) 1, (byte) 0,
						(byte) 0);

				Actor.actors[i].load(stream);

				// A type 4 actor becomes the boss; setupBoss runs before the snapshot is copied,
				// so the snapshot holds the configured boss.
				if (Actor.actors[i].type == 4) {
					Actor.boss = Actor.actors[i];
					Actor.bossSnapshot = new Actor((short) i, (short) 1, (byte) 0,
							(byte) 0);
					Actor.setupBoss(levelIndex);
					Actor.boss.copyTo(Actor.bossSnapshot);
				}
			}
			stream2.close();
			// Slot 0 of the map data is the player.
			Actor.player = Actor.actors[0];
			// Layer slots are created dead at the layer's tile; a negative size still reserves one
			// slot here.
			for (int i = 0; i < this.layerCount; i++) {
				int size = (layerType[i] == 7) ? 2
						: (layerSize[i] < 0) ? 1 : layerSize[i];
				for (int j = count + layerStart[i]; j < count
						+ layerStart[i] + size; j++) {
					Actor.actors[j] = new Actor((short) j, (short) 1,
							layerType[i], (byte) 0);
					Actor.actors[j].alive = false;
					Actor.actors[j].spawnTileX = layerCol[i];
					Actor.actors[j].spawnTileY = layerRow[i];
					// A type 7 layer stores its size byte as facing and speed, and twice that as
					// its frame, so size 3 gives frame 6.
					if (layerType[i] == 7) {
						Actor.actors[j].facing = (byte) layerSize[i];
						Actor.actors[j].frame = (byte) layerSize[i] << 1;
						Actor.actors[j].speed = layerSize[i];
					}
				}
			}

			// Adding the loaded count makes layerStart index Actor.actors directly; with 10 loaded
			// actors, starts 0, 3 and 5 become 10, 13 and 15.
			for (int i = 0; i < this.layerCount; i++) {
				this.layerEntities[i] = Actor.actors;
				layerStart[i] += count;
			}

			// boot is pre-incremented, so the four extra slots receive boss segments 0 to 3.
			int boot = -1;
			for (int i = count + layerOffset; i < count + layerOffset + rows; i++) {
				if (levelIndex == 4) {
					Actor.actors[i] = Actor.bossSegments[++boot];
				}
			}
			loaded = true;
		} catch (Exception e) {
			e.printStackTrace();
			loaded = false;
		}
		transitioning = false;
		// The background file name is "GND" followed by the decimal background id.
		backgroundImage = Display
				.loadImage(new StringBuffer().append("GND").append(backgroundId)
						.toString());
		if (backgroundImage != null) {
			// Copies needed per axis: one extra when the image divides the view, two otherwise. A
			// 240 wide view needs 3 + 2 = 5 copies of a 64 wide image and 3 + 1 = 4 of an 80 wide
			// one.
			tilesAcross = Display.viewWidth / backgroundImage.getWidth();
			tilesDown = Display.viewHeight / backgroundImage.getHeight();
			if (Display.viewHeight % backgroundImage.getHeight() == 0)
				tilesDown++;
			else
				tilesDown += 2;
			if (Display.viewWidth % backgroundImage.getWidth() == 0)
				tilesAcross++;
			else
				tilesAcross += 2;
			if (levelIndex == -1) {
				tilesDown = 1;
			}
		}
	}

	/**
	 * Walks the visible tile window from its bottom-right tile backwards, stepping x and y down by
	 * 24 from the starting positions that renderFrame computed. Tile 38 is filled with a flat
	 * colour instead of a sprite frame, and level -1 draws with titleSprite.
	 */
	private final void drawTiles(Graphics g) {
		int y = renderStartY;
		for (int row = endRow; --row >= firstRow;) {
			int x = startX;
			for (int col = endCol; --col >= firstCol;) {
				int tile;
				if ((tile = tiles[row][col]) > 0) {
					if (level != -1) {
						if (tile == 38) {
							g.setClip(x, y, 24, 24);
							g.setColor(7904997);
							g.fillRect(x, y, 24, 24);
						} else {
							this.gameSprite.draw(g, x, y, tile);
						}
					} else {
						this.titleSprite.draw(g, x, y, tile);
					}
				}
				x -= 24;
			}
			y -= 24;
		}
	}

	/**
	 * Offsets the first copy by the view position modulo the image size so the background scrolls
	 * with the map; viewX 100 with a 64 wide image starts at -36.
	 */
	private final void drawBackground(Graphics g) {
		int width = backgroundImage.getWidth();
		int height = backgroundImage.getHeight();
		int startX = -(viewX % width);
		int startY = -(viewY % height);
		for (int col = tilesAcross; --col >= 0; startX += width) {
			int y = startY;
			for (int row = tilesDown; --row >= 0; y += height) {
				g.drawImage(backgroundImage, startX, y, 0);
			}
		}
	}

	/**
	 * Moves the camera, clamps it, works out the visible tile window, then draws the layers back
	 * to front. Actors are bucketed by tile row so lower rows cover higher ones, and sparks are
	 * drawn row by row between them. Projectiles, the aim marker and any target ring come last.
	 */
	private final void renderFrame(Graphics g) {
		if (!this.loaded)
			return;
		if (this.cameraFollow) {
			Actor player = Actor.player;
			// During player phase 2 the target is the midpoint between Actor's aim point and the
			// player, and the camera covers an eighth of the remaining gap each frame: from 100
			// toward 180 it moves 10.
			if (player.phase == 2) {
				this.targetX = Actor.cameraX + player.posX >> 1;
				this.targetY = Actor.cameraY + player.posY >> 1;
				this.cameraX += this.targetX - this.cameraX >> 3;
				this.cameraY += this.targetY - this.cameraY >> 3;
				this.cameraLerp = true;
			} else if (this.cameraLerp) {
				if (Math.abs(cameraY - player.posY) <= 4
						&& Math.abs(cameraX - player.posX) <= 4) {
					cameraLerp = false;
				} else {
					this.cameraY += player.posY - this.cameraY >> 2;
					this.cameraX += player.posX - this.cameraX >> 2;
				}
			} else {
				this.cameraX = player.posX;
				this.cameraY = player.posY;
			}
		} else {
			this.cameraX += (this.targetX - this.cameraX) / 4;
			this.cameraY += (this.targetY - this.cameraY) / 4;
		}
		clampCamera();
		// With viewX 100, offsetInTileX is 4 and firstCol is 4.
		offsetInTileX = this.viewX % 24;
		offsetInTileY = this.viewY % 24;
		firstCol = this.viewX / 24;
		firstRow = this.viewY / 24;
		endCol = firstCol + visibleCols;
		endRow = firstRow + visibleRows;
		if (endRow > this.mapHeight)
			endRow = this.mapHeight;
		if (endCol > mapWidth)
			endCol = this.mapWidth;
		startY = -offsetInTileY;
		// drawTiles runs right to left, so x starts at the last visible column: 12 columns with
		// offset 4 give 11 * 24 - 4 = 260.
		startX = (endCol - firstCol - 1) * 24 - offsetInTileX;
		renderStartY = (endRow - firstRow - 1) * 24 - offsetInTileY;
		g.setClip(0, 0, Display.viewWidth, Display.viewHeight);
		// Level -1 draws on black, 72 pixels lower, over a fixed five-row band.
		if (level == -1) {
			g.setColor(0);
			g.fillRect(0, 0, Display.viewWidth, Display.viewHeight);
			g.translate(0, 72);
			firstRow = 0;
			endRow = 5;
			startY = -24;
			cameraY = 0;
		}
		drawBackground(g);
		drawTiles(g);
		drawDeadBodies(g);
		drawPickups(g);
		Actor[] actors;
		Actor projectile;
		clearDrawQueue();
		// Every slot of Actor.actors must hold an actor, since each is dereferenced.
		for (int i = (actors = Actor.actors).length; --i >= 0;) {
			if (actors[i].onScreen && actors[i].alive) {
				queueDraw(actors[i].tileY - firstRow, i);
			}
		}
		for (int row = firstRow; row < endRow; row++) {
			drawQueued(g, row - firstRow);
			drawSparks(g, row);
		}
		for (int i = (actors = Actor.projectiles).length; --i >= 0;) {
			// Projectiles in phase 3 take their frame from the animation clock.
			if ((projectile = actors[i]).phase == 3) {
				projectile.frame = entitySprite.frameAt(projectile.animTick, 0);
			}
			if (projectile.alive) {
				entitySprite.draw(
						g,
						projectile.posX - this.viewX,
						projectile.posY - this.viewY,
						projectile.frame);
			}
		}
		g.setClip(0, 0, Display.viewWidth, Display.viewHeight);
		// Aim point in screen coordinates; with a target a ring is drawn whose colour reflects its
		// health (full, at least half, below half), otherwise a small cross.
		int aimX = Actor.cameraX - this.viewX;
		int aimY = Actor.cameraY - this.viewY;
		if (Actor.target != null) {
			short health = Actor.target.health;
			short maxHealth = Actor.target.maxHealth;
			g.setColor(health == maxHealth ? 52479
					: health >= maxHealth >> 1 ? 16776960 : 16737792);
			if (Actor.target.type == 5)
				g.setColor(16737792);
			drawTarget(g, aimX, aimY, 6);
		} else {
			g.setColor(16777113);
			g.drawLine(aimX - 1, aimY, aimX + 1, aimY);
			g.drawLine(aimX, aimY - 1, aimX, aimY + 1);
		}
		// Undoes the level -1 translation so later drawing starts at the origin.
		if (level == -1)
			g.translate(0, -g.getTranslateY());
	}

	/**
	 * Draws a circle of the given radius with short ticks across it at the four compass points and
	 * a tiny cross at the centre.
	 */
	private static final void drawTarget(Graphics g, int x, int y, int radius) {
		int diameter = radius << 1;
		g.drawArc(x - radius, y - radius, diameter, diameter, 0, 360);
		g.drawLine(x - radius - 1, y, x - radius + 1, y);
		g.drawLine(x + radius - 1, y, x + radius + 1, y);
		g.drawLine(x, y - radius - 1, x, y - radius + 1);
		g.drawLine(x, y + radius - 1, x, y + radius + 1);
		g.drawLine(x - 1, y, x + 1, y);
		g.drawLine(x, y - 1, x, y + 1);
	}

	private final void startFlash(int dir) {
		elapsed = 0;
		flashing = true;
		direction = dir;
	}

	/**
	 * Blinks a direction arrow for two seconds. Odd directions place it at a quarter or three
	 * quarters of the width, even ones at a quarter or three quarters of the height; direction 3
	 * puts it at half of centerX. The wedge is a 90 degree arc starting at 225 - 90 * direction,
	 * so values above 3 wrap to the same angle. The arrow shows while elapsed >> 9 is even (0 to
	 * 511 ms, then 1024 to 1535), drawn first in black 2 pixels down-right as a shadow. In the
	 * other intervals directions above 3 show text 19.
	 */
	private final void drawFlash(Graphics g) {
		int centerX = 0, centerY = 0;
		centerX = ((direction & 1) != 0) ? ((direction & 3) == 3) ? Display.centerX >> 1
				: Display.centerX + (Display.centerX >> 1)
				: Display.centerX;
		centerY = ((direction & 1) == 0) ? ((direction & 3) == 0) ? Display.centerY >> 1
				: Display.centerY + (Display.centerY >> 1)
				: Display.centerY;
		int ofX = Actor.dirX[direction & 3] / 100 - 8;
		int ofY = Actor.dirY[direction & 3] / 100 - 8;
		g.setClip(0, 0, Display.viewWidth, Display.viewHeight);
		if (((elapsed >> 9) + 1 & 1) > 0) {
			g.setColor(0);
			g.fillArc(
					centerX + 2 + ofX,
					centerY + 2 + ofY,
					16,
					16,
					225 - 90 * direction,
					90);
			g.fillRect(
					centerX - 4 + 2,
					centerY - 4 + 2,
					4 << 1,
					4 << 1);
			g.setColor(16737792);
			g.fillArc(centerX + ofX, centerY + ofY,
					16, 16, 225 - 90 * direction, 90);
			g.fillRect(
					centerX - 4,
					centerY - 4,
					4 << 1,
					4 << 1);
		} else {
			if (direction > 3) {
				int footerHeight = 0;
				if ((direction & 1) != 0) {
					footerHeight = -(Display.fontHeight >> 1);
				}
				Display.drawText(g, Display.getText(19), centerX, centerY + footerHeight, 1);
			}
		}
		// elapsed only advances through updateTimer, which paint calls in state 0.
		if (this.elapsed > 2000) {
			this.flashing = false;
		}
	}

	/**
	 * Starts the message just off the right edge, at the view width plus its own width.
	 */
	public final void showMessage(int i) {
		this.message = Display.getText(i);
		this.elapsed = 0;
		this.messageVisible = true;
		this.messageWidth = this.message.length() * Display.charWidth;
		this.messageX = Display.viewWidth + this.messageWidth;
	}

	/**
	 * Eases the message an eighth of the way to the centre, then toward one text width past the
	 * left edge, and hides it there. From 400 with centerX 120 the first step is -35; the
	 * arithmetic shift rounds negative steps down, so the final position is reached.
	 */
	private final void drawMessage(Graphics g) {
		if (this.messageX > Display.centerX + 2) {
			this.messageX += Display.centerX - this.messageX >> 3;
		} else {
			this.messageX += -this.messageWidth - this.messageX >> 3;
		}
		Display.drawText(g, this.message, this.messageX, Display.centerY, 1);
		if (this.messageX <= -this.messageWidth)
			this.messageVisible = false;
	}

	/**
	 * Corpses are drawn with the sprite sheet of their actor type, so sprites must be filled for
	 * every type that can die.
	 */
	private final void drawDeadBodies(Graphics g) {
		Actor[] corpses = Actor.deadBodies;
		Actor corpse;
		for (int i = Actor.deadBodyCount; --i >= 0;) {
			if ((corpse = corpses[i]).onScreen) {
				this.sprites[corpse.type].draw(
						g,
						corpse.posX - this.viewX,
						corpse.posY - this.viewY,
						corpse.frame);
			}
		}
	}

	/**
	 * Pickup frames are offset by spriteOffsets[11] within the entity sheet.
	 */
	private final void drawPickups(Graphics g) {
		Actor[] pickups = Actor.pickups;
		Actor pickup;
		for (int i = pickups.length; --i >= 0;) {
			if ((pickup = pickups[i]).alive && pickup.onScreen) {
				this.entitySprite
						.draw(g,
								pickup.posX - this.viewX,
								(pickup.posY - this.viewY),
								(pickup.frame + this.spriteOffsets[11]));
			}
		}
	}

	/**
	 * row is an absolute tile row, compared with each spark's tileY.
	 */
	private final void drawSparks(Graphics g, int row) {
		Actor[] sparks = Actor.sparks;
		Actor spark;
		for (int i = Actor.sparks.length; --i >= 0;) {
			if ((spark = sparks[i]).alive && row == spark.tileY) {
				this.entitySprite.draw(
						g,
						spark.posX - this.viewX,
						(spark.posY - this.viewY),
						spark.frame);
			}
		}
	}

	/**
	 * Drops sprite, image, draw queue and text buffer references; drawing needs initSprites and
	 * allocDrawQueue again afterwards.
	 */
	public final void release() {
		if (this.sprites != null) {
			for (int i = 0; i < this.sprites.length; i++)
				this.sprites[i] = null;
			this.sprites = null;
		}
		this.loaded = false;
		this.backgroundImage = this.image = null;
		this.gameSprite = this.defaultSprite = null;
		this.titleSprite = this.enemySprite = this.entitySprite = this.itemSprite = null;
		this.drawQueue = null;
		this.drawQueueCount = null;
		this.textBuffer = null;
	}

	/**
	 * Only the first nine entries of levelTextStart are filled; the level number comes from
	 * Display.level.
	 */
	public GameScreen(MainCanvas canvas) {
		levelTextStart = new int[15];
		levelTextStart[0] = 95;
		levelTextStart[1] = 100;
		levelTextStart[2] = 103;
		levelTextStart[3] = 105;
		levelTextStart[4] = 108;
		levelTextStart[5] = 111;
		levelTextStart[6] = 112;
		levelTextStart[7] = 115;
		levelTextStart[8] = 117;
		this.hudTexts = new String[3];
		this.reloadText = Display.getText(1);
		this.textBuffer = new StringBuffer();
		this.menuSelection = 0;
		this.menuActive = true;
		this.pauseTitle = Display.getText(46);
		this.host = canvas;
		this.level = Display.level;
		inputFlags = 0;
		score = 0;
		nextLifeScore = 5000;
		frameDelta = 0;
		lastTime = 0L;
		prevTime = 0L;
		showPlayer = false;
		elapsed = 1500;
		messageVisible = false;
		timer = 0;
		System.gc();
	}

	/**
	 * Finds the first trigger whose tile rectangle holds the player's tile. An already fired match
	 * returns false without looking further; otherwise the trigger is marked fired and handled by
	 * type. Types 5 and 6 re-arm themselves; types 1, 5, 6 and 7 return false. Any other type
	 * clears the flash and sliding message and returns true.
	 */
	public final boolean checkTriggers() {
		short type = -1;
		short target = 0;
		short trigger = 0;
		Actor player = Actor.player;
		short index;
		for (index = 0; index < triggerLeft.length; index++) {
			if (player.tileX >= triggerLeft[index]
					&& player.tileY >= triggerTop[index]
					&& player.tileX < triggerRight[index]
					&& player.tileY < triggerBottom[index]) {
				if (triggerFired[index]) {
					return false;
				}
				triggerFired[index] = true;
				trigger = index;
				type = triggerType[index];
				target = triggerTarget[index];
				break;
			}
		}
		if (type < 0) {
			return false;
		}
		this.lastTrigger = trigger;
		// Type 5 re-arms every time; once timer has run out it activates every type 7 spawn layer
		// and restarts the timer. Starting from -10000 the first entry both shows message 3 and
		// activates them.
		if (type == 5) {
			this.triggerFired[trigger] = false;
			if (this.timer <= -7000 && !this.messageVisible) {
				this.showMessage(3);
			}
			if (this.timer <= 0) {
				this.timer = 3000;
				for (int k = this.layerCount; --k >= 0;) {
					if (this.layerType[k] == 7) {
						this.layerActive[k] = true;
					}
				}
				return false;
			}
			return false;
		}
		if (type == 1) {
			// Type 1 sets the respawn point to the rectangle centre in pixels: left 2 and right 4
			// give (48 + 96) >> 1 = 72.
			Actor.startX = this.triggerLeft[trigger] * 24 + this.triggerRight[trigger] * 24 >> 1;
			Actor.startY = this.triggerTop[trigger] * 24 + this.triggerBottom[trigger] * 24 >> 1;

			player.speed = (byte) (target < 0 ? 2 : target);
			this.showMessage(84);
			return false;
		} else if (type == 6) {
			this.triggerFired[trigger] = false;
			this.startFlash(target);
			return false;
		} else if (type == 7) {

			return false;
		} else if (type == 0) {
			// A zero parameter first plays a dialog and sets nextState 6, which paint enters when
			// the closing bars finish; any other value goes straight to the results screen.
			if (target == 0) {
				this.nextState = 6;
				this.setMessageId(levelTextStart[this.level] - 1);
			} else
				this.setState((byte) 6);
		} else if (type == 2) {
			Actor[] projectiles = Actor.projectiles;
			for (int i = 0; i < Actor.projectiles.length; i++) {
				projectiles[i].alive = false;
			}

			Actor.boss.attacking = true;
			player.animTick = 0;
			player.originX = player.posX;
			player.originY = player.posY;

			// The arena point packs a tile offset in the type 3 trigger's parameter: the low four
			// bits add columns and the rest add rows, with 12 added for the tile centre. Left 5
			// with parameter 0x23 gives column 8, x = 204.
			player.targetX = (this.triggerLeft[this.arenaTrigger] + (this.triggerTarget[this.arenaTrigger] & 15))
					* 24
					+ 12;
			player.targetY = (this.triggerTop[this.arenaTrigger] + (this.triggerTarget[this.arenaTrigger] >> 4))
					* 24
					+ 12;

			// The walk in paint phase 3 covers this distance over 3000 ms.
			player.velX = player.targetX - player.posX;
			player.velY = player.targetY - player.posY;

			this.targetX = Actor.boss.posX + player.targetX >> 1;
			this.targetY = Actor.boss.posY + player.targetY >> 1;

			if (this.level == -1)
				this.targetY = this.cameraY;
			// Removes every actor except types 0, 4 and 7 before the boss fight.
			for (int i = 0; i < Actor.actors.length; i++) {
				if (Actor.actors[i].type != 0
						&& Actor.actors[i].type != 4
						&& Actor.actors[i].type != 7) {
					Actor.actors[i].alive = false;
					Actor.actors[i].onScreen = false;
				}
			}
			this.cameraFollow = false;
			player.onScreen = true;
			// setMessageId sets phase 1, and phase 3 overrides it, so the walk runs first and the
			// loaded message plays after it.
			this.setMessageId(levelTextStart[this.level] - 2);
			this.phase = 3;
		} else if (type == 4) {
			this.targetX = this.cameraX;
			this.targetY = this.cameraY;
			// Type 4 keeps the camera in place and plays the previous level's base text plus the
			// parameter, with -1 treated as 0.
			this.setMessageId(levelTextStart[this.level - 1]
					+ (target < 0 ? 0 : target));
		}
		this.flashing = false;
		this.messageVisible = false;
		return true;
	}

	/**
	 * Starts a scripted dialog: the bars open in phase 1, then parseLines splits this message.
	 */
	public final void setMessageId(int messageId) {
		this.transitioning = true;
		this.phase = 1;
		this.phaseTime = 0;
		this.message = Display.getText(messageId);
		this.flashing = false;
		this.messageVisible = false;
	}

	/**
	 * Resets per-level flags; timer -10000 makes the first type 5 trigger act and show its message
	 * at once.
	 */
	private final void resetState() {
		score = 0;
		viewX = viewY = 3;
		this.loaded = false;
		this.transitioning = false;
		inputFlags = 0;
		this.messageVisible = false;
		this.flashing = false;
		this.timer = -10000;
		this.direction = 0;
		this.transitioning = false;
		this.phase = 2;
		this.phaseTime = 0;
		this.cameraFollow = true;
		this.cameraLerp = true;
		inputFlags = 0;
		this.lastTrigger = -1;
		this.arenaTrigger = -1;
	}

	/**
	 * Advances the current state by step milliseconds; many cases wait on inputFlags, elapsed or
	 * transitionDone before calling setState.
	 */
	public final void update(int step) {
		tickStep = step;
		switch (state) {
		case 0:
			// Game ticks pause while a transition runs; inputFlags exactly 128 opens the pause
			// menu.
			if (this.transitioning)
				return;
			this.timer -= tickStep;
			if (Actor.player.state != 34) {
				if (inputFlags != 128)
					Actor.tick(tickStep);
				else
					setState((byte) 1);
				return;
			}
			// Player state 34 ends a life: with lives left the level intro replays (state 3),
			// otherwise closing bars (state 15) lead to game over (state 7).
			this.showPlayer = true;
			if (Actor.lives >= 0) {
				this.nextState = 0;
				setState((byte) 3);
			} else {
				this.nextState = 7;
				setState((byte) 15);
			}
			break;
		case 1:
			if (!menuActive) {
				handleMenuInput();
				return;
			}
			// Pause menu items map to 0 resume, 1 sound, 2 quit confirmation, 3 help text; -2
			// comes from the back key and also resumes.
			if (menuSelection == 2) {
				nextState = 12;
				setState((byte) 16);
				return;
			}
			if (this.menuSelection == -2 || this.menuSelection == 0) {
				this.nextState = 0;
			} else if (this.menuSelection == 3) {
				this.nextState = 14;
				scrollOffset = 10;
				message = Display.getText(93);
			}

			// Toggling sound relabels item 1 and leaves the menu open for more input.
			if (menuSelection == 1) {
				Display.soundOn = !Display.soundOn;
				menuItems[1] = Display.getText(75 + (Display.soundOn ? 0 : 1));
				if (Display.soundOn)
					Display.playSound(6, false);
				menuActive = false;
				return;
			}
			this.showPlayer = true;
			this.setState(this.nextState);
			break;
		case 5:
			// The title screen waits for inputFlags 128 before loading the level and starting its
			// intro.
			if (inputFlags != 128)
				return;
			Display.loadStep = 0;
			this.image = null;
			System.gc();
			this.loadLevel(this.level);
			this.hudTexts[0] = "x" + Actor.lives;
			this.hudTexts[1] = "";
			this.targetX = this.cameraX = Actor.player.posX;
			this.targetY = this.cameraY = Actor.player.posY;
			this.showPlayer = false;
			this.nextState = 0;
			this.setState((byte) 3);
			break;
		case 6:
			// Results advance after 3000 ms and a confirm, or at once in replay mode; progress is
			// saved only outside replay.
			if (this.elapsed >= 3000 && inputFlags == 128
					|| Display.replayMode) {
				bonusGiven = false;
				this.level++;
				if (!Display.replayMode) {
					Display.levelCount = this.level;
					Display.startLives = Actor.lives;
					Display.hasSave = true;
					Display.save(false);
				}

				// Past level 8 the game is complete and state 12 hands control back to the host.
				if (level > 8) {
					nextState = 5;
					setState((byte) 12);
					if (!Display.replayMode) {
						Display.gameCompleted = true;
						Display.completionFlag = true;
					}
					return;
				}
				// State 4 closes the bars and then enters nextState.
				if (Display.replayMode) {
					nextState = 12;
					setState((byte) 4);
					return;
				} else {
					this.nextState = 5;
					this.setState((byte) 4);
				}
			}
			break;
		case 7:
			this.updateTimer();
			// The game-over menu appears after 4500 ms; retry restores lives and subtracts this
			// level's score from the total, floored at 0.
			if (this.elapsed > 4500) {
				if (!this.menuActive) {
					handleMenuInput();
					return;
				}
				this.setState((byte) 4);
				if (this.menuSelection == 0) {
					this.nextState = 5;
					Actor.lives = (byte) (3 - Display.difficulty);
					Actor.healthCap = 6;
					Display.totalScore -= this.score;
					if (Display.totalScore < 0)
						Display.totalScore = 0;
					this.score = 0;
				} else if (this.menuSelection == 1) {
					this.nextState = 12;
				}
			}
			break;
		case 13:
			updateLoading();
			return;
		case 12:
			// Frees game resources and hands control back to the host with a state that depends on
			// replay progress.
			Actor.releaseAll();
			Display.releaseResources();
			this.unload();
			this.release();
			if (Display.replayMode) {
				if (level > Display.levelCount)
					host.setState(69);
				else
					host.setState(32);
			} else {
				host.setState(67);
			}
			break;
		case 15:
			// Waits for the closing bars of state 15 before entering nextState.
			if (phase != 1)
				return;
			if (transitionDone)
				setState(nextState);
			break;
		}
	}

	/**
	 * Spreads loading over several update calls: step 0 frees memory, steps 1 to 4 each preload
	 * two resources, step 5 builds sprites, and step 6 sets up actors and the draw queue and moves
	 * to state 5.
	 */
	private final void updateLoading() {
		if (Display.loadStep == 0) {
			Display.releaseResources();
			this.unload();
			System.gc();
			System.gc();
		}
		switch (Display.loadStep) {
		case 1:
			Display.preload(6, 0, 0);
			Display.preload(9, 0, 0);
			break;
		case 2:
			Display.preload(7, 0, 0);
			Display.preload(8, 0, 0);
			break;
		case 3:
			Display.preload(3, 0, 0);
			Display.preload(10, 0, 0);
			break;
		case 4:
			Display.preload(4, 0, 0);
			Display.preload(5, 0, 0);
			break;
		}
		if (Display.loadStep == 5) {
			System.gc();
			initSprites();
		} else if (Display.loadStep == 6) {
			Actor.initLevel(this);
			allocDrawQueue();
			setState((byte) 5);
		}
		// Adds 1 while the next step fits in loadSteps, otherwise adds loadSteps: with 7 steps, 6
		// goes to 7 and 7 jumps to 14.
		Display.loadStep += Display.loadStep + 1 <= Display.loadSteps ? 1 : Display.loadSteps;
	}

	/**
	 * Drops all per-level arrays so the next loadLevel starts empty; layerCount 0 keeps later
	 * layer loops from running.
	 */
	public final void unload() {
		this.timer = 0;
		this.extraSprite = null;
		this.backgroundImage = null;
		this.lineStyles = null;
		this.tiles = null;
		this.lines = null;
		this.triggerLeft = this.triggerTop = this.triggerRight = this.triggerBottom = null;
		this.triggerFired = null;
		this.triggerType = null;
		this.layerCol = null;
		this.layerRow = null;
		this.layerSize = null;
		this.layerStart = null;
		this.layerTimer = null;
		this.layerType = null;
		this.layerActive = null;
		if (this.layerEntities != null) {
			for (int i = 0; i < this.layerEntities.length; i++) {
				this.layerEntities[i] = null;
			}
		}
		this.layerEntities = null;
		this.layerCount = 0;
		this.loaded = false;
		System.gc();
	}

	/**
	 * Sets key bits, and a second press of the same direction within 750 ms of the previous key
	 * press, while playing, picks a target in that direction. Pressing key 2 twice quickly calls
	 * findTarget(3).
	 */
	public final void handleKey(int keyCode) {
		if (System.currentTimeMillis() - lastKeyTime > 750)
			lastTap = 0;
		if (keyCode == 2) {
			if (lastTap == 8 && state == 0) {
				Actor.target = Actor.findTarget(3);
				lastTap = 0;
			} else
				lastTap = 8;
			inputFlags |= 8;
		} else if (keyCode == 5) {
			if (lastTap == 4 && state == 0) {
				Actor.target = Actor.findTarget(1);
				lastTap = 0;
			} else
				lastTap = 4;
			inputFlags |= 4;
		} else if (keyCode == 6) {
			if (lastTap == 2 && state == 0) {
				Actor.target = Actor.findTarget(2);
				lastTap = 0;
			} else
				lastTap = 2;
			inputFlags |= 2;
		} else if (keyCode == 1) {
			if (lastTap == 1 && state == 0) {
				Actor.target = Actor.findTarget(0);
				lastTap = 0;
			} else
				lastTap = 1;
			inputFlags |= 1;
		} else if (keyCode == 8) {
			// Key 8 sets 0x10, which speeds text and confirms menus and skip screens.
			inputFlags |= 0x10;
		} else if (keyCode == -50) {
			// toggles flag 0x20 and clears every other flag
			inputFlags = (short) (inputFlags & 0x20 ^ 0x20);
			// On the title screen, while text is still scrolling, the left footer label swaps
			// between texts 89 and 47.
			if (state == 5)
				if (message != null && scrollOffset >= 0)
					hudTexts[0] = (inputFlags & 0x20) != 0 ? Display.getText(89) : Display.getText(47);
		} else if (keyCode == -51) {
			// Key -51 replaces every bit with the lone confirm/back value 128.
			inputFlags = 128;
		}
		lastKeyTime = System.currentTimeMillis();
	}

	/**
	 * Clears only the bit of a released key; 0x20 and 128 stay until other code clears them.
	 */
	public static final void releaseKey(int keyCode) {
		if (keyCode == 2) {
			inputFlags &= ~8;
		} else if (keyCode == 5) {
			inputFlags &= ~4;
		} else if (keyCode == 6) {
			inputFlags &= ~2;
		} else if (keyCode == 1) {
			inputFlags &= ~1;
		} else if (keyCode == 8) {
			inputFlags &= ~0x10;
		}
	}

	/**
	 * Slides three result lines down from the top as elapsed goes from 0 to 3000; with centerY 160
	 * the first line ends at y 100 and is at 50 after 1500 ms. Holding 0x20 or 0x10 adds 80 ms per
	 * frame. When elapsed first caps, inputFlags is cleared so keys pressed during the slide do
	 * not count as the confirm update waits for.
	 */
	private final void drawResults(Graphics g) {
		g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
		updateTimer();
		renderFrame(g);
		drawBars(g, Display.viewHeight >> 2, Display.viewHeight
				- (Display.viewHeight >> 2));
		int y = 3 * Display.viewHeight >> 2;
		y -= 5;
		int offsetX = Display.viewWidth >> 1;
		if ((inputFlags & 32) != 0 || (inputFlags & 16) != 0)
			elapsed += 80;
		if (elapsed > 3000) {
			elapsed = 3000;
			if (!bonusGiven)
				inputFlags = 0;
			bonusGiven = true;
		}
		Display.drawText(g,
				Display.getText(level < 8 ? 4 : 10),
				offsetX,
				this.elapsed * ((Display.centerY >> 1) + 20) / 3000,
				9);
		Display.drawText(g,
				new StringBuffer()
						.append(Display.getText(57))
						.append(": $$$ ")
						.append(this.score)
						.toString(),
				offsetX,
				this.elapsed * (10 + Display.centerY) / 3000,
				9);
		Display.drawText(g,
				new StringBuffer()
						.append(Display.getText(58))
						.append(": $$$ ")
						.append(Display.totalScore)
						.toString(),
				offsetX,
				this.elapsed * y / 3000,
				9);
		Display.drawText(g, Display.getText(48), Display.viewWidth - 5, Display.viewHeight - 5, 10);
	}

	/**
	 * Draws lives, a boss health bar or hudTexts[2], health or shield icons, the weapon icon with
	 * its text, and remaining shots or the reload text.
	 */
	private final void drawHud(Graphics g) {
		if (this.transitioning && this.phase != 1 && this.phase != 2)
			return;
		byte phase = Actor.player.phase;
		int iconX = 2 + (entitySprite.widths[70] + 5);
		Display.drawText(g, this.hudTexts[0], 2, 3, 0);
		if (Actor.boss != null) {
			if (Actor.boss.attacking) {
				int barY = Display.fontHeight
						+ (6 - 2);
				int barX = this.hudTexts[0].length() * Display.charWidth
						+ 2;
				g.setClip(0, 0, Display.viewWidth, Display.viewHeight);
				g.setColor(16737792);
				// Bar width is proportional to boss health: a 240 pixel view with barX 20 and half
				// health fills 107 pixels.
				g.fillRect(barX + 2, barY + 1, (Display.viewWidth - barX - 5)
						* Actor.boss.health / Actor.boss.maxHealth, Display.fontHeight
						- (6 - 3));
				g.setColor(0);
				g.drawRect(barX + 2, barY, Display.viewWidth - barX - 6,
						Display.fontHeight - 2);
				Display.drawText(g, Display.getText(85), barX
						+ (Display.viewWidth - barX - 4 >> 1), barY, 1);
			} else {
				Display.drawText(g, this.hudTexts[2], Display.viewWidth - 3, 3, 2);
			}

		} else {
			Display.drawText(g, this.hudTexts[2], Display.viewWidth - 3, 3, 2);
		}
		if (Actor.shieldActive) {
			for (int i = 0; i < Actor.shieldTimer; i++) {
				this.entitySprite.draw(g, iconX, 2, 53 + 10);
				iconX += this.entitySprite.widths[53 + 10] + 1;
			}
		} else {
			short health = Actor.player.health;
			short maxHealth = Actor.player.maxHealth;
			// One full icon per 2 health, plus a half icon when maxHealth - health is odd: health
			// 5 of 6 gives two full icons and a half.
			int icons = health >> 1;
			for (int i = icons; --i >= 0;) {
				this.entitySprite.draw(g, iconX, 2, 53 + 7);
				iconX += this.entitySprite.widths[53 + 7] + 1;
			}
			if ((maxHealth - health & 1) > 0)
				this.entitySprite.draw(g, iconX, 2, 53 + 8);
		}
		g.setClip(0, 0, Display.viewWidth, Display.viewHeight);
		int bottomY = Display.viewHeight - 5;
		if (phase != 0) {
			this.entitySprite.draw(g, 5, bottomY, 53 + 17 + phase);
		}
		int ammoX = 5 + (this.entitySprite.widths[53 + 17 + phase] + 3);
		if (phase != 0) {
			Display.drawText(g, this.hudTexts[1], ammoX, bottomY, 8);
		}
		if (!Actor.fireToggle) {
			// Shows the shots left in the current clip, from 1 to reloadTimes: a count of 7 with 3
			// per clip shows 1, and 6 shows 3.
			int curAmmo = (Actor.phaseCounts[phase] - 1) % Actor.reloadTimes[phase] + 1;
			iconX = Display.viewWidth - 6 - curAmmo * this.entitySprite.widths[52];
			for (int i = curAmmo; --i >= 0;) {
				this.entitySprite.draw(g, iconX, Display.viewHeight - 5, 52);
				iconX += this.entitySprite.widths[52] + 1;
			}
		} else {
			Display.drawText(g, this.reloadText, Display.viewWidth - 5, Display.viewHeight - 5, 10);
		}
	}

	/**
	 * Caps each frame's contribution at 80 ms, so a long pause, or a first call with lastTime 0,
	 * adds only 80.
	 */
	private final void updateTimer() {
		prevTime = lastTime;
		lastTime = System.currentTimeMillis();
		if (lastTime - prevTime > 80)
			frameDelta = 80;
		else
			frameDelta = (int) (lastTime - prevTime);
		elapsed += frameDelta;
	}

	/**
	 * Grows (open) or shrinks the bottom bar between 0 and centerY/2 over 750 ms of phaseTime;
	 * with centerY 160 it is 40 pixels at 375 ms. Returns true once 750 ms have passed.
	 */
	private final boolean drawTransition(Graphics g, boolean open) {
		if (!transitionDone)
			return false;
		int height = 0;
		if (open)
			height = phaseTime * (Display.centerY >> 1) / 750;
		else
			height = (750 - phaseTime) * (Display.centerY >> 1) / 750;
		drawBars(g, 0, Display.viewHeight - height);
		if (phaseTime < 750)
			return false;
		else
			return true;
	}

	/**
	 * Draws the dialog box in the bottom quarter with two labels above it, scrolls the current
	 * line, and moves to the next line when drawScrollingText reports the line done. After the
	 * last line, or on inputFlags 128, it starts the closing phase and clears actors of types 8 to
	 * 10.
	 */
	private final void drawDialog(Graphics g) {
		int height = Display.screenHeight
				/ 4;
		int y = Display.screenHeight - height;
		int mode = this.lineStyles[this.lineIndex];
		drawBars(g, 0, y);

		int h = Display.fontHeight + (6 - 2);
		int w = Display.charWidth * Display.getText(80).length() + 10;

		g.setColor(0);
		g.setClip(0, 0, Display.viewWidth, Display.viewHeight);
		g.fillRoundRect(Display.viewWidth - w + 1, (Display.viewHeight >> 2) * 3 - h, w,
				h, 2, 2);
		Display.drawText(g, Display.getText(80), Display.viewWidth - w
				+ (6 - 3), (Display.viewHeight >> 2) * 3 - h + (6 - 3), 0);

		String text = (inputFlags & 0x20) == 0 ? Display.getText(47)
				: Display.getText(89);
		w = Display.charWidth * text.length() + 10;
		g.setColor(0);
		g.setClip(0, 0, Display.viewWidth, Display.viewHeight);
		g.fillRoundRect(0, (Display.viewHeight >> 2) * 3 - h, w,
				h, 2, 2);
		Display.drawText(g, text, (6 - 3), (Display.viewHeight >> 2) * 3 - h
				+ (6 - 3), 0);

		// Scrolling stops while 0x20 is set; keys 2 or 0x10 scroll at tickStep/8 instead of
		// tickStep/32, at least 1 (8 against 2 for a step of 64).
		if ((inputFlags & 0x20) == 0) {
			if ((inputFlags & 2 | inputFlags & 16) != 0)
				this.scrollOffset += tickStep >> 3 > 0 ? tickStep >> 3 : 1;
			else
				this.scrollOffset += tickStep >> 5 > 0 ? tickStep >> 5 : 1;
		}
		if (lineIndex >= lineCount || (inputFlags & 128) != 0) {
			this.phase = 2;
			this.phaseTime = 0;
			clearDoneEntities();
			resetLists();
		} else {
			// Style 0 lines are indented by textInset + 3, and any style of 0 or more narrows the
			// width by 9 + textInset.
			if (Display.drawScrollingText(g, lines[lineIndex], (6 - 3) + (textInset + 3) * (mode == 0 ? 1 : 0), y
					+ (Display.fontHeight >> 1) + (6 - 5),
					Display.viewWidth - (mode >= 0 ? 9 + textInset : 0), height
							- (Display.fontHeight >> 1), this.scrollOffset >> 1, 0)) {
				inputFlags = 0;
				this.lineIndex++;
				this.scrollOffset = 0;
			}
		}
	}

	private static int textInset = 0;

	/**
	 * Moves two black bars: with text true they start at the edges and grow toward the middle,
	 * otherwise they start at the middle and move outward, one pixel per 750 / (viewHeight / 2)
	 * ms. transitionDone is set once the top bar has no height, the bottom bar starts at or past
	 * the screen edge, or the bars cross; with reverse it also enters nextState.
	 */
	private final void drawIntro(Graphics g, boolean text, boolean reverse) {
		int half = Display.viewHeight >> 1;
		int step = 750 / half;
		int expand = 0;
		int contract = 0;

		int progress = this.elapsed / step;
		if (text) {
			expand = progress;
			contract = Display.viewHeight - progress;
		} else {
			expand = half - progress;
			contract = half + progress;
		}
		drawBars(g, expand, contract);

		if (showPlayer && enemySprite != null) {
			if (level == -1)
				g.translate(0, 72);
			enemySprite.draw(g, Actor.player.posX - viewX,
					Actor.player.posY - viewY, Actor.player.frame);
			if (level == -1) {
				g.translate(0, -g.getTranslateY());
			}
		}

		if (expand <= 0 || contract >= Display.viewHeight
				|| expand > contract) {
			this.transitionDone = true;
			if (reverse)
				this.setState(this.nextState);
		}
	}

	/**
	 * Shows the level title and, on level 1, a scrolling intro text with footer labels. When text
	 * finishes the footer swaps to text 48; with 0x20 set, a finished text or a level above 1
	 * forces inputFlags to 128, which update takes as the signal to load.
	 */
	private final void drawTitle(Graphics g) {
		updateTimer();
		Display.clearScreen(g, 0);
		this.title = Display.getText(64 + this.level - 1);
		if ((inputFlags & 0x20) == 0) {
			if (this.scrollOffset >= 0) {
				if ((inputFlags & 2 | inputFlags & 16) != 0)
					this.scrollOffset += tickStep >> 3 > 0 ? tickStep >> 3 : 1;
				else
					this.scrollOffset += tickStep >> 5 > 0 ? tickStep >> 5 : 1;
			}
		} else if (this.scrollOffset == -1 || level > 1)
			inputFlags = 128;

		if (this.scrollOffset >= 0 && message != null) {
			if (Display.drawScrollingText(g,
					this.message,
					(Display.screenWidth >> 4) - Display.textMargin,
					45,
					Display.screenWidth - (Display.screenWidth >> 3) + (Display.textMargin << 1),
					Display.screenHeight - 70,
					this.scrollOffset >> 1, 0)) {
				this.hudTexts[0] = null;
				this.hudTexts[1] = Display.getText(48);
				inputFlags = 0;
				this.scrollOffset = -1;
			}

		} else {
			scrollOffset = -1;
		}
		host.drawFooter(g);
		if (hudTexts[0] != null) {
			Display.drawText(g, this.hudTexts[0], Display.screenWidth >> 5, Display.screenHeight
					- Display.fontHeight + (6 - 5), 0);
		}
		if (hudTexts[1] != null)
			Display.drawText(g,
					hudTexts[1],
					Display.screenWidth - (Display.screenWidth >> 5),
					Display.screenHeight - Display.fontHeight + (6 - 5),
					2);
		if (image == null && level > 1)
			Display.drawText(g, title, Display.screenWidth >> 1, Display.screenHeight >> 1, 1);
		else
			Display.drawText(g, title, Display.screenWidth >> 1, 6 + 19, 1);

		if (!transitionDone)
			drawIntro(g, true, false);
	}

	private final void drawLoadingScreen(Graphics g) {
		drawProgress(g, Display.loadStep, Display.loadSteps);
	}

	/**
	 * Fills the bar in proportion to progress: step 3 of 7 with width 140 fills 60 pixels.
	 */
	private final void drawProgress(Graphics g, int partLoaded, int partTotal) {
		int barWidth = Display.progressWidth;
		int barHeight = Display.fontHeight >> 1;
		int barX = Display.progressWidth >> 1;
		int barY = Display.progressY;
		Display.clearScreen(g, 0);
		g.setColor(16748640);
		g.drawRect(barX, barY, barWidth, barHeight);
		g.setColor(16744448);
		g.fillRect(barX, barY, barWidth * partLoaded / partTotal, barHeight);
		Display.drawText(g, Display.getText(42), (Display.progressWidth), barY - Display.fontHeight, 1);
	}

	/**
	 * Selection resets only when items are given; either way the menu waits for input. A null hint
	 * makes the back key do nothing in handleMenuInput.
	 */
	public final void setMenu(String[] items, String desc, String hint) {
		menuItems = items;
		if (this.menuItems != null) {
			this.menuSelection = 0;
			menuActive = false;
			menuTopText = desc;
			menuBottomText = hint;
		} else {
			menuActive = false;
			menuTopText = desc;
			menuBottomText = hint;
		}
	}

	/**
	 * Draws the pause title, level title and items; the selected item sits 5 pixels further right
	 * with frame 59 beside it. The translation is reset to the origin at the end.
	 */
	public final void drawMenu(Graphics g, boolean isMini) {
		Display.clearScreen(g, 0);
		Display.drawText(g, this.pauseTitle,
				Display.centerX,
				5,
				1);
		Display.drawText(g, this.title,
				Display.centerX,
				Display.fontHeight + (6 + 1),
				1);
		int x = 3;
		int y = Display.fontHeight * 3;
		g.translate(x, y);
		if (isMini)
			g.translate(0, 30);
		x = 0;
		y = 15;
		if (this.menuItems != null)
			for (int i = 0; i < this.menuItems.length; i++) {
				if (this.menuSelection == i) {
					Display.drawText(g, this.menuItems[this.menuSelection],
							x + 23, this.menuSelection * Display.fontHeight + y, 0);
					entitySprite.draw(g,
							x + 20 + 5 - entitySprite.widths[59],
							this.menuSelection * Display.fontHeight + y
									+ entitySprite.heights[59],
							59);
				} else {
					Display.drawText(g, this.menuItems[i], x + 18,
							i * Display.fontHeight + y, 0);
				}
			}
		g.translate(-g.getTranslateX(), -g.getTranslateY());
	}

	/**
	 * Handles one menu input and clears inputFlags, so each press moves once. Back (128) exits
	 * with -2 when a hint exists; bits 1 and 2 move up and down with wrap-around (up from 0 of 4
	 * gives 3); 0x10 or 0x20 confirms when a description is set.
	 */
	public final void handleMenuInput() {
		if ((inputFlags & 128) != 0 && menuBottomText != null) {
			menuActive = true;
			menuSelection = -2;
		} else if (menuItems != null) {
			if ((inputFlags & 16) == 0 && (inputFlags & 32) == 0 || menuTopText == null) {
				if ((inputFlags & 1) != 0) {
					menuSelection--;
					if (menuSelection < 0) {
						menuSelection = (byte) (menuItems.length - 1);
					}
				} else if ((inputFlags & 2) != 0) {
					menuSelection = (byte) ((menuSelection + 1) % menuItems.length);
				}
			} else {
				menuActive = true;
			}
		}
		inputFlags = 0;
	}

	/**
	 * Fills the screen above top and from bottom downward in black.
	 */
	private final void drawBars(Graphics g, int top, int bottom) {
		g.setColor(0);
		g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
		g.fillRect(0, 0, Display.screenWidth, top);
		g.fillRect(0, bottom, Display.screenWidth, Display.screenHeight);
	}

	/**
	 * Draws the current state; any exception ends the frame silently.
	 */
	public final void paint(Graphics g) {
		try {
			if (state == 12) {
				return;
			}
			switch (state) {
			case 0:
				updateTimer();
				// frameDelta is replaced by tickStep so phase timing follows the update step.
				frameDelta = tickStep;
				renderFrame(g);
				if (this.flashing)
					drawFlash(g);
				if (this.messageVisible)
					drawMessage(g);
				if (this.transitioning) {
					this.phaseTime += frameDelta;
					switch (phase) {
					case 0:
						drawDialog(g);
						break;
					case 1:
						// When the bars have opened, the dialog starts with the message split into
						// lines.
						if (drawTransition(g, true)) {

							this.phaseTime = 0;
							this.phase = 0;
							this.scrollOffset = 0;
							parseLines(message);

						}
						break;
					case 2:
						// When the bars have closed, play resumes; a pending nextState 6 goes to
						// the results screen.
						if (drawTransition(g, false)) {
							this.transitioning = false;
							this.cameraFollow = true;
							inputFlags = 0;
							if (nextState == 6) {
								setState((byte) 6);
							}
						}
						this.targetX = Actor.player.posX;
						this.targetY = Actor.player.posY;
						break;
					case 3:
						Actor actor = Actor.player;
						// The walk interpolates linearly over 3000 ms: a distance of 120 is 60
						// covered at 1500 ms.
						if (actor.animTick < 3000) {
							actor.animTick += tickStep;
						} else
							actor.animTick = 3000;
						actor.posX = actor.originX
								+ actor.velX * actor.animTick / 3000;
						actor.posY = actor.originY
								+ actor.velY * actor.animTick / 3000;

						actor.facing = (byte) (Actor
								.directionOf(
										Actor.boss.posX - actor.posX,
										Actor.boss.posY - actor.posY) & 3);

						actor.frame = enemySprite
								.frameAt(actor.animTick, actor.facing);

						Actor[] actors = Actor.actors;
						for (int i = 0; i < Actor.actors.length; i++) {
							actors[i].updateOnScreen();
						}
						// Once the camera is within 5 pixels of its target and the walk is over,
						// positions are stored in fixed point (shifted left 10), the arena
						// rectangle becomes the camera limit, and the dialog phase starts.
						if (Math.abs(cameraX - targetX) <= 5
								&& Math.abs(cameraY - targetY) <= 5
								&& actor.animTick >= 3000) {
							this.cameraX = this.targetX;
							this.cameraY = this.targetY;
							actor.frame = actor.facing = (byte) Actor
									.directionOf(
											Actor.boss.posX - actor.posX,
											Actor.boss.posY - actor.posY);
							actor.fixedX = actor.posX << 10;
							actor.fixedY = actor.posY << 10;

							this.phase = 1;
							this.phaseTime = 0;
							this.minX = triggerLeft[arenaTrigger] * 24;
							this.maxX = triggerRight[arenaTrigger] * 24;
							this.minY = triggerTop[arenaTrigger] * 24;
							this.maxY = triggerBottom[arenaTrigger] * 24;
							Actor.boss.attacking = true;
						}
						break;
					}
				} else {
					drawHud(g);
				}
				break;
			case 1:
				drawMenu(g, false);
				host.drawSoftKeys(g, 3);
				break;
			case 3:
				updateTimer();
				// The intro phase 1 waits 4000 ms after a death, or for the bars to finish
				// otherwise, then restarts the level and reopens the view, which enters nextState
				// when done.
				if (phase == 1) {
					drawIntro(g, true, false);
					if (elapsed > 4000 && Actor.player.state == 34
							|| (transitionDone && Actor.player.state != 34)) {
						lastTime = 0;
						elapsed = 0;
						phase = 2;
						Actor.restartLevel();
						this.targetX = Actor.player.posX;
						this.targetY = Actor.player.posY;
					}
				} else if (this.phase == 2) {
					renderFrame(g);
					drawHud(g);
					drawIntro(g, false, true);
				}
				break;
			case 4:
				updateTimer();
				drawIntro(g, true, true);
				break;
			case 5:
				drawTitle(g);
				break;
			case 6:
				drawResults(g);
				break;
			case 7:
				// Before 4500 ms the game-over screen shows only text 9.
				if (elapsed > 4500) {
					drawMenu(g, true);
					host.drawSoftKeys(g, 1);
					if (showPlayer) {
						enemySprite.draw(
								g,
								Actor.player.posX - viewX,
								Actor.player.posY - viewY,
								Actor.player.frame);
					}
				} else {
					Display.clearScreen(g, 0);
					Display.drawText(g, Display.getText(9), Display.centerX, Display.centerY, 1);
				}
				break;
			case 13:
				drawLoadingScreen(g);
				break;
			// Help text scrolls until drawScrollingText reports the end or 128 arrives, then the
			// pause menu returns.
			case 14: {
				Display.clearScreen(g, 0);
				if (inputFlags == 128)
					scrollOffset = -1;
				if (message != null && scrollOffset >= 0) {
					if ((inputFlags & 0x20) == 0) {
						if ((inputFlags & 2 | inputFlags & 16) != 0)
							scrollOffset += tickStep >> 3 > 0 ? tickStep >> 3
									: 1;
						else
							scrollOffset += tickStep >> 5 > 0 ? tickStep >> 5
									: 1;
					}
					if (Display.drawScrollingText(g, message, Display.screenWidth / 10,
							Display.screenHeight >> 3,
							Display.screenWidth - Display.screenWidth / 5,
							Display.screenHeight - (Display.screenHeight >> 2), scrollOffset >> 1, 0))
						scrollOffset = -1;
				} else {
					setState((byte) 1);
					scrollOffset = -1;
				}
				host.drawFooter(g);
				Display.drawText(
						g,
						(inputFlags & 0x20) != 0 ? Display.getText(89) : Display
								.getText(47), Display.screenWidth >> 5, Display.screenHeight
								- Display.fontHeight + (6 - 5), 0);
				Display.drawText(g,
						Display.getText(40),
						Display.screenWidth - (Display.screenWidth >> 5),
						Display.screenHeight - Display.fontHeight + (6 - 5), 2);
			}
				break;
			case 15:
				updateTimer();
				if (phase == 1)
					drawIntro(g, true, false);
				break;
			case 16:
				Display.clearScreen(g, 0);
				Display.drawText(g, Display.getText(81), Display.centerX, Display.centerY, 1);
				host.drawSoftKeys(g, 3);
				// The confirmation screen goes on to nextState with 0x20 or 0x10, and back to
				// prevState with 128.
				if ((inputFlags & 0x20) != 0 || (inputFlags & 16) != 0) {
					Display.clearScreen(g, 0);
					setState(nextState);
				} else if ((inputFlags & 128) != 0) {
					setState(prevState);
				}
				break;
			}
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Records the old state and does the new state's entry work.
	 */
	public final void setState(byte newState) {
		this.prevState = state;
		state = newState;
		switch (state) {
		case 1:
			// Item order matches update case 1: resume, sound, quit confirmation, help.
			setMenu(new String[] {
					Display.getText(48),
					Display.getText(75 + (Display.soundOn ? 0 : 1)),
					Display.getText(38),
					Display.getText(24)
			}, Display.getText(72), Display.getText(40));
			inputFlags = 0;
			this.showPlayer = false;
			host.leftLabel = Display.getText(39);
			host.rightLabel = Display.getText(40);
			break;
		case 6:
			this.resetTimer();
			this.showPlayer = true;
			this.phase = 1;
			this.transitioning = false;
			inputFlags = 0;
			if (Display.soundOn) {
				Display.playSound(2, false);
				return;
			}
			break;
		case 5:
			// Only level 1 has an intro text; footer labels depend on whether it is present.
			this.message = level == 1 ? Display.getText(94) : null;
			this.transitioning = false;
			this.scrollOffset = 0;
			inputFlags = 0;
			if (message != null) {
				this.hudTexts[0] = Display.getText(47);
				this.hudTexts[1] = Display.getText(80);
			} else {
				this.hudTexts[0] = null;
				this.hudTexts[1] = Display.getText(48);
			}
			Display.applyMode(2);
			break;
		case 16:
			host.leftLabel = Display.getText(52);
			host.rightLabel = Display.getText(53);
			break;
		case 0:
			inputFlags = 0;
			// Resuming from the pause menu keeps a running transition so an interrupted dialog
			// continues.
			if (this.prevState != 1)
				this.transitioning = false;
			this.image = null;
			System.gc();
			break;
		case 4:
			this.transitionDone = false;
			this.resetTimer();
			break;
		case 3:
		case 15:
			this.elapsed = 0;
			this.lastTime = 0L;
			this.phase = 1;
			this.transitioning = false;
			this.transitionDone = false;
			break;
		case 13:
			Display.loadStep = 0;
			Display.loadSteps = 7;
			this.showPlayer = false;
			break;
		case 7:
			// Game-over menu: item 0 retries and item 1 quits; with no hint the back key is
			// ignored.
			this.setMenu(new String[] {
					Display.getText(63),
					Display.getText(38)
			}, Display.getText(39), null);
			inputFlags = 0;
			this.showPlayer = true;
			this.elapsed = 0;
			break;
		}

	}

	/**
	 * Setting lastTime to now makes the first updateTimer add only real elapsed time.
	 */
	private final void resetTimer() {
		this.elapsed = 0;
		this.lastTime = System.currentTimeMillis();
		this.messageVisible = false;
	}

	/**
	 * Each layer record is four bytes: type + 1, column, row, size + 1. Type 7 layers start
	 * inactive until a type 5 trigger enables them.
	 */
	private final boolean readLayer(DataInputStream stream, int i) {
		try {
			this.layerType[i] = (byte) (stream.readByte() - 1);
			this.layerCol[i] = stream.readUnsignedByte();
			this.layerRow[i] = stream.readUnsignedByte();
			this.layerSize[i] = stream.readUnsignedByte() - 1;
			this.layerActive[i] = true;
			layerStart[i] = layerTimer[i] = 0;
			if (layerType[i] == 7) {
				layerActive[i] = false;
				layerTimer[i] = 0;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Counts the layer's timer down and, when it runs out, revives the first free slot at the
	 * centre of the layer's tile (column 3 gives x 84) with full health, then waits 4600 ms. Type
	 * 7 slots count as free while not attacking; reviving one starts its attack and waits 2000 ms.
	 * A type 7 layer is switched off after each attempt.
	 */
	public final void spawnLayer(int deltaTime, int index) {
		if (!layerActive[index]) {
			return;
		}
		byte type = layerType[index];
		layerTimer[index] -= deltaTime;
		if (layerTimer[index] > 0) {
			return;
		}
		Actor actor = null;
		int count = (layerType[index] == 7) ? 2 : layerSize[index];
		int x = layerCol[index] * 24 + 12;
		int y = layerRow[index] * 24 + 12;
		for (int i = 0; i < count; i++) {
			actor = layerEntities[index][i + layerStart[index]];
			if (!actor.alive || (type == 7 && !actor.attacking)) {
				actor.posX = x;
				actor.posY = y;
				actor.originX = x;
				actor.originY = y;
				actor.tileY = y / 24;
				actor.tileX = x / 24;
				actor.alive = true;
				actor.health = actor.maxHealth;
				layerTimer[index] = 4600;
				if (actor.type == 7) {
					actor.facing = (byte) actor.speed;
					actor.attacking = true;
					layerActive[index] = false;
					layerTimer[index] = 2000;
				}
				break;
			}
		}
		if (type == 7) {
			layerActive[index] = false;
		}
	}

	/**
	 * Rows match visibleRows at this time; each row holds 16 indices.
	 */
	public final void allocDrawQueue() {
		int rows = Display.viewHeight / 24 + 2;
		drawQueue = new int[rows][16];
		drawQueueCount = new int[rows];
	}

	/**
	 * Rows outside the queue are dropped. The count is masked with 15, so after sixteen indices in
	 * one row it returns to 0 and later ones overwrite from slot 0.
	 */
	public final void queueDraw(int row, int actorIndex) {
		if (row < 0 || row >= drawQueue.length)
			return;

		drawQueue[row][drawQueueCount[row]] = actorIndex;
		drawQueueCount[row] = (drawQueueCount[row] + 1) & 15;
	}

	/**
	 * renderFrame queues actors from the highest index down and this draws the queue in reverse,
	 * so in one row higher indices land on top. Type 5 actors use the entity sheet unless their
	 * frame is 116.
	 */
	public final void drawQueued(Graphics g, int row) {
		Actor actor;
		Actor[] actors = Actor.actors;
		for (int count = drawQueueCount[row]; --count >= 0;) {
			if ((actor = actors[drawQueue[row][count]]).type == 5
					&& actor.frame != 116) {
				entitySprite
						.draw(
								g,
								actor.posX - viewX,
								(actor.posY - viewY),
								actor.frame);
			} else {
				sprites[actor.type].draw(
						g,
						actor.posX - viewX,
						(actor.posY - viewY),
						actor.frame);
			}
		}
	}

	/**
	 * Run every frame before queueing so rows start empty.
	 */
	public final void clearDrawQueue() {
		for (int i = drawQueue.length; --i >= 0;)
			drawQueueCount[i] = 0;
	}
}
