import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class DistrictTest extends GameTestBase {
    @Test
    void bigHuntStartsWithItsMapAndRules() {
        GameThread.stage = 3; // all three districts open: earning them takes minutes
        startDistrict(2);
        GameThread game = MainCanvas.gameView;
        assertEquals(2, GameThread.gameMode);
        // Tiles are 33 px, so data1 is 40 tiles wide.
        assertEquals(40 * 33, GameThread.mapPixelWidth, "Большая охота plays on data1");
        assertEquals(5, game.copCount, "five cops from the start");
        assertEquals(8, game.maxCops);
        assertEquals(2, game.maxEnemies);
        assertEquals(0, GameThread.scoreGoal);
        assertEquals("0$/~$", GameThread.scoreText);
    }

    /** The image pack and the font read each PNG whole from a stream that gives fewer bytes a read, as a jar's may. */
    @Test
    @Timeout(10) // a cut-off PNG leaves getWidth waiting for ever
    void imagesReadWholeFromAStreamThatDeliversInParts() throws Exception {
        // Each class has its own readImage, and both must read the same pack correctly.
        for (Class<?> reader : new Class<?>[] {CMidlet.class, BitmapFont.class}) {
            Method readImage = reader.getDeclaredMethod("readImage", DataInputStream.class, int.class);
            readImage.setAccessible(true);
            // Caps every read at 32 bytes, so a reader that trusts a single read call gets a
            // cut-off PNG.
            DataInputStream in = new DataInputStream(new FilterInputStream(getClass().getResourceAsStream("/176/common")) {
                public int read(byte[] b, int off, int len) throws IOException {
                    return super.read(b, off, Math.min(len, 32));
                }
            });
            // After the count come count ints, and the first two belong to the overlay and the
            // arrow. Skipping the other count - 2 leaves the stream at the first image's bytes.
            int count = in.readInt(), overlay = in.readInt(), arrow = in.readInt();
            in.skipBytes(4 * (count - 2));
            assertEquals(20, ((Image) readImage.invoke(null, in, overlay)).getWidth(), reader.getName());
            assertEquals(16, ((Image) readImage.invoke(null, in, arrow)).getWidth(), "the next image starts where the last ended");
        }
    }
}
