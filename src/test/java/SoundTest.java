/*
 * Chooses the sound entry, second in the main menu, and checks that its label flips and that the
 * record "Set" is rewritten each time. The record holds the five default scores, the sound flag
 * and one open district. Skipping 20 bytes, the five ints, reaches the flag.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;

import org.junit.jupiter.api.Test;

class SoundTest extends GameTestBase {
    @Test
    void soundEntryFlipsAndIsSaved() throws Exception {
        press(KEY_8);
        press(KEY_5);
        assertEquals("Звук выключен", MainCanvas.menuItems[1]);
        DataInputStream saved = savedSettings();
        for (int i = 0; i < 5; i++) {
            assertEquals(MainCanvas.defaultScores[i], saved.readInt());
        }
        assertFalse(saved.readBoolean());
        assertEquals(1, saved.readInt());

        press(KEY_5);
        assertEquals("Звук включен", MainCanvas.menuItems[1]);
        saved = savedSettings();
        saved.skipBytes(20);
        assertTrue(saved.readBoolean());
    }
}
