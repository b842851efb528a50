/*
 * Plays a MIDI track from a loaded resource through the mobile media API. The owner screen's
 * currentMidi field acts as the slot for the one registered track: each play call first stops and
 * unregisters whatever track is in it, then registers itself. stop releases the player without
 * touching that slot, while stopAndUnregister also clears it.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer {

    public Player player;
    private DataReader resource;
    private BaseScreen owner;
    /**
     * Saved by playLooped so that a later play call repeats with the same count.
     */
    private int loopCount;

    public MidiPlayer(BaseScreen screen, String name) {
        owner = screen;
        resource = owner.loadData(name);
    }

    public final void playLooped(int loops) {
        try {
            loopCount = loops;

            if (owner.currentMidi != null) {
                // The previous track is stopped before the new player is created, so only one
                // registered track sounds at a time.
                owner.currentMidi.stopAndUnregister();
            }
            // Limiting the stream to resource.length feeds the player only the bytes the reader
            // loaded.
            player = Manager.createPlayer(new ByteArrayInputStream(resource.data, 0, resource.length), "audio/midi");
            player.realize();
            // The loop count is set after realize and before start, because a started player does
            // not accept a new loop count.
            player.setLoopCount(loopCount);
            player.prefetch();
            player.start();
            owner.currentMidi = this;
        } catch (Exception e) {
        }
    }

    /**
     * Reuses the loop count from the last playLooped call, and like it stops the registered track
     * first.
     */
    public final void play() {
        try {
            if (owner.currentMidi != null) {
                owner.currentMidi.stopAndUnregister();
            }
            player = Manager.createPlayer(new ByteArrayInputStream(resource.data, 0, resource.length), "audio/midi");
            player.realize();
            player.setLoopCount(loopCount);
            player.prefetch();
            player.start();
            
            owner.currentMidi = this;
        } catch (Exception e) {
        }
    }

    public final void stop() {
        try {
            // Expects a player to exist, meaning a play call succeeded with no stop since; the
            // owner's slot still points at this object afterwards.
            player.stop();
            player.close();
            player = null;
        } catch (MediaException e) {
        }
    }

    public final void stopAndUnregister() {
        try {
            if (player != null) {
                player.stop();
                player.close();
            }
            // The slot is cleared even when the player is already null, so calling this on the
            // registered track always empties it.
            owner.currentMidi = null;
            player = null;
        } catch (MediaException ex) {
        }
    }
}
