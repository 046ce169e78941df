/*
 * Drives a text menu that shows one item at a time and animates between items and screens.
 * buildItems fills a table of text ids per screen from Display settings, handleKey moves the
 * cursor or acts on the confirmed item, and draw animates and paints each frame. A confirm or back
 * sets motion to -1; draw slides the item down off screen, then rebuilds items, copies screen and
 * cursor into titleSlot and itemIndex, and slides back up to targetY. backScreens and backCursors,
 * indexed by screen, record where back returns to.
 */
package common;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import main.MainCanvas;

public final class MenuScreen
{

	private int[][] menuItems;					// [screen][items], text ids
	/**
	 * Indexed by screen number and written when a confirm enters that screen, so back returns to
	 * the screen and cursor it came from; screen 0 starts out pointing to screen 4.
	 */
	private int[] backScreens = new int[8];
	private int[] backCursors = new int[8];
	private int[] titleKeys =  {21, 22, 23, 44, 20, 8, 27, 0};	// title text id of each screen

	public int screen;							// current screen
	public int cursor;							// currently selected item
	private MainCanvas game;					// parent
	public Image background;					// background

	private boolean resetPending;				// start a new game with the next confirmed selection
	private int slideX, slideY;					// menu item position
	private int slideDir;						// 0=slide stopped, 1=swipe right, -1=swipe left
	private int motion;							// up/down movement (0=stopped, 1=up, -1=down)
	/**
	 * These lag behind screen and cursor and change only while the item is off screen, so the old
	 * text stays visible while it slides out.
	 */
	private int titleSlot, itemIndex;			// screen and item currently drawn
	private int chosenDifficulty;
	public int targetY;							// resting y of the menu item

	public boolean active = false;


	/* constructor */
	public MenuScreen(MainCanvas instance)
	{
		game = instance;

		// Centres a line of text inside a band of height bandHeight that starts gap pixels below
		// screenHeight - bottomY.
		targetY = Display.screenHeight - game.bottomY + game.gap + (game.bandHeight >> 1) - (Display.fontHeight >> 1);

		backScreens[0] = 4;									// going back from screen 0 leads to screen 4
		slideX = Display.centerX;

		background = Display.loadImage("BACK");
		buildItems();
	}


	/* build menu items (after screen switched) */
	public final void buildItems()
	{
		int[][] items =
		{
			{22, 23, 50, 24, 25},		// 0
			{},							// 1
			{},							// 2
			{},							// 3
			{37, 36},					// 4
			{11, 12, 13},				// 5
			{},							// 6
			{88},						// 7
		};

		// The sound entry uses id 28 while sound is on and 29 while off; the language entry
		// appears only with more than one language.
		if (Display.languageCount > 1) items[2] = new int[]{44, 28 + (Display.soundOn ? 0 : 1)};
		else items[2] = new int[]{28 + (Display.soundOn ? 0 : 1)};

		int k;
		// Id 26 leads to screen 5 and id 27 to screen 6; id 48 is only offered while levelCount is
		// 8 or less.
		if (Display.levelCount > 1) {
			if (Display.levelCount <= 8) {
				items[1] = new int[]{48, 26, 27};
			} else {
				items[1] = new int[]{26, 27};
			}
		} else {
			items[1] = new int[]{26};
		}

		k = Display.languageCount;
		items[3] = new int[k];
		for (int i = 0; i < k; i++) items[3][i] = 32 + i;

		// Screen 6 lists one id per level, starting at 64.
		k = Display.levelCount > 8 ? 8 : Display.levelCount;		// at most 8 entries
		items[6] = new int[k];
		for (int i = 0; i < k; i++)
		{
			items[6][i] = 64 + i;
		}

		menuItems = items;		// build menu items

		// Starts the slide-up from the bottom edge toward targetY.
		motion = 1;
		slideY = Display.screenHeight;

		if (screen == 0) game.leftLabel = Display.getText(19);
		else game.leftLabel = Display.getText(40);

		if (screen == 2) game.rightLabel = Display.getText(74);
		else if (screen == 3) game.rightLabel = Display.getText(73);
		else game.rightLabel = Display.getText(72);
	}


	/* release background image */
	public final void releaseImage()
	{
		background = null;				// release image
		System.gc();
	}


	/* handle keyboard/touch input */
	public final void handleKey(final int key)
	{
		if (slideDir != 0 || motion != 0)
			return;					// no input during transition

		if (key == 2 && menuItems[screen].length > 1)		// previous item
		{
			slideDir = -1;
			// Wraps around: with 3 items, cursor 0 goes to 2.
			cursor = cursor > 0 ? cursor - 1 : menuItems[screen].length - 1;
			return;
		}

		if (key == 5 && menuItems[screen].length > 1)		// next item
		{
			slideDir = 1;
			cursor = cursor == menuItems[screen].length - 1 ? 0 : cursor + 1;
			return;
		}

		// -50 is also passed in by handleKey itself to confirm programmatically.
		if (key == 8 || key == -50)							// confirm
		{
			int item = menuItems[screen][cursor];

			int prevScreen = screen;
			int prevCursor = cursor;

			// With a single level, item 22 skips screen 1 and goes straight to screen 5.
			if (item == 26 || (Display.levelCount <= 1 && item == 22)) {
				screen = 5;
			}
			else if (item == 88 || resetPending)
			{
				// Reached for item 88 or when screen 5 set resetPending; resets progress and
				// starts level 1, e.g. difficulty 2 gives startLives 1.
				resetPending = false;
				Display.replayMode = false;
				Display.totalScore = 0;
				Display.healthLevel = 0;
				Display.difficulty = chosenDifficulty;
				Display.startLives = (byte) (3 - Display.difficulty);
				Display.level = 1;
				Display.gameCompleted = false;
				Display.levelCount = 1;

				game.setState(128);
				Display.save(false);
			}
			else if (item == 22)
			{
				screen = 1;
			}
			else if (item == 23)
			{
				screen = 2;
			}
			else if (item == 44)
			{
				screen = 3;
			}
			else if (item == 28 || item == 29)
			{
				Display.soundOn = !Display.soundOn;
				Display.save(false);

				if (Display.soundOn)
				{
					Display.preload(1, 0, 0);
					Display.playSound(1, true);
				}
				else Display.stopSound(1);
			}
			else if (item == 30 || item == 31)
			{
				Display.secondOption = !Display.secondOption;
				Display.save(false);
			}
			else if (item == 90)
			{
				switch (Display.mode)		// cycle 0 -> 1 -> 2 -> 0
				{
					case 0:
						Display.mode = 1;
						break;
					case 1:
						Display.mode = 2;
						break;
					case 2:
						Display.mode = 0;
						break;
					default:
						break;
				}
				Display.save(false);
			}
			else if (screen == 5)
			{
				// Difficulty is the cursor position on screen 5, so 0 to 2 for its three items.
				chosenDifficulty = cursor;

				// With one level, screen 7 is skipped: resetPending is set and this method
				// re-enters itself with a confirm, which takes the reset branch; motion and
				// slideDir are still 0, so the call is not blocked.
				if (Display.levelCount <= 1)
				{
					resetPending = true;
					cursor = 0;
					itemIndex = 0;
					handleKey(-50);
					return;
				}

				screen = 7;
			}
			else if (item == 36)
			{
				game.quit();
			}
			else if (item == 37)
			{
				screen = 0;
			}
			else if (item == 50)
			{
				game.setState(68);
			}
			else if (item == 25)
			{
				game.setState(66);
			}
			else if (item == 24)
			{
				game.setState(65);
			}
			else if (item >= 32 && item < 32 + Display.languageCount)
			{
				Display.selectLanguage(item - 32);
				System.gc();
				Display.save(false);
				// Acts as a back key so the language screen closes after a choice.
				handleKey(-51);

				return;
			}
			else if (item == 48)
			{
				Display.save(false);
				Display.replayMode = false;
				Display.level = Display.levelCount;
				Display.loadProgress();
				game.setState(128);
			}
			else if (screen == 6)
			{
				Display.replayMode = true;
				// itemIndex equals cursor here, since input is ignored until a slide has finished.
				Display.level = itemIndex + 1;
				game.setState(128);
			}
			else if (item == 27)
			{
				screen = 6;
			}

			// Toggles keep the screen but still set motion, so buildItems refreshes labels such as
			// 28 becoming 29.
			if (prevScreen != screen)
			{
				cursor = 0;
				backScreens[screen] = prevScreen;
				backCursors[screen] = prevCursor;
			}

			motion = -1;

			return;
		}

		if (key == -51)										// back
		{
			// Cursor is read first because the next line changes the screen used as index.
			cursor = backCursors[screen];
			screen = backScreens[screen];
			motion = -1;
		}

	}


	/* draw menu */
	public final void draw(final Graphics g)
	{
		g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
		g.drawImage(background, 0, 0, 0);

		if (active)					// if menu active
		{
			if (motion != 0)
			{
				// Eased step: the remaining distance times frameTime/128, plus 1. E.g. slideY 200,
				// targetY 100, frameTime 32 gives a step of 26 upward.
				slideY += motion > 0 ? -(((slideY - targetY) * game.frameTime) >> 7) - 1 : (((Display.screenHeight - slideY) * game.frameTime) >> 7) + 1;		// animation

				if (motion > 0 && slideY < targetY)
				{
					slideY = targetY;
					motion = 0;
				}

				// Past the bottom edge, the new screen's text is swapped in and the slide
				// reverses.
				if (motion < 0 && slideY > Display.screenHeight)
				{
					motion = 1;
					buildItems();
					titleSlot = screen;
					itemIndex = cursor;
				}

			}

			if (slideDir > 0)		// right swipe
			{
				// First phase moves the item left off screen, jumps it to 3*centerX, then the
				// second phase eases it back left to centre.
				if (slideX <= Display.centerX)
				{
					int n = ((Display.centerX - slideX) * game.frameTime >> 7) + 1;
					slideX -= n > 0 ? n : 1;

					if (slideX < -Display.centerX)
					{
						itemIndex = cursor;
						slideX = Display.centerX * 3;
					}

				}
				else
				{
					int n = ((slideX - Display.centerX) * game.frameTime >> 7) + 1;
					slideX -= n > 0 ? n : 1;

					if (slideX <= Display.centerX)
					{
						slideX = Display.centerX;
						slideDir = 0;		// slide completed
					}

				}
			}
			else if (slideDir < 0)				// left swipe
			{
				if (slideX >= Display.centerX)
				{
					// Mirror of the right swipe: moves right past screenWidth, wraps to -centerX,
					// then eases right to centre.
					int n = ((Display.centerX - (Display.screenWidth - slideX)) * game.frameTime >> 7) + 1;
					slideX += n > 0 ? n : 1;

					if (slideX > Display.screenWidth)
					{
						itemIndex = cursor;
						slideX = -Display.centerX;
					}

				}
				else
				{
					int n = ((Display.centerX - slideX) * game.frameTime >> 7) + 1;
					slideX += n > 0 ? n : 1;

					if (slideX >= Display.centerX)
					{
						slideX = Display.centerX;
						slideDir = 0;		// slide completed
					}

				}

			}

		}

		// Soft keys are drawn before the menu text.
		game.drawSoftKeys(g, 3);		// show navigation bar

		if (active)					// if menu active
		{
			// alignment: 0=left, 1=center, 2=right
			Display.drawText(g, Display.getText(titleKeys[titleSlot]), Display.centerX, Display.screenHeight - game.bottomY - Display.fontHeight, 1);		// show title
			Display.drawText(g, Display.getText(menuItems[titleSlot][itemIndex]), slideX, slideY, 1);		// show current menu item

			if (slideDir == 0 && motion == 0 && menuItems[screen].length > 1)
			{
				// Half the text width estimated from its character count, plus two spacings,
				// places the arrows either side of the item.
				int w = (Display.getText(menuItems[titleSlot][itemIndex]).length() * Display.charWidth >> 1) + (Display.spacing << 1);
				Display.drawText(g, "< ", Math.max(0, slideX - w), slideY, 0);
				Display.drawText(g, " >", Math.min(Display.screenWidth, slideX + w), slideY, 2);
			}

		}

	}

}
