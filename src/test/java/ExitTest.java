/*
 * Pressing 2 from the first main-menu entry wraps to the last, exit. Pressing 5 then chooses it,
 * and the MIDlet must end.
 */
import static org.junit.jupiter.api.Assertions.assertNotSame;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class ExitTest extends GameTestBase {
    @Test
    void exitEndsTheMidlet() {
        press(KEY_2);
        press(KEY_5);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != CMidlet.Instance);
        assertNotSame(CMidlet.Instance, MIDletBridge.getCurrentMIDlet());
    }
}
