/*
 * Plays either a generated tone or a tone file. setTone picks which by its frequency, and play()
 * builds a fresh Sound on each call, reading the named ".dat" resource through load() when no
 * frequency is set. stop() and release() act only on the Sound currently held.
 */
package common;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

public final class SoundPlayer {

    private Sound sound;
    /**
     * Static, so every player shares it and each load overwrites what another read; at most 100
     * bytes are read.
     */
    private static byte[] buffer = new byte[100];
    private int frequency;
    private int duration;
    private String fileName;


    public final void setTone(int freq, int length, String name) {
        fileName = name;
        sound = null;
        // A zero frequency clears the tone so play() falls back to the named file; a negative one
        // makes play() return without sound.
        if (freq != 0) {
            frequency = freq;
            duration = length;
        } else {
            frequency = 0;
            duration = 0;
        }

    }

    public final void load(String name) {
        // Any failure here leaves sound as it was, which is null after setTone, so play() then
        // returns silently.
        try {
            DataInputStream input = new DataInputStream(buffer.getClass().getResourceAsStream("/" + name + ".dat"));
            input.read(buffer);
            input.close();
            sound = new Sound(buffer, 1);
            sound.setGain(255);
        } catch (Exception e) {
        }

    }

    public final void play(int index, int param, boolean loop) {
        // Stopping first keeps a previous sound from overlapping the new one.
        stop();
        if (Display.soundOn) {
            if (frequency > 0) {
                sound = new Sound(frequency, duration);
                sound.setGain(150);
                sound.play(1);
            } else {
                if (frequency < 0) {
                    return;
                }

                load(fileName);
                if (sound == null) {
                    return;
                }

                // The Sound is re-initialised from the shared buffer right before playing; looping
                // passes 0 to play, otherwise 1.
                sound.init(buffer, 1);
                if (loop) {
                    sound.play(0);
                } else {
                    sound.play(1);
                }
            }
        }
    }

    public static final boolean isMuted() {
        return false;
    }

    public final void stop() {
        if (sound == null) return;

        sound.stop();
    }

    public final void release() {
        stop();
        if (sound != null) {
            sound.release();
            sound = null;
        }
    }
}
