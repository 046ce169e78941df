/*
 * On a first start, FIRE at the sound question (state 70) turns sound on and leads to the logo
 * (64), then within 8 seconds to the menu (32).
 */
package game;

import static game.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstRunAsksAboutSoundThenLogoThenMenu() throws Exception {
        start();
        waitFor("sound question", () -> state() == 70);
        press(FIRE);
        waitFor("logo", () -> state() == 64);
        waitFor("menu", 8000, () -> state() == 32);
        assertTrue((Boolean) get("common.Display", "soundOn"));
    }
}
