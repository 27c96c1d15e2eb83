import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class InfoScreensTest extends GameTestBase {
    /** Chooses the main menu entry at the given index and returns the screen it opened. */
    private static int open(int index) {
        while (MainCanvas.selectedIndex != index) {
            press(KEY_8);
        }
        press(KEY_5);
        return MainCanvas.screenState;
    }

    @Test
    void helpRecordsAndAboutOpenAndReturnToTheMainMenu() {
        assertEquals(5, open(2), "help");
        press(KEY_4);
        assertEquals(1, MainCanvas.screenState);

        assertEquals(3, open(3), "records");
        assertArrayEquals(new int[] {4999, 3999, 2999, 1999, 999}, MainCanvas.highScores);
        press(KEY_5);
        assertEquals(1, MainCanvas.screenState);

        assertEquals(4, open(4), "about");
        press(KEY_5);
        assertEquals(1, MainCanvas.screenState);
        assertEquals(CMidlet.MenuMain, MainCanvas.menuItems);
    }
}
