/*
 * Steals the first target car and checks that money was earned, that a second car spawns, and that
 * the score text shows the gain against the district's 4000 goal.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StealTest extends GameTestBase {
    @Test
    void holdingFiveBesideTheCarEarnsMoneyAndANewTargetAppears() {
        startDistrict(0);
        GameThread game = MainCanvas.gameView;
        stealTargetCar();
        int gain = game.scoreGain;
        assertTrue(gain > 0);
        waitFor("the next target car", () -> game.spawnCount == 1);
        assertEquals(gain + "$/4000$", GameThread.scoreText);
        assertTrue(game.targetReady);
        assertEquals(1, GameThread.state);
    }
}
