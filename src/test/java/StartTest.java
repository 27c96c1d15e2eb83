/*
 * Checks the state the shared startup leaves: the splash screens lasted at least two seconds, and
 * the main menu shows six entries, with play first, sound on and exit last.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest extends GameTestBase {
    @Test
    void splashThenMainMenuWithSixEntries() {
        assertTrue(splashMillis >= 2000, "the splash screens stand two seconds");
        assertEquals(1, MainCanvas.screenState);
        assertEquals(6, MainCanvas.menuItems.length);
        assertEquals("Играть", MainCanvas.menuItems[0]);
        assertEquals("Звук включен", MainCanvas.menuItems[1]);
        assertEquals("Выход", MainCanvas.menuItems[5]);
    }
}
