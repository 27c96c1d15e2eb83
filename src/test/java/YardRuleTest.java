import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class YardRuleTest extends GameTestBase {
    @Test
    void thiefIsSafeOnAYardAndCaughtOffIt() {
        startDistrict(0);
        GameThread game = MainCanvas.gameView;
        GameThread.maxSpeed = 0; // the cop stands still on the street above the yard at tile (3,2)
        game.copX[0] = 90;
        game.copY[0] = 65;
        game.copDir[0] = 3;
        // The lane comes from x: (90 + 63) / 33 = 4.
        game.copLane[0] = (90 + 63) / 33;
        game.copSettled[0] = true;
        game.copCount = 1;

        GameThread.player.posX = 100;
        GameThread.player.posY = 70; // touches the cop, stands on the yard
        // Half a second is about ten game updates without being caught.
        sleep(500);
        assertEquals(1, GameThread.state, "safe on the yard");

        GameThread.player.posY = 50; // on the street
        // Any state from 10 up counts as caught.
        waitFor("caught", () -> GameThread.state >= 10);
    }
}
