/*
 * Pauses the first district with the left soft key. It checks that play stops, that resume is the
 * first entry, and that a 6000 score is already in the high-score table. Resume must continue the
 * same game with its target car and score unchanged.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class PauseTest extends GameTestBase {
    @Test
    void softKeyPausesAndResumeGoesOnWithTheSameGame() {
        startDistrict(0);
        GameThread game = MainCanvas.gameView;
        GameThread.player.score = 6000;
        int targetX = game.targetX;
        pause();
        assertEquals("Продолжить", MainCanvas.menuItems[0]);
        assertFalse(GameThread.inGame);
        assertEquals(6000, MainCanvas.highScores[0], "the score is recorded");

        press(KEY_5);
        waitFor("the game again", () -> GameThread.inGame && GameThread.state == 1);
        assertEquals(targetX, game.targetX);
        assertEquals(6000, GameThread.player.score);
    }
}
