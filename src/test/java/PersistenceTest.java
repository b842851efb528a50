import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Jobs 2 and 18: the language and the options are stored and come back on the next start. */
public class PersistenceTest {

    private static String menuText() {
        return ((String[]) Phone.get("messageTexts"))[45];
    }

    /** Job 2: the language picked on the first start changes the texts and is loaded again. */
    @Test
    public void languageChosenOnFirstStartIsLoadedAgain() throws Exception {
        Phone.firstStart();
        Phone.reach(11, 400);
        Phone.press(Phone.RIGHT); // flag 1, Deutsch
        Phone.press(Phone.SELECT);
        Phone.reach(12, 5);
        assertEquals(1, Phone.game.readSetting(0));
        String chosen = menuText();
        assertEquals("SCHNELLER KAMPF", chosen);

        Phone.restart(); // stored at once: no quit is needed
        assertEquals(1, Phone.get("languageIndex"));
        assertEquals(chosen, menuText());
    }

    /** Job 18: options left with back and the first-run progress come back after a restart. */
    @Test
    public void optionsAndProgressKeptAcrossRestart() throws Exception {
        Phone.firstStart();
        Phone.toMenu();
        Phone.pick(6);
        Phone.press(Phone.SELECT); // sound: effects
        Phone.pick(1); // round time 90
        Phone.pick(2); // simple attacks off
        Phone.press(Phone.BACK);
        Phone.reach(13, 5);

        Phone.restart();
        Phone.reach(12, 400); // no language choice: not a first run
        assertEquals(90, Phone.get("roundTime"));
        assertEquals(false, Phone.get("randomMovesEnabled"));
        assertEquals(2, Phone.game.soundMode);
        assertEquals(4, Phone.get("unlockedCharacters"));
        assertEquals(86, Phone.get("rankTextId"));
        assertEquals("A     ", Phone.get("playerName").toString());
        assertEquals(true, Phone.get("tutorialPending"));
    }
}
