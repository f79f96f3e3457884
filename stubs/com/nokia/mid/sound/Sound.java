/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's speaker is a
 * device and is not rebuilt: this keeps what the game sets and reads, and makes no noise.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;

    public static final int SOUND_STOPPED = 1;

    private byte[] data;

    private int state = SOUND_STOPPED;

    private int gain;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        state = SOUND_STOPPED;
    }

    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public int getState() {
        return state;
    }
}
