/*
 * Calls pauseApp and startApp through MicroEmulator's MIDlet access. Outside a game the main menu
 * stays. In a game, the pause menu with its resume entry opens and the game thread stops. Choosing
 * resume must continue the same game, keep the same target car, and let the thief still walk.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class InterruptTest extends GameTestBase {
    @Test
    void pauseAppShowsThePauseMenuAndResumeGoesOnWithTheSameGame() throws Exception {
        MIDletBridge.getMIDletAccess(CMidlet.Instance).pauseApp();
        assertEquals(CMidlet.MenuMain, MainCanvas.menuItems, "outside a game the main menu stays");
        startDistrict(0);
        int targetX = MainCanvas.gameView.targetX;
        MIDletBridge.getMIDletAccess(CMidlet.Instance).pauseApp();
        assertEquals(2, MainCanvas.screenState);
        assertEquals(CMidlet.MenuMainResume, MainCanvas.menuItems);
        assertFalse(GameThread.inGame, "the game stops under the pause menu");
        MIDletBridge.getMIDletAccess(CMidlet.Instance).startApp();

        // 5 chooses the first entry of the resume menu, which continues play.
        press(KEY_5);
        waitFor("the game again", () -> GameThread.inGame && GameThread.state == 1);
        assertEquals(targetX, MainCanvas.gameView.targetX);
        int x = GameThread.player.posX;
        hold(KEY_6, 1000);
        assertTrue(GameThread.player.posX > x, "6 walks right");
    }
}
