/*
 * Plays a ladder through the Phone helpers: a new ladder is started, stage 1 is won, and the
 * progress is checked in the game's fields and its settings. The menu is then checked to lead to
 * continue (scene 19) and to wipe the progress with new ladder. Each step starts from the scene
 * the step before it reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LadderTest {

    static DuelScene g;

    /**
     * Job 7: a new ladder, stage 1 won (two knock-outs) reveals stage 2 and keeps the stage's
     * score; the menu then offers continue (scene 19), and new ladder wipes the progress.
     */
    @Test
    public void wonStageUnlocksTheNextAndContinueOrNewLadder() throws Exception {
        g = Phone.menuWithoutTutorial();
        Phone.pick(1);
        assertEquals("24 14", Phone.trail(14, 20));
        assertEquals(1, Phone.get("unlockedStages"));
        assertTrue(Phone.closePopup());
        Phone.press(Phone.FIRE);
        assertEquals(17, g.state);
        assertTrue(Phone.closePopup());
        Phone.press(Phone.FIRE);
        assertEquals("15 4 5 6 7", Phone.trail(7, 400));
        Fighter me = g.playerFighter, cpu = g.opponentFighter;
        assertEquals(((int[]) Phone.get("ladderOpponents"))[0], cpu.characterType);
        Phone.winMatch();
        Phone.reach(17, 1000);
        int score = me.score;
        assertTrue(score > 0);
        assertEquals(2, Phone.get("unlockedStages"));
        assertEquals(score, ((int[]) Phone.get("stageScores"))[0]);
        // After the win, slot 4 holds the unlocked stage count (2) and slot 6 holds stage 1's
        // score.
        assertEquals(2, g.readSetting(4));
        assertEquals(score, g.readSetting(6));

        Phone.press(Phone.BACK);
        Phone.pick(1);
        assertEquals("24 19", Phone.trail(19, 20));
        Phone.press(Phone.FIRE);
        assertEquals(17, g.state);
        assertEquals(2, Phone.get("unlockedStages"));
        assertEquals(me.characterType, Phone.get("playerCharacter"));

        Phone.press(Phone.BACK);
        Phone.pick(1);
        Phone.reach(19, 20);
        // On scene 19 this pick leaves the cursor on row 3, and select then starts a new ladder at
        // scene 14.
        Phone.pick(1);
        assertEquals(3, Phone.get("cursor"));
        Phone.press(Phone.SELECT);
        assertEquals(14, g.state);
        assertEquals(1, Phone.get("unlockedStages"));
        assertEquals(0, ((int[]) Phone.get("stageScores"))[0]);
        assertEquals(0, g.readSetting(6));
    }
}
