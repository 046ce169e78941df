/*
 * End-to-end tests that drive the built game through Emulator, pressing keys and reading or
 * setting fields by name, to check new games, game over, the saved score table, the in-game menu
 * and pausing. Each test starts a fresh emulator waiting at the main menu. The waits between steps
 * use canvas states (32 menu, 64 logo, 67 name entry, 68 score table, 128 pre-game) and game
 * states (0 playing, 1 in-game menu, 5 level title, 7 game over, 14 help, 16 quit confirm).
 */
package game;

import static game.Emulator.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class GameTest {

    @Test
    public void newGameChoosesDifficultyLoadsAndStartsWithItsLives() throws Exception {
        toMenu();
        choose(22);
        // Difficulty text 13 is the choice that the end of this test expects to start with a
        // single life.
        choose(13);
        waitFor("pre-game screen", () -> state() == 128);
        pause(400);
        BufferedImage screen = screen();
        int[] box = litBox(screen);
        assertEquals("text centred across", screen.getWidth() / 2, (box[0] + box[2]) / 2, 4);
        assertEquals("text at mid height", screen.getHeight() / 2, (box[1] + box[3]) / 2, getInt("common.Display", "fontHeight"));
        waitFor("level title", () -> gameState() == 5);
        // By the time the title shows, level loading must have reached step 7.
        assertEquals(7, getInt("common.Display", "loadStep"));
        assertEquals(text(94), get(game(), "message"));
        play();
        assertEquals(1, getInt(game(), "level"));
        assertEquals(1, getInt("main.Actor", "lives"));
    }

    @Test
    public void gameOverOffersContinueWithLivesBackAndTheLevelsScoreLost() throws Exception {
        toMenu();
        newGame(11);
        play();
        set("main.GameScreen", "score", 150);
        set("common.Display", "totalScore", 400);
        set("main.Actor", "lives", (byte) 0);
        // Freezing stops the frame loop, so the damage lands on the state just set, with no lives
        // left.
        freeze();
        call(player(), "takeDamage", (short) 100);
        unfreeze();
        // Waiting for elapsed to pass 4500 gives the game-over screen time before FIRE is pressed.
        waitFor("game over menu", () -> gameState() == 7 && getInt(game(), "elapsed") > 4500);
        press(FIRE);
        waitFor("level title again", () -> gameState() == 5);
        assertEquals(3, getInt("main.Actor", "lives"));
        // Continuing takes back this level's score, so 400 - 150 = 250, and the level score
        // restarts at 0.
        assertEquals(250, getInt("common.Display", "totalScore"));
        assertEquals(0, getInt("main.GameScreen", "score"));
    }

    @Test
    public void qualifyingScoreTakesANameThatTheTableKeepsAfterRestart() throws Exception {
        toMenu();
        newGame(11);
        play();
        set("common.Display", "totalScore", 4500);
        set("common.Display", "bonusPending", true);
        press(SOFT_RIGHT);
        waitFor("in-game menu", () -> gameState() == 1);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitFor("quit confirm", () -> gameState() == 16);
        // Confirming here leads to name entry because the total of 4500 qualifies for the table.
        press(SOFT_LEFT);
        waitFor("name entry", () -> state() == 67);
        press(DOWN);
        press(RIGHT);
        press(DOWN);
        press(DOWN);
        press(UP);
        press(UP);
        press(UP);
        press(SOFT_LEFT);
        waitFor("score table", () -> state() == 68);
        String[][] scores = (String[][]) get("common.Display", "scores");
        // 4500 beats 4000 but not 5000, so it takes row 1 and 4000 moves down to row 2.
        assertArrayEquals(new String[] {"A!    ", "4500"}, scores[1]);
        assertEquals("4000", scores[2][1]);
        // The restart keeps the in-memory record store, so the table seen after it can only come
        // from the saved record.
        restart();
        waitFor("logo", () -> state() == 64);
        assertArrayEquals(new String[] {"A!    ", "4500"}, ((String[][]) get("common.Display", "scores"))[1]);
    }

    @Test
    public void inGameMenuResumesTogglesSoundShowsHelpAndQuitsAfterConfirm() throws Exception {
        toMenu();
        newGame(11);
        play();
        press(SOFT_RIGHT);
        waitFor("in-game menu", () -> gameState() == 1);
        press(FIRE);
        waitFor("resumed", () -> gameState() == 0);
        press(SOFT_RIGHT);
        waitFor("in-game menu", () -> gameState() == 1);
        press(DOWN);
        press(FIRE);
        // Toggling sound leaves the in-game menu open, which the next assert checks.
        waitFor("sound off", () -> !(Boolean) get("common.Display", "soundOn"));
        assertEquals(1, gameState());
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitFor("help text", () -> gameState() == 14);
        assertEquals(text(93), get(game(), "message"));
        press(SOFT_RIGHT);
        waitFor("back in the menu", () -> gameState() == 1);
        press(UP);
        press(UP);
        press(FIRE);
        waitFor("quit confirm", () -> gameState() == 16);
        press(FIRE);
        waitFor("score table", () -> state() == 68);
        press(SOFT_RIGHT);
        awaitMenu();
    }

    @Test
    public void hiddenCanvasPausesAndAnyKeyResumes() throws Exception {
        toMenu();
        newGame(11);
        play();
        javax.microedition.lcdui.Display display = (javax.microedition.lcdui.Display) get(canvas(), "display");
        Object canvas = canvas();
        display.setCurrent(new Form("other"));
        // Showing another Displayable hides the canvas, and that sets its pause flag.
        waitFor("paused", () -> (Boolean) get(canvas, "paused"));
        display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
        pause(300);
        // Becoming visible again does not resume play: the game stays paused in its in-game menu
        // until a key arrives.
        assertTrue((Boolean) get(canvas, "paused"));
        assertEquals(1, gameState());
        press(FIRE);
        waitFor("resumed", () -> !(Boolean) get(canvas, "paused"));
        // The first FIRE only clears the pause; the second picks the menu's first item, resume.
        press(FIRE);
        waitFor("playing again", () -> gameState() == 0);
    }

    /** Bounding box (x0, y0, x1, y1) of the white pixels. */
    static int[] litBox(BufferedImage image) {
        // The box starts inverted, so an image with no white pixel returns x0 > x1 and y0 > y1.
        int[] box = {image.getWidth(), image.getHeight(), -1, -1};
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF) {
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.min(box[1], y);
                    box[2] = Math.max(box[2], x);
                    box[3] = Math.max(box[3], y);
                }
            }
        }
        return box;
    }
}
