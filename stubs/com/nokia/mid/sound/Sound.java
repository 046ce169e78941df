/*
 * Stand-in for the Nokia UI API's Sound, a device API that no package registry serves. It keeps
 * the tone or the tone data it is given and its play state; it makes no audible sound.
 */
package com.nokia.mid.sound;

public class Sound {

    private byte[] data;
    private int type;
    private int frequency;
    private long duration;
    private int gain;
    private int loops;
    private boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public Sound(int frequency, long duration) {
        this.frequency = frequency;
        this.duration = duration;
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    /** loops: 0 repeats until stopped, n plays n times. */
    public void play(int loops) {
        this.loops = loops;
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void release() {
        playing = false;
        data = null;
    }
}
