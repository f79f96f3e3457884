/*
 * Chooses the menu's last item, which LEFT reaches by wrapping from the first, then checks that
 * the game thread is gone and that this MIDlet is no longer current.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 15: exit. In a JVM of its own, since the MIDlet ends. */
public class ExitTest {

    @Test
    public void job15ExitEndsTheMidlet() throws Exception {
        GameMidlet m = Phone.menu();
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Thread.sleep(300);
        assertNull(Phone.get(m.game, "gameThread"));
        assertNotSame(m, MIDletBridge.getCurrentMIDlet());
    }
}
