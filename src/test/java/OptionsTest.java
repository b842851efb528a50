import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 3, 4, 5: the sound prompt and the options rows for sound, round time and simple attacks. */
public class OptionsTest {

    private static void toOptions() throws Exception {
        Phone.firstStart();
        Phone.toMenu();
        Phone.pick(6);
        Phone.reach(16, 5);
    }

    /** Job 3: "no" on the prompt turns sound off; "yes" keeps the stored mode (music). */
    @Test
    public void soundPromptYesKeepsTheModeNoTurnsItOff() throws Exception {
        Phone.firstStart();
        Phone.reach(11, 400);
        Phone.press(Phone.SELECT);
        Phone.reach(12, 5);
        Phone.press(Phone.BACK);
        Phone.reach(23, 5);
        assertTrue(Phone.until(() -> (Integer) Phone.get("inputDelayUntil") != 0, 200));
        assertEquals(0, Phone.game.soundMode);

        Phone.restart();
        Phone.reach(12, 400);
        Phone.press(Phone.SELECT);
        Phone.reach(23, 5);
        assertTrue(Phone.until(() -> (Integer) Phone.get("inputDelayUntil") != 0, 200));
        assertEquals(1, Phone.game.soundMode);
    }

    /**
     * Job 3: options row 0 cycles music, effects, off, music. A second round follows a stop() of
     * the music, as start.destroyApp does, and still ends with the menu music playing.
     */
    @Test
    public void soundRowCyclesOffMusicEffects() throws Exception {
        toOptions();
        int[] modes = {2, 0, 1};
        for (int round = 0; round < 2; round++) {
            for (int m : modes) {
                Phone.press(Phone.SELECT);
                assertEquals(m, Phone.game.soundMode);
            }
            MidiPlayer music = Phone.game.currentMidi;
            assertTrue(music != null && music.player != null);
            if (round == 0) {
                music.stop();
            }
        }
    }

    /** Job 4: options row 1 cycles the round time 60, 90, 30, 60. */
    @Test
    public void roundTimeRowCycles() throws Exception {
        toOptions();
        Phone.press(Phone.DOWN);
        assertEquals(60, Phone.get("roundTime"));
        for (int t : new int[] {90, 30, 60}) {
            Phone.press(Phone.FIRE);
            assertEquals(t, Phone.get("roundTime"));
        }
    }

    /** Job 5: options row 3 switches simple attacks off and on. */
    @Test
    public void simpleAttacksRowToggles() throws Exception {
        toOptions();
        Phone.pick(3);
        assertEquals(false, Phone.get("randomMovesEnabled"));
        Phone.press(Phone.SELECT);
        assertEquals(true, Phone.get("randomMovesEnabled"));
        assertEquals(16, Phone.game.state);
    }
}
