/*
 * Checks game rules by calling the running game's own classes through reflection, after toMenu has
 * loaded them. The tests cover how scrolling text wraps and reports its end, how the score table
 * sorts, sprite animation timing, restarting over saved progress, how damage meets cooldown and
 * shields, and what blocks moves and shots. Several tests write static fields first to set up the
 * case and then assert on the results.
 */
package game;

import static game.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the jobs rest on, checked in the running game's own classes. */
public class RulesTest {

    @Test
    public void scrollingTextWrapsAndReportsWhenPastTheTop() throws Exception {
        toMenu();
        Graphics g = Image.createImage(120, 120).getGraphics();
        int line = getInt("common.Display", "fontHeight");
        int h = 50;
        // three words that each fit the 40-pixel box only alone: three lines
        assertFalse(scroll(g, "aaaa bbbb cccc", 40, h, 0));
        assertFalse(scroll(g, "aaaa bbbb cccc", 40, h, h + 3 * line));
        assertTrue(scroll(g, "aaaa bbbb cccc", 40, h, h + 3 * line + 1));
        // a line break in a wide box: two lines
        assertFalse(scroll(g, "one\ntwo", 110, h, h + 2 * line));
        assertTrue(scroll(g, "one\ntwo", 110, h, h + 2 * line + 1));
    }

    /**
     * The text box is drawn at (5, 5) with the given width, height and scroll offset.
     */
    static boolean scroll(Graphics g, String text, int w, int h, int scroll) throws Exception {
        return (Boolean) call("common.Display", "drawScrollingText", g, text, 5, 5, w, h, scroll, 0);
    }

    @Test
    public void scoreTableKeepsTheFiveBestInOrder() throws Exception {
        toMenu();
        call("common.Display", "submitScore", "NEW", new int[] {3500}, false);
        call("common.Display", "submitScore", "TOP", new int[] {6000}, false);
        call("common.Display", "submitScore", "TIE", new int[] {4000}, false);
        String[][] scores = (String[][]) get("common.Display", "scores");
        String[] names = new String[5];
        for (int i = 0; i < 5; i++) {
            names[i] = scores[i][0] + " " + scores[i][1];
        }
        // ACE 5000 and BEN 4000 are already in the table. TIE, with BEN's 4000, is placed after
        // it, and NEW takes the fifth place.
        assertArrayEquals(new String[] {"TOP 6000", "ACE 5000", "BEN 4000", "TIE 4000", "NEW 3500"}, names);
    }

    @Test
    public void spriteAnimationsStepForwardThroughEveryFrame() throws Exception {
        toMenu();
        Object sheet = type("common.Sprite").getConstructor(String.class).newInstance("GAME");
        // animation 1: frames 73, 0, 74, 0, 175 ms each, then holds the last
        int[] times = {0, 174, 175, 349, 350, 525, 699, 5000};
        // Frames change at multiples of 175 ms: 0 to 174 gives 73, 175 gives 0, 350 gives 74, and
        // 525 to 699 gives 0. At 5000 the last frame is still held.
        int[] frames = {73, 73, 0, 0, 74, 0, 0, 0};
        for (int i = 0; i < times.length; i++) {
            assertEquals("t " + times[i], frames[i], call(sheet, "frameAt", times[i], 1));
        }
        // animation 0 loops: 68, 69, 68, 69, 61 ms each, then from the start
        assertEquals(69, call(sheet, "frameAt", 61, 0));
        // Four 61 ms frames last 244 ms: 243 falls in the last frame (69), and 244 starts over at
        // 68.
        assertEquals(69, call(sheet, "frameAt", 243, 0));
        assertEquals(68, call(sheet, "frameAt", 244, 0));
    }

    @Test
    public void newGameOverSavedProgressAsksFirstAndStartsAfresh() throws Exception {
        toMenu();
        set("common.Display", "levelCount", 3);
        set("common.Display", "totalScore", 777);
        set("common.Display", "healthLevel", 2);
        choose(22);
        awaitMenu();
        // With saved progress, menu 1 holds 48, 26 and 27, and choosing 26 asks first on screen 5.
        assertArrayEquals(new int[] {48, 26, 27}, ((int[][]) get(menu(), "menuItems"))[1]);
        choose(26);
        awaitMenu();
        assertEquals(5, getInt(menu(), "screen"));
        // SOFT_RIGHT backs out of the question to screen 1 with 26 still selected.
        press(SOFT_RIGHT);
        awaitMenu();
        assertEquals(1, getInt(menu(), "screen"));
        assertEquals(26, item());
        press(FIRE);
        choose(12);
        awaitMenu();
        assertEquals(7, getInt(menu(), "screen"));
        // Choosing 12 opens screen 7 but keeps the progress; it is reset only once 88 starts the
        // game.
        assertEquals(3, getInt("common.Display", "levelCount"));
        choose(88);
        waitFor("pre-game screen", () -> state() == 128);
        assertEquals(1, getInt("common.Display", "levelCount"));
        assertEquals(0, getInt("common.Display", "totalScore"));
        assertEquals(0, getInt("common.Display", "healthLevel"));
        assertEquals(1, getInt("common.Display", "difficulty"));
        assertEquals(2, getInt("common.Display", "startLives"));
    }

    @Test
    public void playerDamageWaitsOutItsCooldownShieldsAbsorbAndTheLastHitKills() throws Exception {
        toMenu();
        newGame(11);
        play();
        Object player = player();
        freeze();
        set(player, "health", (short) 6);
        set("main.Actor", "hitCooldown", 0);
        call(player, "takeDamage", (short) 2);
        // The first hit sets the cooldown, so the second one straight after takes nothing: 6 - 2 =
        // 4.
        call(player, "takeDamage", (short) 2);
        assertEquals(4, getInt(player, "health"));

        set("main.Actor", "hitCooldown", 0);
        set("main.Actor", "shieldActive", true);
        set("main.Actor", "shieldTimer", 2);
        call(player, "takeDamage", (short) 2);
        assertEquals(4, getInt(player, "health"));
        // The shield absorbs the whole hit and spends one unit of its timer, going from 2 to 1.
        assertEquals(1, getInt("main.Actor", "shieldTimer"));

        set("main.Actor", "hitCooldown", 0);
        set("main.Actor", "shieldActive", false);
        set(player, "health", (short) 1);
        int lives = getInt("main.Actor", "lives");
        call(player, "takeDamage", (short) 2);
        // With health 1, a 2-point hit kills the player. State becomes 34, alive clears and one
        // life is taken.
        assertEquals(34, getInt(player, "state"));
        assertFalse((Boolean) get(player, "alive"));
        assertEquals(lives - 1, getInt("main.Actor", "lives"));
        unfreeze();
    }

    @Test
    public void wallsStopMovesAndShotsWhileWaterStopsOnlyMoves() throws Exception {
        toMenu();
        continueAt(3);
        play();
        // water fills tiles (3..4, 3..4); a wall stands at column 8, row 2; the map ends at 0
        for (int dir = 1; dir <= 2; dir++) {
            assertTrue(blocked(dir, 8 * 24 + 5, 2 * 24 + 5));
            assertTrue(blocked(dir, -3, 30));
            assertFalse(blocked(dir, 2 * 24 + 5, 2 * 24 + 5));
        }
        assertTrue(blocked(1, 3 * 24 + 20, 4 * 24 + 20));
        // The water tile at (92, 116) stops moves but lets shots through.
        assertFalse(blocked(2, 3 * 24 + 20, 4 * 24 + 20));
    }

    static boolean blocked(int dir, int x, int y) throws Exception {
        return (Boolean) call("main.Actor", "isBlocked", dir, x, y);
    }
}
