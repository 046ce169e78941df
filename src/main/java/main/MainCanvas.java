/*
 * Runs the application as a state machine on one full-screen canvas. setState() switches among the
 * game, the menu, a one-second screen before the game, and screens flagged with bit 64 (logo,
 * message, credits, name entry, score table, panel, first-run sound choice); paint() draws the
 * current one. Frames come from a loop: paint() hands run() to Display.callSerially, and run()
 * times the frame, advances the game and common.Display, then asks for another repaint. Key presses and
 * releases are routed by state to GameScreen, MenuScreen or the canvas's own name-entry and text
 * handling.
 */
package main;

import com.nokia.mid.ui.FullCanvas;

import common.Display;
import common.MainMIDlet;
import common.MenuScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends FullCanvas implements Runnable {
    public javax.microedition.lcdui.Display display;
    public final MainMIDlet midlet;
    public MenuScreen screen;
    public GameScreen gameScreen;
    private long stateStartTime;
    private long lastFrameTime;
    /**
     * Last frame's milliseconds after run() caps and scales them; it also paces text scrolling and
     * the band slide.
     */
    public int frameTime = 1;
    public boolean paused;
    public boolean exiting;
    public String leftLabel;
    public String rightLabel;
    private Image logo;
    private int menuIndex;
    /**
     * Scroll position of message or credits text: -1 marks it finished, and 4096 jumps it to the
     * end.
     */
    private int textScroll;
    /**
     * 16 is the game, 32 the menu, 128 the screen shown before the game, and values with bit 64
     * set are the other screens.
     */
    public int state;
    public boolean inputLocked = false;
    /**
     * Left edge of the black band drawn by drawSoftKeys; while nonzero it is animated back toward
     * 0.
     */
    private int slideX;
    private int slideTarget;
    public int gap = 1;
    public int bandHeight;
    public int barHeight;
    public int bottomY;
    /**
     * Selected name slot in state 67, or the chosen option, 0 or 1, in state 70.
     */
    private int cursor = 0;
    /**
     * Action of the latest key press, cleared on release and on every setState; drawState reads it
     * to speed scrolling and to confirm the first-run choice.
     */
    private int lastKey;
    /**
     * Six name-entry slots, each an index into alphabet; 0 is the space, which is drawn as an
     * underscore.
     */
    private int[] code = new int[6];
    private String messageText;
    private boolean scrolling;
    /**
     * Set by run() when it requests a repaint and cleared once paint() draws, so only paints that
     * run() asked for draw a state.
     */
    private boolean repaintPending;
    Thread thread = null;
    private static String credits;
    public char[] alphabet = new char[]{' ', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '!'};

    public MainCanvas(MainMIDlet midlet) {
        this.midlet = midlet;

        try {
            // A missing or unreadable property leaves Display.appVersion unchanged.
            Display.appVersion = this.midlet.getAppProperty("MIDlet-Version");
        } catch (Exception e) {
        }

        // Built at construction with the version appended; state 66 shows it as scrolling text.
        credits = "Great Legends:\nBilly the Kid 2\nv" + Display.appVersion + "\n" +
                "support@publisher.example" + "\n" + "publisher.example\n\n\n\n" + "PRODUCER \n" +
                "Alex Reed\n\n" + "LEAD PROGRAMMER \n" + "Sam Carter\n\n" +
                "PROGRAMMER \n" + "Chris Lane\n\n" + "LEAD DESIGNER \n" + "Pat Moreno\n\n" +
                "ART DIRECTOR \n" + "Robin Hale\n\n" + "PORTINGS \n" + "Jamie Ford\n\n" +
                "COMPOSER \n" + "Lee Walsh\n\n" + "EXECUTIVE\nPRODUCER \n" + "Kim Porter\n\n";

        try {
            // Missing, unparsable or negative values all fall back to language 0.
            Display.language = Integer.parseInt(this.midlet.getAppProperty("MIDlet-DefaultLang"));
            if (Display.language < 0) {
                Display.language = 0;
            }
        } catch (Exception e) {
            Display.language = 0;
        }

        // Display.init must come first because the layout below is derived from Display.fontHeight.
        Display.init(this);
        // About 1.25 line heights, computed with shifts: with fontHeight 16 this is 32 - 8 - 4 =
        // 20. The bar is then 14, and bottomY is 1 + 20 + 14 = 35.
        this.bandHeight = (Display.fontHeight << 1) - (Display.fontHeight >> 1) - (Display.fontHeight >> 2);
        this.barHeight = Display.fontHeight - 2;
        this.bottomY = this.gap + this.bandHeight + this.barHeight;
        this.leftLabel = Display.getText(39);
        this.rightLabel = Display.getText(20);
        // The first run opens on the sound choice; later runs go straight to the logo.
        if (Display.firstRun) {
            this.cursor = 0;
            this.setState(70);
        } else {
            this.setState(64);
        }

    }

    public final void quit() {
        Display.save(false);
        Display.stopSound(1);
        // With exiting set, run() no longer requests repaints, so the frame loop stops.
        this.exiting = true;
        this.midlet.destroyApp(false);
    }

    protected final void showNotify() {
        if (!this.paused) {
            this.paused = false;
            // The thread only makes the first run() call; after that paint() keeps the loop going
            // through callSerially.
            if (this.thread == null) {
                this.thread = new Thread(this);
                this.thread.start();
            }

            // Resetting the timestamp keeps time spent hidden from counting as one long frame.
            this.lastFrameTime = System.currentTimeMillis();
            // Music restarts on resume only when the menu is showing.
            if (Display.soundOn && this.state == 32) {
                Display.playSound(1, true);
            }

            this.repaintPending = false;
        }

    }

    protected final void hideNotify() {
        if (!this.paused) {
            this.pause();
        }

        GameScreen.inputFlags = 0;
    }

    public final void pause() {
        // paused is set before hideNotify is called, so hideNotify's own check does not call pause
        // again.
        this.paused = true;
        // A game in GameScreen state 0 is switched to its state 1 when the canvas pauses.
        if (this.gameScreen != null && GameScreen.state == 0) {
            this.gameScreen.setState((byte) 1);
        }

        Display.stopAudio();
        this.hideNotify();
    }

    public final void run() {
        // While paused, run() only repaints, so paint() shows the pause panel and schedules run()
        // again. Once exiting, nothing is requested and the loop ends.
        if (this.exiting || this.paused) {
            if (this.paused) {
                Thread.yield();
                this.repaint();
                this.repaintPending = true;
            }

        } else {
            this.frameTime = (int) (System.currentTimeMillis() - this.lastFrameTime);
            this.lastFrameTime = System.currentTimeMillis();
            if (this.frameTime > 256) {
                this.frameTime = 256;
            }

            try {
                // Short frames are topped up to about 50 ms: a 30 ms frame sleeps 20 ms. Longer
                // frames, or a zero reading, sleep only 5 ms.
                if (this.frameTime > 0 && this.frameTime < 45) {
                    Thread.sleep(50 - this.frameTime);
                } else {
                    Thread.sleep(5L);
                }
            } catch (InterruptedException e) {
            }

            // The elapsed time, capped at 256, is scaled to 80 percent: 30 becomes 24, and 300 is
            // capped to 256 and then becomes 204.
            this.frameTime = this.frameTime * 80 / 100;
            if (this.state == 16) {
                this.gameScreen.update(this.frameTime);
            }

            Display.tick();
            Thread.yield();
            this.repaint();
            this.repaintPending = true;
        }
    }

    public final void paint(Graphics g) {
        // Scheduling run() at the start of every paint keeps the frame loop alive even when this
        // paint draws nothing.
        this.display.callSerially(this);
        if (this.paused) {
            Display.clearScreen(g, 0);
            Display.drawScrollingText(g, Display.getText(91), 5, Display.centerY - 20, Display.screenWidth - 10, 40, 40,
                    1);
        } else {
            try {
                // A paint arriving while repaintPending is false draws nothing and only
                // reschedules run().
                if (this.repaintPending) {
                    if (this.state == 128) {
                        Display.clearScreen(g, 0);
                        Display.drawText(g, Display.getText(42), Display.centerX, Display.centerY - 5, 1);
                        // The pre-game screen stays up for a little over one second before
                        // setState builds the game.
                        if (System.currentTimeMillis() - this.stateStartTime > 1000L) {
                            this.setState(16);
                        }
                    } else if (this.state == 16) {
                        try {
                            this.gameScreen.paint(g);
                        } catch (Exception e) {
                        }
                    } else if (this.state == 32) {
                        this.screen.draw(g);
                    } else if ((this.state & 64) != 0) {
                        this.drawState(g);
                    }

                    this.repaintPending = false;
                }

            } catch (Exception e) {
            }
        }
    }

    public final void setState(int stateId) {
        // The menu's image and the previous GameScreen are dropped, and collection is requested,
        // before the new GameScreen is allocated.
        if (stateId == 16) {
            Display.releaseResources();
            if (this.screen != null) {
                this.screen.releaseImage();
                this.screen = null;
            }

            this.gameScreen = null;
            System.gc();
            System.gc();
            System.gc();

            this.gameScreen = new GameScreen(this);
            this.gameScreen.setState((byte) 13);

        } else if (stateId == 32) {
            // Entering the menu starts slideX at the screen width, so drawSoftKeys slides the band
            // in.
            this.slideX = Display.screenWidth;
            this.slideTarget = 0;
            Display.applyMode(0);
            this.gameScreen = null;
            System.gc();

            try {
                if (this.screen == null) {
                    this.screen = new MenuScreen(this);
                } else {
                    // An existing menu is rebuilt rather than created again.
                    this.screen.buildItems();
                }
            } catch (Exception e) {
            }

            // Menu music starts only when sound 1 is not already set up and sound is on.
            if (!Display.hasSound(1) && Display.soundOn) {
                Display.preload(1, 0, 0);
                Display.playSound(1, true);
            }

            this.leftLabel = Display.getText(39);
            this.rightLabel = Display.getText(19);

        } else if (stateId != 67 && stateId != 68) {
            if (stateId == 128) {
                this.stateStartTime = System.currentTimeMillis();

            } else if ((stateId & 64) != 0) {
                if (stateId == 64) {
                    if (Display.soundOn) {
                        Display.preload(0, 0, 0);
                        Display.playSound(0, false);
                    }
                } else {
                    // State 70 skips the text setup. 65 shows text 92, 66 the credits, and any
                    // other value gets no text.
                    if (stateId != 70) {
                        if (this.screen == null) {
                            this.screen = new MenuScreen(this);
                        }

                        this.messageText = stateId == 65 ? Display.getText(92) : (stateId == 66 ? credits : null);
                        this.leftLabel = Display.getText(47);
                        this.rightLabel = Display.getText(40);
                        this.textScroll = 0;
                        this.scrolling = true;
                    }

                    // slideX 0 leaves the band in place, with no slide animation.
                    this.slideX = 0;
                    this.slideTarget = Display.screenWidth;
                    this.menuIndex = 0;
                    this.textScroll = 0;
                }
            }

        } else {
            // Name entry only when the score beats the lowest high score
            if (!Display.bonusPending || Display.totalScore <= Integer.parseInt(Display.scores[4][1])) {
                // Equalling the fifth score does not qualify: with scores[4][1] "500" and a total
                // score of 500, the request becomes 68.
                stateId = 68;
            }

            // Arriving from any state but the menu, the game's score is taken off the total score,
            // clamped at 0, and the score cleared.
            if (stateId == 68 && this.state != 32) {
                Display.totalScore -= GameScreen.score;
                if (Display.totalScore < 0) {
                    Display.totalScore = 0;
                }

                GameScreen.score = 0;
            }

            Display.bonusPending = false;
            this.cursor = 0;
            // Leaving the game also sets up the band to slide in from the right.
            if (this.gameScreen != null) {
                this.gameScreen = null;
                System.gc();

                this.slideX = Display.screenWidth;
                this.slideTarget = 0;
            }

            if (this.screen == null) {
                this.screen = new MenuScreen(this);
            }

            if (!Display.hasSound(1) && Display.soundOn) {
                Display.preload(1, 0, 0);
                Display.playSound(1, true);
            }

            this.rightLabel = Display.getText(40);
            this.leftLabel = Display.getText(39);
        }

        // Every transition resets the frame timestamp, the last key and the input lock, and
        // cancels a pending paint, so the new state first draws after the next run().
        this.lastFrameTime = System.currentTimeMillis();
        this.state = stateId;
        this.lastKey = 0;
        this.inputLocked = false;
        this.repaintPending = false;

    }

    public final void drawState(Graphics g) {
        if (this.state == 64) {
            Display.clearScreen(g, 0);
            if (this.logo == null) {
                this.logo = Display.loadImage("LOGO");
                this.stateStartTime = System.currentTimeMillis();
            }

            // The logo is centred by offsetting half its width and height.
            g.drawImage(this.logo, Display.centerX - (this.logo.getWidth() >> 1), Display.centerY - (this.logo.getHeight() >> 1), 0);
            // After three seconds the logo is released and the menu entered with the band sliding
            // in.
            if (System.currentTimeMillis() - this.stateStartTime > 3000L) {
                this.logo = null;
                this.slideX = Display.screenWidth;
                this.slideTarget = 0;
                this.setState(32);
            }

        } else if (this.state != 66 && this.state != 65) {
            if (this.state == 67) {
                // Slots are two character widths apart, with slot 2 at centerX. With charWidth 8,
                // slot 0 sits at centerX - 32 and slot 5 at centerX + 48, and the arrows follow
                // cursor the same way.
                int slotStep = Display.charWidth << 1;
                Display.clearScreen(g, 0);
                Display.drawText(g, Display.getText(9), Display.centerX, Display.screenHeight >> 4, 1);
                Display.drawText(g, Display.getText(45), Display.centerX, Display.screenHeight / 3 + Display.fontHeight / 2, 1);
                int arrowX = Display.centerX + slotStep * (this.cursor - 2) - 1;
                int rowY = Display.centerY + 3;

                String c;
                for (int index = 0; index < 6; ++index) {
                    c = String.valueOf(this.alphabet[this.code[index]]);
                    // The space is shown as an underscore so that empty slots stay visible.
                    if (this.code[index] == 0) {
                        c = "_";
                    }

                    Display.drawText(g, c, Display.centerX + slotStep * (index - 2), rowY, 1);
                }

                g.setColor(14483473);
                g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                this.drawDownArrow(g, arrowX, rowY + (Display.fontHeight << 1), Display.charWidth, Display.charWidth, 16724736, 0);
                this.drawUpArrow(g, arrowX, rowY + 2, Display.charWidth, Display.charWidth, 16724736, 0);
                Display.drawText(g, Display.getText(57) + ": " + Display.totalScore, Display.centerX, (Display.screenHeight >> 1) + Display.fontHeight * 3, 1);
                this.drawSoftKeys(g, 1);

            } else if (this.state == 68) {
                int y = (Display.screenHeight >> 2) + Display.lineGap;
                Display.clearScreen(g, 0);
                g.setColor(16777215);
                g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                g.drawLine(0, y, Display.screenWidth, y);
                Display.drawText(g, Display.getText(50), Display.centerX, Display.screenHeight >> 4, 1);
                Display.drawText(g, Display.getText(49), Display.screenWidth >> 5, Display.screenHeight >> 2, 0);
                Display.drawText(g, Display.getText(57), Display.screenWidth - (Display.screenWidth >> 5), Display.screenHeight >> 2, 2);
                y = (Display.screenHeight >> 2) + Display.fontHeight / 2;

                // Five rows, each one lineGap lower, with the name on the left and the
                // right-aligned score on the right.
                for (int row = 0; row < 5; ++row) {
                    y += Display.lineGap;
                    Display.drawText(g, Display.scores[row][0], Display.screenWidth >> 5, y, 0);
                    Display.drawText(g, Display.scores[row][1], Display.screenWidth - (Display.screenWidth >> 5), y, 2);
                }

                this.drawSoftKeys(g, 2);

            } else if (this.state == 69) {
                int spacing = Display.lineGap * 3;
                Display.clearScreen(g, 0);

                Display.drawScrollingText(g, Display.getText(117), Display.centerX >> 3, Display.fontHeight, Display.screenWidth - (Display.centerX >> 2), Display.centerY, spacing, 1);
                this.drawSoftKeys(g, 2);
            } else if (this.state == 70) {
                // The choice stays on screen until fire is the last key. Then firstRun clears, and
                // either a Display thread starts (option 0) or sound is turned off and the logo
                // shown.
                if (Display.firstRun && this.lastKey != 8) {
                    Display.clearScreen(g, 0);
                    Display.drawText(g, (this.cursor == 0 ? "<" : "") + Display.getText(75) + (this.cursor == 0 ? ">" : ""), Display.centerX, Display.centerY - 10, 1);
                    Display.drawText(g, (this.cursor == 1 ? "<" : "") + Display.getText(76) + (this.cursor == 1 ? ">" : ""), Display.centerX, Display.centerY + 10, 1);
                    this.drawSoftKeys(g, 1);

                } else if (Display.firstRun && this.lastKey == 8) {
                    Display.firstRun = false;
                    if (this.cursor == 0) {
                        Thread load = new Thread(new Display(this));
                        load.start();
                    } else {
                        Display.soundOn = false;
                        this.setState(64);
                    }
                }

            } else {
                this.drawSoftKeys(g, 2);
            }

        } else {
            Display.clearScreen(g, 0);
            if (this.messageText != null && this.textScroll >= 0) {
                // Each frame advances the text by frameTime/32, at least 1, or by frameTime/8
                // while fire or down was the last key; frameTime 40 gives 1 or 5. drawScrollingText
                // receives half the position.
                if (this.scrolling) {
                    if (this.lastKey != 8 && this.lastKey != 6) {
                        this.textScroll += this.frameTime >> 5 > 0 ? this.frameTime >> 5 : 1;
                    } else {
                        this.textScroll += this.frameTime >> 3 > 0 ? this.frameTime >> 3 : 1;
                    }
                }

                // drawScrollingText reports true once the text has scrolled past its end
                if (Display.drawScrollingText(g, this.messageText, (Display.screenWidth >> 4) - Display.textMargin, Display.screenHeight >> 2, Display.screenWidth - (Display.screenWidth >> 3) + (Display.textMargin << 1), Display.screenHeight - ((Display.screenHeight >> 2) + this.bottomY), this.textScroll >> 1, 1)) {
                    // The menu state is set directly rather than through setState, and textScroll
                    // -1 stops this text from being drawn again.
                    this.screen.buildItems();
                    this.state = 32;
                    this.textScroll = -1;
                }
            }

            this.drawSoftKeys(g, 3);
        }
    }

    private final void drawUpArrow(Graphics g, int x, int y, int width, int height, int color, int shadow) {
        // Each arrow is raised half a line and drawn twice: first in the shadow colour one pixel
        // down and right, then in the main colour on top.
        y -= Display.fontHeight / 2;
        g.setColor(shadow);
        g.drawLine(x + 1, y + 1 - height / 4, x + 1 + width / 2, y + 1 + height / 2);
        g.drawLine(x + 1, y + 1 - height / 4, x + 1 - width / 2, y + 1 + height / 2);
        g.setColor(color);
        g.drawLine(x, y - height / 4, x + width / 2, y + height / 2);
        g.drawLine(x, y - height / 4, x - width / 2, y + height / 2);
    }

    private final void drawDownArrow(Graphics g, int x, int y, int width, int height, int color, int shadow) {
        y -= Display.fontHeight / 2;
        g.setColor(shadow);
        g.drawLine(x + width / 2 + 1, y - height / 2 + 1, x + 1, y + height / 4 + 1);
        g.drawLine(x - width / 2 + 1, y - height / 2 + 1, x + 1, y + height / 4 + 1);
        g.setColor(color);
        g.drawLine(x + width / 2, y - height / 2, x, y + height / 4);
        g.drawLine(x - width / 2, y - height / 2, x, y + height / 4);
    }

    public final void drawSoftKeys(Graphics g, int flags) {
        // The slide has two phases. slideTarget first grows toward the screen width, then slideX
        // shrinks toward 0, each step being the remaining distance times frameTime/256 plus 3.
        // With width 128, target 0 and frameTime 40, the first step adds 20 + 3 = 23; at slideX 0
        // the menu becomes active.
        if (this.slideX != 0) {
            if (this.slideTarget < Display.screenWidth) {
                this.slideTarget += ((Display.screenWidth - this.slideTarget) * this.frameTime >> 8) + 3;
            } else if (this.slideX > 0) {
                this.slideX -= (this.slideX * this.frameTime >> 8) + 3;
            }

            if (this.slideX <= 0) {
                if (this.screen != null) {
                    this.screen.active = true;
                }

                this.slideX = 0;
            }
        }

        this.drawFooter(g);
        // The band is skipped on the game, name-entry, score, message and credits screens, and it
        // starts at slideX so it appears to slide in.
        if (this.state != 68 && this.state != 67 && this.state != 16 && this.state != 66 && this.state != 65) {
            g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
            int bandY = Display.screenHeight - this.bottomY + this.gap;
            g.setColor(0);
            g.fillRect(this.slideX, bandY, Display.screenWidth, this.bandHeight);
        }
        // Bit 1 of flags draws the left label and bit 2 the right one.
        if (this.leftLabel != null && (flags & 1) != 0) {
            Display.drawText(g, this.leftLabel, Display.screenWidth >> 5, Display.screenHeight - Display.fontHeight + 1, 0);
        }

        if (this.rightLabel != null && (flags & 2) != 0) {
            Display.drawText(g, this.rightLabel, Display.screenWidth - (Display.screenWidth >> 5), Display.screenHeight - Display.fontHeight + 1, 2);
        }

    }

    public final void drawFooter(Graphics g) {
        g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        // Because bottomY is gap + bandHeight + barHeight, y works out to screenHeight -
        // barHeight, so the bar fills the bottom barHeight pixels.
        int y = Display.screenHeight - this.bottomY + this.gap + this.bandHeight;
        g.setColor(11347490);
        g.fillRect(0, y, Display.screenWidth, this.barHeight);
    }

    protected final void keyPressed(int keyCode) {
        // While paused, any key only resumes; the key itself is not handled.
        if (this.paused) {
            this.paused = false;
            this.showNotify();
        } else if (!this.paused && !this.inputLocked) {
            int key = 0;
            int action;
            // Digit keys 2, 4, 5, 6 and 8 map to the Canvas game actions UP, LEFT, FIRE, RIGHT and
            // DOWN. Several raw codes collapse into -51 or -50 so the branches below test one
            // value, and all other keys go through getGameAction.
            switch (keyCode) {
                case -51:
                case -11:
                case -7:
                    action = -51;
                    break;
                case -50:
                case -6:
                    action = -50;
                    break;
                case 35:
                    action = 35;
                    break;
                case 42:
                    action = 42;
                    break;
                case 50:
                    action = 1;
                    break;
                case 52:
                    action = 2;
                    break;
                case 53:
                    action = 8;
                    break;
                case 54:
                    action = 5;
                    break;
                case 56:
                    action = 6;
                    break;
                default:
                    action = this.getGameAction(keyCode);
            }

            if (this.gameScreen != null && this.state == 16) {
                this.gameScreen.handleKey(action);
            } else if (this.state == 67) {
                // Left and right move between the six slots with wraparound. Down and up step the
                // slot's letter through alphabet with wraparound, so down on '!' (37) gives the
                // space (0).
                if (action == 2) {
                    --this.cursor;
                    if (this.cursor < 0) {
                        this.cursor = this.code.length - 1;
                    }
                } else if (action == 5) {
                    ++this.cursor;
                    if (this.cursor >= this.code.length) {
                        this.cursor = 0;
                    }
                } else if (action == 6) {
                    ++this.code[this.cursor];
                    if (this.code[this.cursor] >= this.alphabet.length) {
                        this.code[this.cursor] = 0;
                    }
                } else if (action == 1) {
                    --this.code[this.cursor];
                    if (this.code[this.cursor] < 0) {
                        this.code[this.cursor] = this.alphabet.length - 1;
                    }
                } else if (action == 8 && this.cursor < this.code.length - 1) {
                    ++this.cursor;
                } else if (action == -50 || action == 8 && this.cursor >= this.code.length - 1) {
                    StringBuffer name = new StringBuffer();

                    for (int index = 0; index < 6; ++index) {
                        name.append(String.valueOf(this.alphabet[this.code[index]]));
                    }

                    int[] values = new int[]{Display.totalScore};
                    Display.submitScore(name.toString(), values, false);
                    this.setState(68);
                }
            } else if (this.state == 70) {
                if (action == 1) {
                    --this.cursor;
                } else if (action == 6) {
                    ++this.cursor;
                } else if (action == -50) {
                    action = 8;
                }

                // Masking keeps the choice at 0 or 1, so up from 0 wraps to 1. -50 was turned into
                // fire above, so it confirms the choice through lastKey.
                this.cursor &= 1;
            } else if (this.state == 68) {
                if (action == -51) {
                    this.setState(32);
                    // A pending message sends the player to the credits screen instead of leaving
                    // them on the menu.
                    if (Display.completionFlag) {
                        Display.completionFlag = false;
                        this.setState(66);
                    }

                    this.screen.active = true;
                }
            } else if (this.state == 69) {
                if (action == -51) {
                    this.setState(32);
                }
            } else if (this.screen != null && this.state == 32) {
                this.screen.handleKey(action);
            } else if (this.screen != null && (this.state & 64) != 0) {
                // On the logo, message and credits screens, -51 jumps textScroll to 4096 to finish
                // the text, and -50 toggles scrolling along with its left label.
                if (action == 1) {
                    this.menuIndex = -1;
                } else if (action == 6) {
                    ++this.menuIndex;
                } else if (action == -51) {
                    this.textScroll = 4096;
                } else if (action == 8) {
                    ++this.menuIndex;
                } else if (action == -50) {
                    this.scrolling = !this.scrolling;
                    this.lastKey = 0;
                    this.leftLabel = this.scrolling ? Display.getText(47) : Display.getText(89);
                }
            }

            // Stored after handling, so drawState sees it on the next frame; this also overwrites
            // the reset made in the -50 branch.
            this.lastKey = action;

        }
    }

    protected final void keyReleased(int keyCode) {
        if (!this.paused && !this.inputLocked) {
            int action;
            // Unlike keyPressed, the game action is tried first, and the digit mapping is used
            // only when that yields 0.
            if ((action = this.getGameAction(keyCode)) == 0) {
                switch (keyCode) {
                    case 50:
                        action = 1;
                        break;
                    case 52:
                        action = 2;
                        break;
                    case 53:
                        action = 8;
                        break;
                    case 54:
                        action = 5;
                        break;
                    case 56:
                        action = 6;
                }
            }

            // Clearing lastKey ends the faster text scrolling once the key is released.
            this.lastKey = 0;
            if (this.state == 16) {
                GameScreen.releaseKey(action);
            } else if ((this.state & 64) != 0 && (action == 1 || action == 6 || action == 8)) {
                this.menuIndex = 0;
            }

        }
    }
}
