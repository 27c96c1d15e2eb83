import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class InterruptTest extends GameTestBase {
    @Test
    void pauseAppShowsThePauseMenu() {
        startDistrict(0);
        MIDletBridge.getMIDletAccess(CMidlet.Instance).pauseApp();
        assertEquals(2, MainCanvas.screenState);
        assertEquals(CMidlet.MenuMainResume, MainCanvas.menuItems);
    }
}
