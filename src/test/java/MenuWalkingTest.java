/*
 * Moves the main-menu selection with the number keys 8 and 2, and with the key codes the canvas
 * maps to its DOWN and UP game actions. It checks that the selection wraps between the first entry
 * and the last, index 5.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

class MenuWalkingTest extends GameTestBase {
    @Test
    void keysMoveTheSelectionAndWrapAtBothEnds() {
        press(KEY_8);
        assertEquals(1, MainCanvas.selectedIndex);
        press(KEY_2);
        press(KEY_2);
        assertEquals(5, MainCanvas.selectedIndex, "up from the first entry wraps to the last");
        press(KEY_8);
        assertEquals(0, MainCanvas.selectedIndex, "down from the last entry wraps to the first");
        press(CMidlet.Menu.getKeyCode(Canvas.DOWN));
        assertEquals(1, MainCanvas.selectedIndex);
        press(CMidlet.Menu.getKeyCode(Canvas.UP));
        assertEquals(0, MainCanvas.selectedIndex);
    }
}
