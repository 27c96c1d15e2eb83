/*
 * After a fresh start only the first district is open, so the district menu lists it and Back.
 * Choosing Back, its second entry, returns to the main menu.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PlayMenuTest extends GameTestBase {
    @Test
    void districtMenuListsOpenDistrictsAndBackReturns() {
        press(KEY_5);
        assertEquals(7, MainCanvas.screenState);
        assertArrayEquals(new String[] {"Хрущебы", "Назад"}, MainCanvas.menuItems);
        press(KEY_8);
        press(KEY_5);
        assertEquals(1, MainCanvas.screenState);
        assertEquals(CMidlet.MenuMain, MainCanvas.menuItems);
    }
}
