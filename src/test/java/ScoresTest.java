import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Jobs 14 and 15: the two high-score tables and the name entry for a new score. */
public class ScoresTest {

    /** Job 14: menu row 4 shows the seeded ladder table, keys flip to survival and back. */
    @Test
    public void tablesFlipAndBackReturnsToMenu() throws Exception {
        Phone.firstStart();
        Phone.toMenu();
        Phone.pick(4);
        Phone.reach(18, 5);
        assertEquals(0, Phone.get("cursor"));
        assertEquals(-1, Phone.get("newScoreRank"));
        assertEquals(60000, Phone.game.getHighScore(0, 0));
        assertEquals("ACE", Phone.game.getHighScoreName(9, 0));
        assertEquals(2000, Phone.game.getHighScore(9, 1));
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.get("cursor"));
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.get("cursor"));
        Phone.press(Phone.BACK);
        assertEquals(13, Phone.game.state);
    }

    /** Job 15: a survival score that places opens name entry; the typed name is ranked and shown. */
    @Test
    public void nameEntryRanksTheNewScore() throws Exception {
        Phone.firstStart();
        Phone.toMenu();
        // The end of a survival run: 15000 beats the 10th survival entry (2000).
        Phone.set("totalScore", 15000);
        Phone.set("roundNumber", 3);
        Phone.game.enterScene(28);
        Phone.press(Phone.FIRE);
        Phone.reach(26, 5);
        assertEquals(1, Phone.get("scoreTable"));
        Phone.press(Phone.UP); // A -> B
        Phone.press(Phone.FIRE); // -> C
        Phone.press(Phone.DOWN); // -> B
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.UP); // space -> A
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT); // wraps to the last letter
        Phone.press(Phone.DOWN); // space -> Z
        Phone.press(Phone.SELECT);
        Phone.reach(18, 5);
        // 120000..20000, then 15000 at rank 8 (after 20000, before 10000).
        assertEquals(8, Phone.get("newScoreRank"));
        assertEquals(1, Phone.get("cursor"));
        assertEquals("BA   Z", Phone.game.getHighScoreName(8, 1));
        assertEquals(15000, Phone.game.getHighScore(8, 1));
        assertEquals('B', Phone.game.readSetting(13));
    }
}
