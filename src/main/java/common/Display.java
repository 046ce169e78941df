/*
 * The engine every screen calls: screen metrics and layout, texts, text drawing, the sound slots,
 * the saved record (settings, progress and score table), the sprite index read from the head of
 * "/IMGZ", game-wide state and small integer maths. All of it is static; init() sets it up from the
 * canvas. An instance is only the Runnable that answers a first run's "sound on".
 */
package common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import main.MainCanvas;

public final class Display implements Runnable {

    private static final String STORE = "save";
    private static MainCanvas canvas;
    private static Font font;
    private static String[] texts;
    private static SoundPlayer[] sounds = new SoundPlayer[11];
    private static boolean[] soundReady = new boolean[11];
    private static int seed = (int) System.currentTimeMillis();

    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int viewWidth;
    public static int viewHeight;
    public static int fontHeight;
    public static int charWidth;
    /** Row step of the score table. */
    public static int lineGap;
    /** Gap between a menu item and its arrows. */
    public static int spacing;
    public static int textMargin;
    /** Loading bar: its width, centred, and its top. */
    public static int progressWidth;
    public static int progressY;
    /** How far beyond the arena a level-4 boss flies before it turns back. */
    public static int scrollMargin;

    public static String appVersion;
    public static int language;
    /** Number of languages shipped, one "/lang<n>.txt" each. */
    public static int languageCount;
    public static boolean soundOn = true;
    public static boolean firstRun;
    public static boolean secondOption;
    public static int mode;

    public static int level = 1;
    public static int levelCount = 1;
    public static boolean replayMode;
    public static int difficulty;
    public static byte startLives = 3;
    public static int healthLevel;
    public static int totalScore;
    public static boolean gameCompleted;
    public static boolean hasSave;
    public static boolean completionFlag;
    public static boolean bonusPending;
    public static int loadStep;
    public static int loadSteps;

    /** Name and score (digits) of the five best, best first. */
    public static String[][] scores = {{"ACE", "5000"}, {"BEN", "4000"}, {"CAL", "3000"}, {"DOC", "2000"}, {"ED", "1000"}};

    public static int resourceCount;
    public static String[] resourceNames;
    public static int[] resourceOffsets;

    private final MainCanvas host;

    public Display(MainCanvas host) {
        this.host = host;
    }

    /** A first run's "sound on": turn sound on and show the logo, off the paint thread. */
    public void run() {
        soundOn = true;
        host.setState(64);
    }

    public static void init(MainCanvas c) {
        canvas = c;
        applyMode(0);
        font = Font.getDefaultFont();
        fontHeight = font.getHeight();
        charWidth = font.charWidth('M');
        lineGap = fontHeight + (fontHeight >> 1);
        spacing = charWidth;
        textMargin = charWidth >> 1;
        progressWidth = screenWidth >> 1;
        progressY = centerY;
        scrollMargin = screenWidth >> 2;

        firstRun = !read(true);
        while (Display.class.getResourceAsStream("/lang" + languageCount + ".txt") != null) {
            languageCount++;
        }
        if (language >= languageCount) {
            language = 0;
        }
        loadTexts();

        try {
            DataInputStream in = new DataInputStream(Display.class.getResourceAsStream("/IMGZ"));
            resourceCount = in.readUnsignedByte();
            resourceNames = new String[resourceCount];
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceNames[i] = in.readUTF();
                resourceOffsets[i] = in.readInt();
            }
            in.close();
        } catch (Exception e) {
        }

        for (int i = 0; i < sounds.length; i++) {
            sounds[i] = new SoundPlayer();
        }
    }

    /** Takes the view from the canvas as it now stands; every mode uses the whole canvas. */
    public static void applyMode(int viewMode) {
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        viewWidth = screenWidth;
        viewHeight = screenHeight;
    }

    /** Once a frame: steps the random source. */
    public static void tick() {
        seed = seed * 1103515245 + 12345;
    }

    // --- texts ---

    public static String getText(int id) {
        return texts[id];
    }

    public static void selectLanguage(int index) {
        language = index;
        loadTexts();
    }

    /** "/lang<n>.txt" holds one text a line, in UTF-8; line i is text i. */
    private static void loadTexts() {
        Vector lines = new Vector();
        try {
            InputStream in = Display.class.getResourceAsStream("/lang" + language + ".txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                bytes.write(b);
            }
            in.close();
            String all = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            for (int i = 0; i <= all.length(); i++) {
                if (i == all.length() || all.charAt(i) == '\n') {
                    int end = i > start && all.charAt(i - 1) == '\r' ? i - 1 : i;
                    if (i < all.length() || end > start) {
                        lines.addElement(all.substring(start, end));
                    }
                    start = i + 1;
                }
            }
        } catch (Exception e) {
        }
        texts = new String[lines.size()];
        lines.copyInto(texts);
    }

    // --- drawing ---

    public static void clearScreen(Graphics g, int colour) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(colour);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /** anchor: 0 left, 1 centred, 2 right at x; plus 8 when y is the text's bottom, else its top. */
    public static void drawText(Graphics g, String s, int x, int y, int anchor) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, align(anchor) | ((anchor & 8) != 0 ? Graphics.BOTTOM : Graphics.TOP));
    }

    private static int align(int anchor) {
        return (anchor & 3) == 1 ? Graphics.HCENTER : (anchor & 3) == 2 ? Graphics.RIGHT : Graphics.LEFT;
    }

    /**
     * Wraps text to the box's width (and at '\n') and draws it clipped to the box, its top at
     * y + h - scroll: scroll 0 starts it just under the box. True once it has scrolled past the top.
     */
    public static boolean drawScrollingText(Graphics g, String text, int x, int y, int w, int h, int scroll, int anchor) {
        Vector lines = new Vector();
        int start = 0;
        int space = -1;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                space = -1;
            } else if (font.substringWidth(text, start, i + 1 - start) > w && space > start) {
                lines.addElement(text.substring(start, space));
                start = space + 1;
                space = -1;
            }
            if (c == ' ') {
                space = i;
            }
        }
        int top = y + h - scroll;
        g.setClip(x, y, w, h);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        int lineX = (anchor & 3) == 1 ? x + (w >> 1) : (anchor & 3) == 2 ? x + w : x;
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), lineX, top + i * fontHeight, align(anchor) | Graphics.TOP);
        }
        return top + lines.size() * fontHeight < y;
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (Exception e) {
            return null;
        }
    }

    // --- sound: slot 0 logo, 1 menu music, 2 level end, 3 death, 4-6 shots, 7 explosion,
    // 8 pick-up, 9 enemy down, 10 reload; a slot plays its "/s<n>.dat" unless given a frequency ---

    public static void preload(int id, int freq, int length) {
        sounds[id].setTone(freq, length, "s" + id);
        soundReady[id] = true;
    }

    public static boolean hasSound(int id) {
        return soundReady[id];
    }

    public static void playSound(int id, boolean loop) {
        if (soundReady[id]) {
            sounds[id].play(id, 0, loop);
        }
    }

    public static void stopSound(int id) {
        sounds[id].stop();
    }

    public static void stopAudio() {
        for (int i = 0; i < sounds.length; i++) {
            sounds[i].stop();
        }
    }

    public static void releaseResources() {
        for (int i = 0; i < sounds.length; i++) {
            sounds[i].release();
            soundReady[i] = false;
        }
    }

    // --- the saved record ---

    public static void save(boolean unused) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(soundOn);
            out.writeInt(language);
            out.writeBoolean(secondOption);
            out.writeInt(mode);
            out.writeInt(levelCount);
            out.writeInt(difficulty);
            out.writeByte(startLives);
            out.writeInt(healthLevel);
            out.writeInt(totalScore);
            out.writeBoolean(gameCompleted);
            out.writeBoolean(hasSave);
            for (int i = 0; i < scores.length; i++) {
                out.writeUTF(scores[i][0]);
                out.writeUTF(scores[i][1]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Continue: reads the saved progress back. */
    public static void loadProgress() {
        read(false);
    }

    /** Reads the saved record, settings and scores too when all; false when there is none. */
    private static boolean read(boolean all) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            boolean sound = in.readBoolean();
            int lang = in.readInt();
            boolean second = in.readBoolean();
            int viewMode = in.readInt();
            if (all) {
                soundOn = sound;
                language = lang;
                secondOption = second;
                mode = viewMode;
            }
            levelCount = in.readInt();
            difficulty = in.readInt();
            startLives = in.readByte();
            healthLevel = in.readInt();
            totalScore = in.readInt();
            gameCompleted = in.readBoolean();
            hasSave = in.readBoolean();
            for (int i = 0; all && i < scores.length; i++) {
                scores[i][0] = in.readUTF();
                scores[i][1] = in.readUTF();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Puts values[0] with its name in its place in the table and saves. */
    public static void submitScore(String name, int[] values, boolean unused) {
        int row = scores.length - 1;
        while (row > 0 && values[0] > Integer.parseInt(scores[row - 1][1])) {
            scores[row] = scores[row - 1];
            row--;
        }
        scores[row] = new String[]{name, String.valueOf(values[0])};
        save(false);
    }

    // --- maths ---

    public static int isqrt(int n) {
        if (n <= 0) {
            return 0;
        }
        int x = n;
        int y = (x + 1) >> 1;
        while (y < x) {
            x = y;
            y = (x + n / x) >> 1;
        }
        return x;
    }

    /** A random int in [0, n). */
    public static int randomInt(int n) {
        tick();
        return ((seed >>> 16) & 0x7fff) % n;
    }

    /** (dx, dy) scaled to length len, times 1024; zeros for a zero vector. */
    public static int[] moveTowards(int dx, int dy, int len) {
        int r = isqrt(dx * dx + dy * dy);
        if (r == 0) {
            return new int[2];
        }
        return new int[]{(int) ((long) dx * len * 1024 / r), (int) ((long) dy * len * 1024 / r)};
    }

    /** A unit vector, times 1024, at right angles to (dx, dy); zeros for a zero vector. */
    public static int[] perpendicular(int dx, int dy) {
        int r = isqrt(dx * dx + dy * dy);
        if (r == 0) {
            return new int[2];
        }
        return new int[]{-dy * 1024 / r, dx * 1024 / r};
    }
}
