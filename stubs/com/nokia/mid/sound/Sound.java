/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's speaker is a
 * device and is not rebuilt: this keeps the playing state the game reads, and makes no noise.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;

    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        state = SOUND_STOPPED;
    }

    public void play(int loop) {
        // Stays playing until stop(); a phone's Sound goes back to stopped by itself once the tune
        // ends.
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public void setGain(int gain) {
    }

    public int getState() {
        return state;
    }
}
