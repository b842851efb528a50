/*
 * Stand-in for Nokia's sound API, which no registry serves: a plain stand-in for the phone's sound
 * device that hands the WAV data to MIDP's media Manager.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {

    private final byte[] data;
    private Player player;

    /**
     * Type 5 is WAV, the only type this game passes.
     */
    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loops) {
        stop();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public void release() {
        stop();
    }
}
