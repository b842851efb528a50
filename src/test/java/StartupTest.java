import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {

    /** Job 1: splash, language (first start), sound prompt, title and loading, main menu. */
    @Test
    public void firstStartReachesTheMenu() throws Exception {
        DuelScene g = Phone.firstStart();
        assertEquals(29, g.state);
        Phone.toMenu();
        assertEquals(13, g.state);
        assertTrue(g.playerFighter != null && g.opponentFighter != null);
    }
}
