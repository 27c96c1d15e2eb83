/*
 * Tests the five-entry high-score table directly. addHighScore inserts a score in descending order
 * and drops the lowest, and a fresh MainCanvas reads the record "Set" back as it does at start. A
 * record is five ints, a sound boolean and the count of open districts. A count of 4, or a record
 * too short to read, sends both the table and stage back to their defaults.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

class HighScoreRulesTest extends GameTestBase {
    @Test
    void insertionKeepsFiveSortedAndDropsTheLowest() {
        // The table starts from {4999, 3999, 2999, 1999, 999}, so 3500 goes between 3999 and 2999
        // and 999 falls off.
        MainCanvas.addHighScore(3500);
        assertArrayEquals(new int[] {4999, 3999, 3500, 2999, 1999}, MainCanvas.highScores);
        MainCanvas.addHighScore(500);
        assertArrayEquals(new int[] {4999, 3999, 3500, 2999, 1999}, MainCanvas.highScores);
        MainCanvas.addHighScore(6000);
        assertArrayEquals(new int[] {6000, 4999, 3999, 3500, 2999}, MainCanvas.highScores);
    }

    /** Writes the record "Set", then lets the game read it as it does at start. */
    private static void startWithRecord(byte[] record) throws Exception {
        MainCanvas.recordStore.setRecord(1, record, 0, record.length);
        new MainCanvas();
    }

    private static byte[] record(int openDistricts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Writes 500, 400, 300, 200 and 100, which is five ints in descending order.
        for (int score = 500; score > 0; score -= 100) {
            out.writeInt(score);
        }
        out.writeBoolean(true);
        out.writeInt(openDistricts);
        return bytes.toByteArray();
    }

    @Test
    void recordStoreWithBadDistrictCountOrUnreadableFallsBackToDefaults() throws Exception {
        startWithRecord(record(3));
        assertArrayEquals(new int[] {500, 400, 300, 200, 100}, MainCanvas.highScores);
        assertEquals(3, GameThread.stage, "all three districts open is a good count");

        startWithRecord(record(4));
        assertArrayEquals(MainCanvas.defaultScores, MainCanvas.highScores);
        assertEquals(1, GameThread.stage);

        // Three bytes cannot hold even the first int, so the read fails.
        startWithRecord(new byte[] {0, 0, 1});
        assertArrayEquals(MainCanvas.defaultScores, MainCanvas.highScores);
        assertEquals(1, GameThread.stage);
    }
}
