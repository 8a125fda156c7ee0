// Stand-in for the Nokia sound API, which no registry serves: the phone's tone player is a device,
// so this keeps the clip and reports the player's states as play and stop change them, with no
// audio.
package com.nokia.mid.sound;

public class Sound {
    private static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;

    private byte[] data;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        state = SOUND_STOPPED;
    }

    /**
     * Stays playing until stop, unlike the device player.
     */
    public void play(int loop) {
        if (data != null) {
            state = SOUND_PLAYING;
        }
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
