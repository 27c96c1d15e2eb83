import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the game as the phone does (MicroEmulator's Headless, MIDlet in this class loader,
 * record store in memory) and presses its keys. Surefire gives every test class a fresh JVM.
 */
public abstract class GameTestBase {
    /**
     * These are the character codes of the digits '2' to '8'.
     */
    static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;

    /** How long the splash screens stood before the main menu came. */
    static long splashMillis;

    @BeforeAll
    static void startGame() {
        long start = System.currentTimeMillis();
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "CMidlet"});
        waitFor("the main menu", () -> MainCanvas.screenState == 1 && MainCanvas.menuItems == CMidlet.MenuMain);
        // Covers the emulator's start as well as the splash screens. StartTest checks this value.
        splashMillis = System.currentTimeMillis() - start;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 10000, condition);
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // Checked before each poll, so a condition that never holds fails the test instead of
            // hanging it.
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Unchecked, so callers and lambdas need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** Holds a key down for the given time: the game thread polls at 20 updates a second. */
    static void hold(int keyCode, long millis) {
        // Calls the canvas's key handlers directly.
        CMidlet.Menu.keyPressed(keyCode);
        sleep(millis);
        CMidlet.Menu.keyReleased(keyCode);
        // 60 ms is more than one 50 ms game update, so the release is seen before the next key.
        sleep(60);
    }

    static void press(int keyCode) {
        // 120 ms covers at least two game updates.
        hold(keyCode, 120);
    }

    /** In play: the left soft key, and the pause menu it opens. */
    static void pause() {
        hold(MainCanvas.leftSoftKey, 100);
        waitFor("the pause menu", () -> MainCanvas.screenState == 2);
    }

    /** From the main menu: the district at the given index of the district menu, loaded and started. */
    static void startDistrict(int index) {
        press(KEY_5);
        waitFor("the district menu", () -> MainCanvas.screenState == 7);
        for (int i = 0; i < index; i++) {
            press(KEY_8);
        }
        press(KEY_5);
        // Waits until bLoadImage is false, so the district's images are loaded before 5 starts
        // play.
        waitFor("the press-5 screen", () -> MainCanvas.screenState == 8 && !CMidlet.bLoadImage);
        press(KEY_5);
        waitFor("the district in play", () -> GameThread.inGame && GameThread.state == 1 && CMidlet.Menu.gameView.targetReady);
    }

    /** The thief beside the target car, no cop around, 5 held until the job is done and the money shows. */
    static void stealTargetCar() {
        GameThread game = MainCanvas.gameView;
        // With no cops, the thief cannot be caught while 5 is held.
        game.copCount = 0;
        GameThread.player.posX = game.targetX + 20;
        GameThread.player.posY = game.targetY + 5;
        CMidlet.Menu.keyPressed(KEY_5);
        // Up to 15 s, because the steal runs only while 5 stays down.
        waitFor("the money popup", 15000, () -> game.scorePopup);
        CMidlet.Menu.keyReleased(KEY_5);
    }

    /** The record "Set" as the game wrote it: 5 scores, the sound flag, the open districts. */
    static DataInputStream savedSettings() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Set", false);
        // Reads the record whose ID is one less than the next ID, which is the highest ID.
        return new DataInputStream(new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1)));
    }
}
