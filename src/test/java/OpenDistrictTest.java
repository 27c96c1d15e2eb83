/*
 * Brings the score to 3990 so that one stolen car passes 4000, which must open the second
 * district. The save is read after pausing; skipping 21 bytes passes five ints and the sound flag
 * to reach the district count.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;

import org.junit.jupiter.api.Test;

class OpenDistrictTest extends GameTestBase {
    @Test
    void reaching4000OpensTheNextDistrict() throws Exception {
        startDistrict(0);
        GameThread.player.score = 3990;
        stealTargetCar();
        waitFor("Доступен новый город", () -> GameThread.showNewCity);
        assertEquals(2, GameThread.stage);

        pause();
        DataInputStream saved = savedSettings();
        saved.skipBytes(21);
        assertEquals(2, saved.readInt());
        press(KEY_8);
        press(KEY_5);
        assertArrayEquals(new String[] {"Хрущебы", "Район богачей", "Назад"}, MainCanvas.menuItems);
    }
}
