/*
 * Opens the help, records and about screens from the main menu and checks that each returns to it.
 * It then draws text into an offscreen 176 by 208 image through drawStringImage. One check reads a
 * pixel at the end of a word too long for its line. The other checks that a CR LF break leaves the
 * caller's clip as set.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

class InfoScreensTest extends GameTestBase {
    /** Chooses the main menu entry at the given index and returns the screen it opened. */
    private static int open(int index) {
        // Steps down until the entry is selected; because the menu wraps, any index is reached.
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

    @Test
    void textWrapsAWordWiderThanTheLineAndKeepsTheClipAfterALineBreak() {
        Image image = Image.createImage(176, 208);
        Graphics g = image.getGraphics();
        int[] pixel = new int[1];
        CMidlet.drawStringImage(g, "ЧЕЛОВЕКОНЕНАВИСТНИЧЕСТВО", 2, 2, 20); // 24 letters, 168 px on a 166 px line
        // Twenty-four 7 px letters drawn from x 2 end at 170, so x 168 falls in the last one.
        image.getRGB(pixel, 0, 1, 168, 6, 1, 1);
        assertNotEquals(0xFFFFFF, pixel[0] & 0xFFFFFF, "the word's last letter is drawn");

        g.setClip(0, 0, 100, 100);
        CMidlet.drawStringImage(g, "ДА\r\nНЕТ", 2, 40, 20);
        assertEquals(100, g.getClipWidth());
        assertEquals(100, g.getClipHeight());
    }
}
