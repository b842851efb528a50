import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrainingTest {

    static DuelScene g;

    static int stage() {
        return (Byte) Phone.get("tutorialStep");
    }

    /** Closes the open hint (fire once its text is done). */
    static void closeHint() {
        assertTrue(Phone.until(() -> {
            Phone.press(Phone.FIRE);
            return !(Boolean) Phone.get("popupOpen");
        }, 20));
    }

    /**
     * Job 12: menu row 3 opens training; the walk stage waits for the move and passes once the
     * player walks; back, then select returns to the menu.
     */
    @Test
    public void stagePassesByDoingItsMove() throws Exception {
        g = Phone.firstStart();
        Phone.toMenu();
        Phone.pick(3);
        assertEquals("25 8 9 10", Phone.trail(10, 200));
        closeHint();
        assertTrue(Phone.until(() -> stage() == 1 && (Boolean) Phone.get("popupOpen"), 100));
        closeHint();
        Phone.tick(120);
        assertEquals(1, stage());
        g.keyPressed(Phone.RIGHT);
        assertTrue(Phone.until(() -> stage() == 2, 100));
        g.keyReleased(Phone.RIGHT);
        assertTrue(g.playerFighter.sprite.screenX > 78);
        Phone.press(Phone.BACK);
        Phone.press(Phone.SELECT);
        assertEquals(13, g.state);
    }
}
