/*
 * Plays a short sound from loaded resource bytes through the Nokia Sound API. The owner screen's
 * currentSound field tracks the one active effect, and starting an effect stops the effect
 * registered before it.
 */
import com.nokia.mid.sound.Sound;

public final class SoundEffect {

    public Sound sound;
    private DataReader resource;
    private BaseScreen owner;

    public SoundEffect(BaseScreen screen, String name, int priority) {
        owner = screen;
        resource = owner.loadData(name);
        sound = new Sound(resource.data, 5);
    }

    public final void play() {
        if (owner.currentSound != null)
            owner.currentSound.stop();
        // Plays the sound a single time.
        sound.play(1);
        owner.currentSound = this;
    }

    public final void stop() {
        sound.stop();
        // The slot is cleared only while it still holds this effect, so stopping an older effect
        // leaves a newer registration in place.
        if (owner.currentSound == this)
            owner.currentSound = null;
    }
}
