package game;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the built MIDlet jar in MicroEmulator's headless emulator, with its own MIDlet class loader
 * and an in-memory record store, and plays it by keys. The game's classes live in that loader, so
 * their fields are read and set by name.
 */
public final class Emulator {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Emulator() {
    }

    /** A new emulator, empty record store, the game started from its jar. */
    public static void start() {
        Headless.main(new String[] {"--rms", "memory", System.getProperty("game.jar", "target/game.jar")});
        waitFor("canvas shown", () -> canvas() != null);
    }

    /** Ends the game and starts it again in a new class loader; the record store stays. */
    public static void restart() throws Exception {
        Field field = Common.class.getDeclaredField("instance");
        field.setAccessible(true);
        ((Common) field.get(null)).initMIDlet(true);
        waitFor("canvas shown again", () -> canvas() != null);
    }

    /** A fresh start answered "sound on", waiting on the main menu at rest. */
    public static void toMenu() throws Exception {
        start();
        waitFor("sound question", () -> state() == 70);
        press(FIRE);
        awaitMenu();
    }

    public static Object menu() throws Exception {
        return get(canvas(), "screen");
    }

    public static void awaitMenu() {
        waitFor("menu at rest", () -> state() == 32 && (Boolean) get(menu(), "active")
                && getInt(menu(), "slideDir") == 0 && getInt(menu(), "motion") == 0);
    }

    /** Text id of the menu item under the cursor. */
    public static int item() throws Exception {
        int[][] items = (int[][]) get(menu(), "menuItems");
        return items[getInt(menu(), "screen")][getInt(menu(), "cursor")];
    }

    /** Steps right through the menu to the item with text id and confirms it. */
    public static void choose(int textId) throws Exception {
        awaitMenu();
        pressUntil(RIGHT, "menu item " + textId, () -> {
            awaitMenu();
            return item() == textId;
        });
        press(FIRE);
    }

    /** From the main menu: Play, the difficulty, on to the first level's title screen. */
    public static void newGame(int difficultyTextId) throws Exception {
        choose(22);
        choose(difficultyTextId);
        waitFor("level title", () -> gameState() == 5);
    }

    /** From the main menu, with progress saved up to level: Play, Continue, on to its title screen. */
    public static void continueAt(int level) throws Exception {
        set("common.Display", "levelCount", level);
        choose(22);
        choose(48);
        waitFor("level " + level + " title", () -> gameState() == 5 && getInt(game(), "level") == level);
    }

    /** From a level's title screen into play. */
    public static void play() throws Exception {
        pressUntil(SOFT_RIGHT, "level started", () -> {
            pause(300);
            return gameState() == 0;
        });
        waitFor("level running", () -> !(Boolean) get(game(), "transitioning"));
    }

    public static Object game() throws Exception {
        return get(canvas(), "gameScreen");
    }

    public static int gameState() throws Exception {
        return getInt("main.GameScreen", "state");
    }

    public static Object player() throws Exception {
        return get("main.Actor", "player");
    }

    /** The loaded actor of a type standing at its map tile. */
    public static Object actorAt(int type, int col, int row) throws Exception {
        for (Object actor : (Object[]) get("main.Actor", "actors")) {
            if (getInt(actor, "type") == type && getInt(actor, "spawnTileX") == col && getInt(actor, "spawnTileY") == row) {
                return actor;
            }
        }
        throw new AssertionError("no actor of type " + type + " at " + col + "," + row);
    }

    /** Stops the frame loop (the canvas's pause flag) while the game is changed by hand. */
    public static void freeze() throws Exception {
        set(canvas(), "paused", true);
        pause(150);
    }

    public static void unfreeze() throws Exception {
        set(canvas(), "paused", false);
    }

    /** Puts the player on a map tile, feet at its usual spot, facing 0 up, 1 right, 2 down, 3 left. */
    public static void place(int col, int row, int facing) throws Exception {
        Object p = player();
        int x = 12 + 24 * col;
        int y = 19 + 24 * row;
        freeze();
        set(p, "posX", x);
        set(p, "posY", y);
        set(p, "fixedX", x << 10);
        set(p, "fixedY", y << 10);
        set(p, "tileX", col);
        set(p, "tileY", row);
        set(p, "facing", (byte) facing);
        unfreeze();
    }

    public static Canvas canvas() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        DisplayAccess display = access == null ? null : access.getDisplayAccess();
        Object current = display == null ? null : display.getCurrent();
        return current != null && current.getClass().getName().equals("main.MainCanvas") ? (Canvas) current : null;
    }

    public static void press(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        pause(120);
        display.keyReleased(keyCode);
        pause(100);
    }

    public static void hold(int keyCode, int millis) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        pause(millis);
        display.keyReleased(keyCode);
        pause(60);
    }

    /** Sends keyCode until the condition holds. */
    public static void pressUntil(int keyCode, String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            press(keyCode);
        }
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Check check) {
        waitFor(what, 20000, check);
    }

    public static void waitFor(String what, long millis, Check check) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                if (check.holds()) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    /** A game class as the running MIDlet's loader has it. */
    public static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, canvas().getClass().getClassLoader());
    }

    /** Field of an object, or static field when target is a class name such as "common.Display". */
    public static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof String ? null : target);
    }

    public static int getInt(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof String ? null : target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        Class<?> type = target instanceof String ? type((String) target) : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof String ? type((String) target) : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target instanceof String ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static String text(int id) throws Exception {
        return (String) call("common.Display", "getText", id);
    }

    public static int state() throws Exception {
        return getInt(canvas(), "state");
    }

    /** The game's screen as last painted. */
    public static BufferedImage screen() throws Exception {
        java.awt.Image image = ((J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage()).getImage();
        BufferedImage copy = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(image, 0, 0, null);
        return copy;
    }
}
