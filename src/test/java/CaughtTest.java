/*
 * Plays a lost game through to its end. It starts the first district, pauses and resumes, then
 * moves the thief onto the first cop so the game reaches caught state 11. It checks that 5 is
 * ignored until canContinue turns true, that the 5000 score tops the high-score table, and that
 * help opened afterwards returns to the main menu.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CaughtTest extends GameTestBase {
    @Test
    void copCarEndsTheGameAndTheScoreIsARecord() {
        startDistrict(0);
        pause(); // paused once
        press(KEY_5);
        waitFor("the game again", () -> GameThread.inGame);

        GameThread game = MainCanvas.gameView;
        GameThread.player.score = 5000;
        GameThread.player.posX = game.copX[0] + 5;
        GameThread.player.posY = game.copY[0] - 16;
        waitFor("the caught picture", () -> GameThread.state == 11 && MainCanvas.caughtImage != null);
        press(KEY_5);
        assertEquals(11, GameThread.state, "5 waits for five seconds");
        // The 8000 ms limit leaves room beyond the game's five-second wait.
        waitFor("five seconds", 8000, () -> GameThread.canContinue);
        press(KEY_5);
        waitFor("the main menu", () -> MainCanvas.screenState == 1);
        assertEquals(CMidlet.MenuMain, MainCanvas.menuItems);
        assertEquals(5000, MainCanvas.highScores[0]);

        press(KEY_8);
        press(KEY_8);
        press(KEY_5);
        assertEquals(5, MainCanvas.screenState);
        press(KEY_5);
        assertEquals(CMidlet.MenuMain, MainCanvas.menuItems, "help of a lost game returns to the main menu");
    }
}
