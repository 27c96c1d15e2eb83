/*
 * Checks the first district against the data1 resource: the map size in pixels must be its column
 * and row counts times 33, and the first target car must stand on one of its spawn points. Then it
 * holds direction keys and checks that walls stop the thief and that the camera follows him.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;

import org.junit.jupiter.api.Test;

class DrivingTest extends GameTestBase {
    @Test
    void firstDistrictLoadsData1AndTheThiefWalksBetweenWalls() throws Exception {
        startDistrict(0);
        GameThread game = MainCanvas.gameView;
        GameObject thief = GameThread.player;
        DataInputStream map = new DataInputStream(getClass().getResourceAsStream("/data1"));
        int cols = map.readByte(), rows = map.readByte();
        // Skips the cols*rows tile bytes, which leaves a count byte followed by x,y tile pairs.
        map.skipBytes(cols * rows);
        boolean atSpawnPoint = false;
        for (int n = map.readByte(); n > 0; n--) {
            // A spawn at tile (2,3) puts the car at pixel (66, 109): x times 33, and y times 33
            // plus 10. The single & reads both bytes on every pass, so the stream stays aligned on
            // the pairs.
            atSpawnPoint |= game.targetX == map.readByte() * 33 & game.targetY == map.readByte() * 33 + 10;
        }
        assertEquals(cols * 33, GameThread.mapPixelWidth);
        assertEquals(rows * 33, GameThread.mapPixelHeight);
        assertTrue(atSpawnPoint, "the first target car stands at a spawn point of data1");

        hold(KEY_4, 300);
        assertEquals(66, thief.posX, "the wall left of the start stops him");
        hold(KEY_2, 300);
        assertEquals(48, thief.posY, "the wall above the street stops him");

        hold(KEY_6, 1000);
        assertTrue(thief.posX > 120, "6 walks right");
        assertTrue(GameThread.cameraX > 0, "the camera follows");
        hold(KEY_4, 1500);
        assertEquals(66, thief.posX);
        hold(KEY_8, 1000);
        assertTrue(thief.posY > 100, "8 walks down");
        assertTrue(GameThread.cameraY > 0, "the camera follows");
    }
}
