import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** BaseScreen's rules under the jobs: settings slots, high-score ranks, random numbers. */
public class BaseScreenTest {

    /** Slots are separate, never-written ones read 0, and both survive the store. */
    @Test
    public void settingsSlotsAndScoresSurviveTheStore() throws Exception {
        DuelScene g = Phone.firstStart();
        g.writeSetting(27, 5);
        g.addHighScore(700, "ZED", 1);
        assertEquals(5, g.readSetting(27));
        assertEquals(0, g.readSetting(26));
        assertEquals(0, g.readSetting(28));
        g.saveSettings();

        g = Phone.restart();
        assertEquals(5, g.readSetting(27));
        assertEquals(0, g.readSetting(28));
        assertEquals("ZED", g.getHighScoreName(0, 1));
        assertEquals(700, g.getHighScore(0, 1));
        assertEquals(0, g.getHighScore(0, 0));
    }

    /** Descending ranks, a tie goes below, rows shift down, -1 when off the table, tables apart. */
    @Test
    public void highScoreRanks() throws Exception {
        DuelScene g = Phone.firstStart();
        for (int i = 1; i <= 10; i++) {
            assertEquals(i - 1, g.addHighScore(1100 - 100 * i, "R" + i, 0));
        }
        assertEquals(-1, g.addHighScore(50, "LOW", 0));
        assertEquals(-1, g.addHighScore(100, "TIE", 0));
        assertEquals(3, g.addHighScore(800, "NEW", 0));
        assertEquals("R3", g.getHighScoreName(2, 0));
        assertEquals("NEW", g.getHighScoreName(3, 0));
        assertEquals("R4", g.getHighScoreName(4, 0));
        assertEquals(200, g.getHighScore(9, 0));
        assertEquals(0, g.addHighScore(5, "ONE", 1));
        assertEquals(1000, g.getHighScore(0, 0));
    }

    /** random(n) gives every value of 0..n-1 and nothing else. */
    @Test
    public void randomCoversZeroToNMinusOne() throws Exception {
        DuelScene g = Phone.firstStart();
        boolean[] seen = new boolean[4];
        for (int i = 0; i < 400; i++) {
            int r = g.random(4);
            assertTrue(r >= 0 && r < 4);
            seen[r] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2] && seen[3]);
        assertEquals(0, g.random(1));
    }
}
