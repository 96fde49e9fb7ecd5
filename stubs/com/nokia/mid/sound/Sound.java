/*
 * Stand-in for the Nokia UI API's Sound (no registry serves it; on a Nokia phone
 * the device supplies this class). There is no audio device here: it plays
 * nothing and only keeps its state, as getState() reports it.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
        // Unlike a Nokia phone, where the state goes back to stopped once the tune ends, here it
        // stays playing until stop().
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }

    // No audio device: the gain has nothing to change.
    public void setGain(int gain) {
    }
}
