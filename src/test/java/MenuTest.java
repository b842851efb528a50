import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 13 and 17: help and about pages, and quitting from the main menu. */
public class MenuTest {

    /** Job 13: menu row 5 opens the topics; pages step on and back; back leaves each level. */
    @Test
    public void helpTopicsPageAndGoBack() throws Exception {
        Phone.firstStart();
        Phone.toMenu();
        Phone.pick(5);
        Phone.reach(22, 5);
        Phone.press(Phone.SELECT);
        assertEquals(1, Phone.get("subCursor"));
        assertEquals(0, Phone.get("cursor"));
        Phone.press(Phone.SELECT);
        assertEquals("next page", 1, Phone.get("textPage"));
        Phone.press(Phone.UP);
        assertEquals("page back", 0, Phone.get("textPage"));
        Phone.press(Phone.BACK);
        assertEquals(0, Phone.get("subCursor"));

        // Topic 1 flips between its two texts.
        Phone.pick(1);
        assertEquals(1, Phone.get("cursor"));
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.get("cursor"));
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.get("cursor"));
        Phone.press(Phone.BACK);

        // Topic 2 is About, with the version put in.
        Phone.pick(2);
        assertEquals(3, Phone.get("cursor"));
        String about = ((String[]) Phone.get("messageTexts"))[203];
        assertTrue(about, about.contains(Phone.game.versionText) && !about.contains("<V>"));
        Phone.press(Phone.BACK);
        Phone.press(Phone.BACK);
        assertEquals(13, Phone.game.state);
    }

    /** Job 17: back asks, back again cancels; row 7 asks, select saves and ends the MIDlet. */
    @Test
    public void quitAsksThenEndsTheMidlet() throws Exception {
        Phone.firstStart();
        Phone.toMenu();
        Phone.press(Phone.BACK);
        assertEquals(true, Phone.get("popupOpen"));
        Phone.press(Phone.BACK);
        assertEquals(false, Phone.get("popupOpen"));
        assertEquals(13, Phone.game.state);

        Object midlet = MIDletBridge.getCurrentMIDlet();
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        assertEquals(true, Phone.get("popupOpen"));
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        Phone.game.thread = Thread.currentThread();
        Phone.press(Phone.SELECT);
        assertNotSame("MIDlet destroyed", midlet, MIDletBridge.getCurrentMIDlet());
        assertEquals(null, Phone.game.thread);

        // A later start is not a first run and goes to the sound prompt.
        Phone.restart();
        Phone.reach(12, 400);
        assertFalse(Phone.game.readSetting(1) == 0);
    }
}
