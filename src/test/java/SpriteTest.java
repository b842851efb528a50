import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Frame stepping on clips of the animation bank. */
public class SpriteTest {

    @BeforeClass
    public static void start() throws Exception {
        if (Phone.game == null) {
            Phone.restart();
        }
    }

    /** Ticks until advanceFrame returns false; frame 0 must never be shown on the way. */
    private static int run(Sprite s) {
        int n = 0;
        while (s.advanceFrame()) {
            assertTrue(s.frameIndex > 0);
            n++;
        }
        return n;
    }

    /** JUpB: frame 0 lasts 0 ticks, frames 1-9 two each; forward play ends on frame 9. */
    @Test
    public void forwardSkipsZeroFrameAndEndsOnLast() {
        Sprite s = Phone.game.createSprite("JUpB", 0, 0, 25, 47, 1);
        s.setDirection(true);
        assertEquals(1, s.frameIndex);
        assertEquals(17, run(s));
        assertEquals(9, s.frameIndex);
        assertFalse(s.advanceFrame());
        assertEquals(9, s.frameIndex);
    }

    /** Backward play steps down from frame 9 and ends on frame 0 without showing it. */
    @Test
    public void backwardSkipsZeroFrameAndEndsOnFirst() {
        Sprite s = Phone.game.createSprite("JUpB", 0, 0, 25, 47, 1);
        s.setDirection(false);
        assertEquals(9, s.frameIndex);
        assertEquals(17, run(s));
        assertEquals(0, s.frameIndex);
    }

    /** A backward start on frame 0 (one-frame clip l1b, 10 ticks) still lasts its duration. */
    @Test
    public void backwardFromFrameZeroLastsItsDuration() {
        Sprite s = Phone.game.createSprite("l1b", 0, 0, 264, 150, 1);
        s.setDirection(false);
        int n = 0;
        while (s.advanceFrame()) {
            n++;
        }
        assertEquals(9, n);
    }
}
