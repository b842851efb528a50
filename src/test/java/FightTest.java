import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest {

    static DuelScene g;

    /** A first start, the pending tutorial cleared, a quick duel up to its first fight. */
    static void quickDuel() throws Exception {
        g = Phone.menuWithoutTutorial();
        Phone.press(Phone.FIRE);
        Phone.reach(7, 400);
    }

    static int clock() {
        return (Integer) Phone.get("countdown");
    }

    /** Job 6: menu row 0, the forced tutorial left by back + select, a match won by two knock-outs. */
    @Test
    public void quickDuelIsPlayedToItsEnd() throws Exception {
        g = Phone.firstStart();
        Phone.toMenu();
        Phone.press(Phone.FIRE);
        assertEquals(45, Phone.get("gameMode"));
        assertEquals("25 8 9 10", Phone.trail(10, 200));
        Phone.press(Phone.BACK);
        Phone.press(Phone.SELECT);
        assertEquals(0, g.readSetting(28));
        assertEquals("15 4 5 6 7", Phone.trail(7, 400));
        Fighter me = g.playerFighter, cpu = g.opponentFighter;
        assertNotEquals(me.characterType, cpu.characterType);
        Phone.winMatch();
        Phone.reach(13, 1000);
        assertEquals(2, me.roundsWon);
    }

    /** Job 10: an attack takes health, a block and a crouch block hold, a time-out ends the round. */
    @Test
    public void attackBlockAndTimeOut() throws Exception {
        quickDuel();
        Fighter me = g.playerFighter, cpu = g.opponentFighter;
        assertTrue(Phone.hit(600));
        assertTrue(cpu.health == 226 && me.score >= 150);

        // Blocks: the CPU's kick with the longest window (state 32) or its low kick (39), rather
        // than waiting for the AI to choose it, at a player close by who holds the key away from
        // it, standing (block 21) or crouched (18) with down held (crouch block 20). Once close,
        // the CPU is held idle, or its own attacks and blocks can keep the two apart.
        for (int crouch = 0; crouch < 2; crouch++) {
            assertTrue(Phone.until(() -> {
                int dx = cpu.sprite.screenX - me.sprite.screenX;
                g.keyReleased(dx > 0 ? Phone.LEFT : Phone.RIGHT);
                if (Math.abs(dx) > 28) {
                    g.keyPressed(dx > 0 ? Phone.RIGHT : Phone.LEFT);
                } else {
                    g.keyReleased(dx > 0 ? Phone.RIGHT : Phone.LEFT);
                    cpu.setState(0);
                }
                return Math.abs(dx) <= 28 && me.state == 0 && cpu.state == 0 && me.pushOffset == 0;
            }, 600));
            int away = me.sprite.screenX < cpu.sprite.screenX ? Phone.LEFT : Phone.RIGHT;
            int kick = crouch == 0 ? 32 : 39;
            if (crouch == 1) {
                g.keyPressed(Phone.DOWN);
                me.setState(18);
            }
            int health = me.health;
            g.keyPressed(away);
            cpu.setState(kick);
            Phone.tick(1);
            assertEquals(crouch == 0 ? 21 : 20, me.state);
            boolean pushed = false;
            for (int i = 0; i < 40 && cpu.state == kick; i++) {
                Phone.tick(1);
                assertEquals(health, me.health);
                pushed |= me.pushOffset != 0;
            }
            g.keyReleased(away);
            g.keyReleased(Phone.DOWN);
            assertTrue("kick " + kick + " not blocked", pushed);
        }

        assertTrue(Phone.until(() -> g.state == 7 && !(Boolean) Phone.get("roundOver"), 1500));
        int mine = me.roundsWon, its = cpu.roundsWon;
        cpu.health = 100;
        Phone.set("countdown", 1);
        assertTrue(Phone.until(() -> (Boolean) Phone.get("roundOver"), 30));
        assertTrue((Boolean) Phone.get("timeOverShown"));
        assertEquals(0, clock());
        boolean won = me.health > cpu.health;
        assertEquals(mine + (won ? 1 : 0), me.roundsWon);
        assertEquals(its + (won ? 0 : 1), cpu.roundsWon);
        Phone.reach(6, 1000);
        assertEquals(mine + its + 2, Phone.get("roundNumber"));
    }

    /** Job 11: left soft pauses and freezes the fight, again resumes; right soft, then select quits. */
    @Test
    public void pauseResumeAndQuit() throws Exception {
        quickDuel();
        Phone.tick(30);
        Phone.press(Phone.SELECT);
        assertTrue((Boolean) Phone.get("popupOpen"));
        assertFalse((Boolean) Phone.get("quitPrompt"));
        int t = clock(), x = g.opponentFighter.sprite.screenX, frame = (Integer) Phone.get("frameCounter");
        Phone.tick(60);
        assertEquals(t, clock());
        assertEquals(x, g.opponentFighter.sprite.screenX);
        assertEquals(frame, Phone.get("frameCounter"));
        Phone.press(Phone.SELECT);
        assertFalse((Boolean) Phone.get("popupOpen"));
        Phone.tick(30);
        assertEquals(7, g.state);
        assertTrue(clock() < t);
        Phone.press(Phone.BACK);
        assertTrue((Boolean) Phone.get("quitPrompt"));
        Phone.press(Phone.SELECT);
        assertEquals(13, g.state);
    }

    /** Job 16: 450 idle ticks on the menu start a CPU-only match; a key ends it. */
    @Test
    public void idleMenuStartsTheDemoAndAKeyEndsIt() throws Exception {
        g = Phone.firstStart();
        Phone.toMenu();
        Phone.tick(450);
        assertEquals(13, g.state);
        assertEquals("13 15 4 5 6 7", Phone.trail(7, 600));
        assertEquals(16, Phone.get("gameMode"));
        assertTrue(g.playerFighter.difficulty > 0 && g.opponentFighter.difficulty > 0);
        Phone.tick(20);
        Phone.press(Phone.FIRE);
        assertEquals(13, g.state);
    }

    /** Job 10 in each of the four stages: a round is fought to its time-out, then the next starts. */
    @Test
    public void everyStageIsFoughtToATimeOut() throws Exception {
        for (int stage = 1; stage <= 4; stage++) {
            g = Phone.menuWithoutTutorial();
            Phone.press(Phone.FIRE);
            Phone.reach(15, 400);
            Phone.set("arenaNumber", stage);
            Phone.reach(7, 400);
            Phone.tick(100);
            Phone.set("countdown", 1);
            Phone.reach(6, 2000);
            assertEquals(2, Phone.get("roundNumber"));
        }
    }
}
