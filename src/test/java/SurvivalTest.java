import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SurvivalTest {

    static DuelScene g;

    /** A first start, the pending tutorial cleared, menu row 2 up to fighter select with its popups closed. */
    static void toSelect() throws Exception {
        g = Phone.menuWithoutTutorial();
        Phone.pick(2);
        assertEquals(14, g.state);
        assertEquals(47, Phone.get("gameMode"));
        assertTrue(Phone.closePopup());
    }

    /** Job 9: slots 4-6 are locked while 4 fighters are unlocked; slot 7 picks an unlocked one. */
    @Test
    public void lockedFightersAreRefused() throws Exception {
        toSelect();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(6, Phone.get("cursor"));
        int before = (Integer) Phone.get("playerCharacter");
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SELECT);
        assertEquals(14, g.state);
        assertEquals(before, Phone.get("playerCharacter"));
        Phone.press(Phone.RIGHT);
        assertEquals(7, Phone.get("cursor"));
        Phone.press(Phone.FIRE);
        assertEquals(15, g.state);
        int me = (Integer) Phone.get("playerCharacter"), cpu = (Integer) Phone.get("opponentCharacter");
        assertTrue(me < 4 && cpu < 4 && me != cpu);
    }

    /** Job 8: a new opponent each round, the player's health carried over, the run ended by a lost round. */
    @Test
    public void survivalRunEndsOnTheFirstRoundLost() throws Exception {
        toSelect();
        Phone.press(Phone.FIRE);
        assertEquals("15 4 5 27 7", Phone.trail(7, 300));
        Fighter me = g.playerFighter, cpu = g.opponentFighter;
        int first = (Integer) Phone.get("opponentCharacter");
        me.health = 100;
        cpu.health = 1;
        assertTrue(Phone.hit(600));
        int carried = me.health;
        assertEquals(1, me.roundsWon);

        Phone.reach(27, 1000);
        assertEquals(2, Phone.get("roundNumber"));
        int second = (Integer) Phone.get("opponentCharacter");
        assertNotEquals(first, second);
        assertNotEquals(Phone.get("playerCharacter"), second);
        assertEquals(second, g.opponentFighter.characterType);
        Phone.reach(7, 200);
        assertTrue(me.health >= carried && me.health < 256);
        assertEquals(256, g.opponentFighter.health);

        me.health = 10;
        Phone.set("countdown", 1);
        assertEquals("7 28", Phone.trail(28, 1000));
        assertEquals(me.score, Phone.get("totalScore"));
    }
}
