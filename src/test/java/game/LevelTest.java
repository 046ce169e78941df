/*
 * Drives the running game through the Emulator helpers to check level play: walls, shots, crates
 * and pick-ups, the boss trigger, the results and save at a level's end, the last level's route to
 * the scores and credits, and replaying a chosen level. Each test starts from the menu, begins or
 * continues a game, then mixes held keys with reflective reads and writes of game fields. It waits
 * on conditions instead of fixed delays. Direct calls to game methods such as takeDamage run
 * between freeze and unfreeze.
 */
package game;

import static game.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Levels as the maps lay them out (tiles are 24 px; an actor on a tile stands at 12 + 24 col, 19 + 24 row). */
public class LevelTest {

    /** Skips a dialog or transition that holds the level. */
    static void skipDialogs() throws Exception {
        // Returning false keeps waitFor polling. So while state is 16 with the game's
        // transitioning flag set, each poll presses SOFT_RIGHT, and the wait ends once that pair
        // no longer holds.
        waitFor("dialog done", () -> {
            if (state() == 16 && (Boolean) get(game(), "transitioning")) {
                press(SOFT_RIGHT);
                return false;
            }
            return true;
        });
    }

    /**
     * Moving can reach a trigger that opens a dialog, so each walk clears it before the next step
     * reads positions.
     */
    static void walk(int key, int millis) throws Exception {
        hold(key, millis);
        skipDialogs();
    }

    @Test
    public void wallsBlockShotsDownAnEnemyCratesDropPickUpsAndHitsHurt() throws Exception {
        toMenu();
        newGame(11);
        play();
        Object player = player();
        walk(LEFT, 400);
        walk(LEFT, 2500);
        int x = getInt(player, "posX");
        // The left wall fills column 0 (x 0 to 23). The player must stand between 30, six pixels
        // past that edge, and 36, the centre of column 1 (12 + 24).
        assertTrue("stopped at the left wall, x " + x, x >= 24 + 6 && x <= 36);

        place(6, 2, 1);
        Object enemy = actorAt(1, 8, 2);
        int maxHealth = getInt(player, "maxHealth");
        // Any drop below the health read just before counts as the hit, whatever the damage.
        waitFor("hit by the enemy", () -> getInt(player, "health") < maxHealth);

        // FIRE is pressed repeatedly until the enemy's alive flag clears.
        pressUntil(FIRE, "enemy down", () -> !(Boolean) get(enemy, "alive"));

        place(3, 5, 0);
        Object crate = actorAt(6, 3, 3);
        pressUntil(FIRE, "crate broken", () -> !(Boolean) get(crate, "alive"));
        // Phase 0 means the pick-up is not yet held; walking up onto the dropped item must turn it
        // into 1.
        assertEquals(0, getInt(player, "phase"));
        walk(UP, 1500);
        waitFor("shotgun taken", () -> getInt(player, "phase") == 1);
    }

    @Test
    public void bossFightOpensAtItsTriggerAndTheBossDownedEndsTheLevel() throws Exception {
        toMenu();
        continueAt(2);
        play();
        Object boss = get("main.Actor", "boss");
        // Before the trigger the boss is not attacking; the next check shows that stepping onto it
        // opens the fight.
        assertFalse((Boolean) get(boss, "attacking"));
        place(6, 9, 0);
        hold(UP, 600);
        waitFor("boss text", () -> text(101).equals(get(game(), "message")));
        assertTrue("fight open at the trigger", (Boolean) get(boss, "attacking"));
        skipDialogs();
        // The arena's lower bound is 8 * 24 = 192 pixels.
        waitFor("arena bounds", () -> getInt(game(), "maxY") == 8 * 24);
        freeze();
        call(boss, "takeDamage", (short) 100);
        unfreeze();
        skipDialogs();
        // Downing the boss must bring the results state, 6, once its dialogs are skipped.
        waitFor("results", () -> gameState() == 6);
    }

    @Test
    public void levelEndShowsResultsThenTheNextIntroAndSavesProgress() throws Exception {
        toMenu();
        newGame(11);
        play();
        place(14, 8, 0);
        hold(UP, 400);
        waitFor("end text", () -> text(99).equals(get(game(), "message")));
        skipDialogs();
        waitFor("results", () -> gameState() == 6);
        pause(3200);
        press(SOFT_RIGHT);
        // After the results, SOFT_RIGHT must lead to the title state, 5, of level 2, and
        // levelCount must record two levels.
        waitFor("next level's title", () -> gameState() == 5 && getInt(game(), "level") == 2);
        assertEquals(2, getInt("common.Display", "levelCount"));
        // After a restart, choosing item 22 must open on item 48, the continue entry, because the
        // progress was saved.
        restart();
        awaitMenu();
        choose(22);
        awaitMenu();
        assertEquals(48, item());
    }

    @Test
    public void finishingTheLastLevelLeadsThroughTheScoresToTheCredits() throws Exception {
        toMenu();
        continueAt(8);
        play();
        freeze();
        call(get("main.Actor", "boss"), "takeDamage", (short) 100);
        unfreeze();
        skipDialogs();
        waitFor("results", () -> gameState() == 6);
        pause(3200);
        press(SOFT_RIGHT);
        waitFor("score table", () -> state() == 68);
        // Finishing the last level sets gameCompleted and shows the score table (68) before the
        // credits (66).
        assertTrue((Boolean) get("common.Display", "gameCompleted"));
        press(SOFT_RIGHT);
        waitFor("credits", () -> state() == 66);
    }

    @Test
    public void selectLevelReplaysWithoutGainsAndContinueGoesOn() throws Exception {
        toMenu();
        set("common.Display", "levelCount", 3);
        // With three levels reached, items 22, 27 and 64 start level 1 in replay mode.
        choose(22);
        choose(27);
        choose(64);
        waitFor("level 1 title", () -> gameState() == 5 && getInt(game(), "level") == 1);
        assertTrue((Boolean) get("common.Display", "replayMode"));
        play();
        assertEquals(3, getInt("main.Actor", "lives"));
        place(14, 8, 0);
        hold(UP, 400);
        skipDialogs();
        awaitMenu();
        // A replayed level changes neither levelCount nor the save flag, so continuing (48) then
        // goes to level 3 with replay mode off.
        assertEquals(3, getInt("common.Display", "levelCount"));
        assertFalse((Boolean) get("common.Display", "hasSave"));
        choose(22);
        choose(48);
        waitFor("level 3 title", () -> gameState() == 5 && getInt(game(), "level") == 3);
        assertFalse((Boolean) get("common.Display", "replayMode"));
    }
}
