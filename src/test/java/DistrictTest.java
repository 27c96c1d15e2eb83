import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DistrictTest extends GameTestBase {
    @Test
    void bigHuntStartsWithItsMapAndRules() {
        GameThread.stage = 3; // all three districts open: earning them takes minutes
        startDistrict(2);
        GameThread game = MainCanvas.gameView;
        assertEquals(2, GameThread.gameMode);
        assertEquals(40 * 33, GameThread.mapPixelWidth, "Большая охота plays on data1");
        assertEquals(5, game.itemCount, "five cops from the start");
        assertEquals(8, game.maxItems);
        assertEquals(2, game.maxEnemies);
        assertEquals(0, GameThread.scoreGoal);
        assertEquals("0$/~$", GameThread.scoreText);
    }
}
