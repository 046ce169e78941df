/*
 * Drives the menus by key presses through the Emulator helpers. The tests cover the sound choice
 * on first start and in the options, the language choice and its effect on texts, moving between
 * items and exiting, help and credits, and the score table's drawing. A setting is checked as
 * persistent by reading it again after restart, which brings the MIDlet back up with its stored
 * choices.
 */
package game;

import static game.Emulator.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class MenuTest {

    @Test
    public void soundChoiceFromFirstRunAndOptionsIsKeptAfterRestart() throws Exception {
        start();
        waitFor("sound question", () -> state() == 70);
        // DOWN then FIRE picks the second answer, which leaves sound off.
        press(DOWN);
        press(FIRE);
        awaitMenu();
        assertFalse((Boolean) get("common.Display", "soundOn"));
        choose(23);
        choose(29);
        waitFor("sound on", () -> (Boolean) get("common.Display", "soundOn"));
        // Items 29 and 28 turn sound on and off, as the two waits show.
        choose(28);
        waitFor("sound off again", () -> !(Boolean) get("common.Display", "soundOn"));
        restart();
        waitFor("logo without the question", () -> state() == 64);
        assertFalse((Boolean) get("common.Display", "soundOn"));
    }

    @Test
    public void languageChoiceChangesTextsAndIsKeptAfterRestart() throws Exception {
        toMenu();
        String english = text(21);
        choose(23);
        choose(44);
        choose(33);
        waitFor("second language", () -> getInt("common.Display", "language") == 1);
        // Switching to language 1 must change text 21, and the new wording must survive the
        // restart.
        assertNotEquals(english, text(21));
        String second = text(21);
        restart();
        waitFor("logo", () -> state() == 64);
        assertEquals(1, getInt("common.Display", "language"));
        assertEquals(second, text(21));
    }

    @Test
    public void menuMovesBetweenItemsAndExitEndsTheMidletAfterConfirm() throws Exception {
        toMenu();
        assertEquals(22, item());
        press(RIGHT);
        awaitMenu();
        assertEquals(23, item());
        // From 23, two LEFT presses pass 22 and wrap round to 25.
        press(LEFT);
        awaitMenu();
        press(LEFT);
        awaitMenu();
        assertEquals(25, item());
        // SOFT_RIGHT opens screen 4, where item 37 goes back to screen 0 and item 36 ends the
        // MIDlet, leaving no canvas.
        press(SOFT_RIGHT);
        awaitMenu();
        assertEquals(4, getInt(menu(), "screen"));
        choose(37);
        awaitMenu();
        assertEquals(0, getInt(menu(), "screen"));
        press(SOFT_RIGHT);
        choose(36);
        waitFor("MIDlet ended", () -> canvas() == null);
    }

    @Test
    public void helpScrollsToItsEndAndCreditsShowTheVersion() throws Exception {
        toMenu();
        choose(24);
        waitFor("help", () -> state() == 65);
        assertEquals(text(92), get(canvas(), "messageText"));
        // Holding FIRE for 12 seconds scrolls the help past its end, and the help then returns to
        // the menu by itself.
        hold(FIRE, 12000);
        waitFor("back on the menu", () -> state() == 32);
        choose(25);
        waitFor("credits", () -> state() == 66);
        assertTrue(((String) get(canvas(), "messageText")).contains("v1.0.0"));
        press(SOFT_RIGHT);
        waitFor("back on the menu", () -> state() == 32);
    }

    @Test
    public void highScoreTableShowsFiveRowsAndReturns() throws Exception {
        toMenu();
        choose(50);
        waitFor("score table", () -> state() == 68);
        pause(300);
        BufferedImage screen = screen();
        int fontHeight = getInt("common.Display", "fontHeight");
        int lineGap = getInt("common.Display", "lineGap");
        // Rows are expected from a quarter of the screen's height down plus half a font height,
        // each one lineGap below the last. The first checked row is thus one lineGap past that
        // start.
        int y = (screen.getHeight() >> 2) + fontHeight / 2;
        for (int row = 0; row < 5; row++) {
            y += lineGap;
            assertTrue("row " + row + " drawn", lit(screen, 0, y, 60, fontHeight));
        }
        press(SOFT_RIGHT);
        awaitMenu();
    }

    /**
     * Returns true on the first pure white pixel (alpha ignored) in the box. Rows past the image's
     * bottom are skipped, but x + w must stay within its width.
     */
    static boolean lit(BufferedImage image, int x, int y, int w, int h) {
        for (int j = y; j < y + h && j < image.getHeight(); j++) {
            for (int i = x; i < x + w; i++) {
                if ((image.getRGB(i, j) & 0xFFFFFF) == 0xFFFFFF) {
                    return true;
                }
            }
        }
        return false;
    }
}
