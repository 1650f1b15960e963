/*
 * Stand-in for the phone vendor's com.samsung.util.AudioClip, which no package registry serves.
 * It holds only the members the game calls. It plays nothing on this host: it checks that the
 * named sound exists in the jar and keeps the clip's play state.
 */
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

public class AudioClip {
    private static final int STOPPED = 0;
    private static final int PLAYING = 1;
    private static final int PAUSED = 2;

    private int state = STOPPED;

    public AudioClip(int type, String filename) throws IOException {
        InputStream in = AudioClip.class.getResourceAsStream(filename);
        if (in == null) {
            throw new IOException(filename);
        }
        in.close();
    }

    public static boolean isSupported() {
        return true;
    }

    public void play(int loop, int volume) {
        state = PLAYING;
    }

    public void stop() {
        state = STOPPED;
    }

    public void pause() {
        if (state == PLAYING) {
            state = PAUSED;
        }
    }

    public void resume() {
        if (state == PAUSED) {
            state = PLAYING;
        }
    }
}
