/*
 * Drives a full-screen MIDP canvas: the startup splash, the main, pause and level-select menus,
 * the info, controls and high-score screens, the loading screen, and the hand-off to the
 * GameThread view. The constructor finds the soft-key codes, centres a fixed 176x208 drawing area
 * and loads or resets the saved data. runGame then loads images, shows the splash for about two
 * seconds and opens the main menu. Paint dispatches on menuActive, running and screenState. Keys
 * go to menu navigation while running is true; otherwise they update the pressedKeys bitmask.
 * Scores, the sound flag and GameThread.stage are kept in a single record of the "Set" record
 * store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main canvas that handles menu input, rendering, and high score persistence.
 */
public final class MainCanvas extends Canvas {
    /**
     * Splash image, dropped one second into runGame so drawTitle falls back to fallbackImage; null
     * means not loaded or already freed.
     */
    public static Image titleImage;
    public static Image fallbackImage;
    /**
     * Loaded together with cursorImage by loadCursorImages; both are set to null when a level
     * starts, to free memory.
     */
    public static Image menuBackground;
    public static Image cursorImage;
    public static Image caughtImage;
    /**
     * The single game view, created in the constructor and shared through this static with the
     * rest of the canvas.
     */
    public static GameThread gameView;
    /**
     * Screen selector: 0 splash/title, 1 main menu, 2 pause menu, 3 high scores, 4 info, 5
     * controls, 6 sound prompt, 7 level select, 8 level chosen and loading.
     */
    public static int screenState = 0;
    /**
     * True while this canvas owns drawing and key handling for the menus; false hands both to the
     * game view, whose keys then go into pressedKeys.
     */
    public static boolean running;
    /**
     * False from the moment a level is chosen, which makes paint show only the loading screen
     * until exitToMenu sets it back.
     */
    public static boolean menuActive = true;
    /**
     * The list drawn by drawMenuList; in states 1 and 2 it is the CMidlet array itself, not a
     * copy, so edits to it also change that array.
     */
    public static String[] menuItems;
    public int hintIndex;
    public static int selectedIndex;
    /**
     * Stored by the info screen's FIRE handler and restored when leaving the high-score or
     * controls screen.
     */
    public static int savedSelectedIndex;
    public static boolean paused;
    /**
     * Set when the pause menu was opened at startup; together with paused it decides whether back
     * actions return to the pause or the main menu.
     */
    public static boolean resumable;
    public static int cursorX;
    public static int cursorY;
    /**
     * Top-left corner of the 176x208 drawing area on the real screen, applied to every frame by
     * applyOffset.
     */
    public static int offsetX;
    public static int offsetY;
    public static int screenWidth;
    public static int screenHeight;
    public static RecordStore recordStore;
    /**
     * Kept sorted from highest to lowest by addHighScore; exactly five entries, matching the five
     * ints in the saved record.
     */
    public static int[] highScores = new int[] {0, 0, 0, 0, 0};
    /**
     * Copied into highScores whenever the saved record is missing, unreadable or holds a stage
     * above 3.
     */
    public static int[] defaultScores = new int[] {4999, 3999, 2999, 1999, 999};
    public static boolean soundEnabled = true;
    public static int leftSoftKey;
    public static int rightSoftKey;
    /**
     * Bitmask of held keys built by handleKey: 2 up, 8 right, 32 down, 128 left, 2048 fire, 4096
     * and 8192 soft keys, 256 star, 512 zero, 1024 pound, and one bit per digit d from 1 to 9
     * equal to 1 << (13 + d).
     */
    public static int pressedKeys;
    public static int previousKeys;
    public static int spareCounter;
    /**
     * One-shot request for paint to fill the whole screen before drawing, so nothing outside the
     * translated area is left over from the previous screen.
     */
    public static boolean clearPending;
    /**
     * Toggles between the two phases of the loading screen so each phase's text is drawn once.
     */
    public static boolean showLoading;
    public static boolean soundDirty;
    /**
     * Set at the end of paint and polled by repaintAndWait to know that a requested frame was
     * actually painted.
     */
    public static boolean frameDone;

    /**
     * Initialize soft key codes based on device detection.
     */
    private void detectSoftKeys() {
        // Zero means not found; later branches rely on that to decide whether to apply fallback
        // codes.
        leftSoftKey = 0;
        rightSoftKey = 0;
        try {
            // Probes for a vendor-specific class; if it loads, that vendor's fixed soft-key codes
            // are used and the remaining detection is skipped.
            Class.forName("com.siemens.mp.game.Light");
            leftSoftKey = -1;
            rightSoftKey = -4;
        } catch (ClassNotFoundException lightMissing) {
            try {
                // A second vendor probe; on that platform the soft-key codes are either -21/-22 or
                // 21/22, told apart by whether key -21 has a name containing SOFT.
                Class.forName("com.motorola.phonebook.PhoneBookRecord");
                if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                    leftSoftKey = -21;
                    rightSoftKey = -22;
                } else {
                    leftSoftKey = 21;
                    rightSoftKey = 22;
                }
            } catch (ClassNotFoundException motorolaMissing) {
                try {
                    // Generic devices: the two common code pairs are tried in order, and -6/-7
                    // wins if both report a SOFT name.
                    if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
                        leftSoftKey = 21;
                        rightSoftKey = 22;
                    }
                    if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
                        leftSoftKey = -6;
                        rightSoftKey = -7;
                    }
                } catch (Exception ignored) {
                }
                // The scan then overrides those guesses with any key whose name contains SOFT,
                // taking a name with "1" as left and "2" as right; getKeyName throws
                // IllegalArgumentException for codes the device does not use, and each such throw
                // fills any still-zero soft key with -6 or -7.
                for (int keyCode = -127; keyCode < 127; keyCode++) {
                    try {
                        if (getKeyName(keyCode).toUpperCase().indexOf("SOFT") >= 0) {
                            if (getKeyName(keyCode).indexOf("1") >= 0) {
                                leftSoftKey = keyCode;
                            }
                            if (getKeyName(keyCode).indexOf("2") >= 0) {
                                rightSoftKey = keyCode;
                            }
                        }
                    } catch (Exception ignored) {
                        if (leftSoftKey == 0) {
                            leftSoftKey = -6;
                        }
                        if (rightSoftKey == 0) {
                            rightSoftKey = -7;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the canvas once at startup; runGame must be called afterwards to load images and
     * reach the menus.
     */
    public MainCanvas() {
        pressedKeys = 0;
        setFullScreenMode(true);
        screenState = 0;
        detectSoftKeys();
        screenWidth = super.getWidth();
        screenHeight = super.getHeight();
        // Centres the 176x208 area: on a 240x320 screen the offsets are 120-88=32 and 160-104=56.
        offsetX = screenWidth / 2 - 88;
        offsetY = screenHeight / 2 - 104;
        // Screens more than 4 pixels narrower or shorter than the area are drawn from the corner;
        // a 172-wide screen still gets offsetX -2, while 171 gets 0.
        if (screenWidth + 4 < 176) {
            offsetX = 0;
        }
        if (screenHeight + 4 < 208) {
            offsetY = 0;
        }
        int recordCount = 0;
        try {
            recordStore = RecordStore.openRecordStore("Set", true);
            recordCount = recordStore.getNumRecords();
        } catch (Exception ignored) {
        }
        // Anything other than exactly one record, including a freshly created empty store, is
        // treated as no valid save and replaced with defaults.
        if (recordCount != 1) {
            resetHighScores();
        } else {
            loadHighScores();
        }
        gameView = new GameThread();
        // Starts outside a game, so drawCurrentScreen shows menus instead of the game view.
        GameThread.inGame = false;
    }

    /**
     * Main render entry point.
     */
    public final void paint(Graphics graphics) {
        // The clear happens before applyOffset, so it covers real screen coordinates from the
        // corner, not just the translated area.
        if (clearPending) {
            fillBackground(graphics, 0);
            clearPending = false;
        }
        applyOffset(graphics);
        drawCurrentScreen(graphics);
        // Must come last: repaintAndWait waits on this flag, and setting it earlier could release
        // the waiter before the frame is drawn.
        frameDone = true;
    }

    /**
     * Draw the loading overlay.
     */
    private void drawLoadingScreen(Graphics graphics) {
        // First phase, while images are still loading: draws the chosen hint and the loading text
        // once, then clears showLoading so the next frame skips it.
        if (showLoading && CMidlet.bLoadImage) {
            fillBackground(graphics, 0);
            CMidlet.drawStringImage(graphics, CMidlet.STR_MAS_HINT[hintIndex], 88, 52, 3);
            CMidlet.drawStringImage(graphics, "Идет загрузка...", 88, 178, 3);
            showLoading = false;
        }
        // Second phase, once loading has finished: draws the hint with the press-5 prompt and sets
        // showLoading so it is not redrawn every frame; the key-5 press is then handled in state 8
        // by exitToMenu.
        if (!CMidlet.bLoadImage && !menuActive && !showLoading) {
            fillBackground(graphics, 0);
            CMidlet.drawStringImage(graphics, CMidlet.STR_MAS_HINT[hintIndex], 88, 52, 3);
            CMidlet.drawStringImage(graphics, "Нажмите 5 для продолжения", 88, 178, 3);
            showLoading = true;
        }
        // Guards the division below; with no load steps known there is no progress bar.
        if (GameThread.lastLoadIndex == 0) {
            return;
        }
        graphics.setColor(14540253);
        graphics.fillRect(44, 200, 88, 4);
        graphics.setColor(16711680);
        // Bar width grows with progress: at loadIndex 5 of lastLoadIndex 10 it is 86*5/10 = 43
        // pixels inside the 88-pixel frame.
        graphics.fillRect(45, 201, 86 * GameThread.loadIndex / GameThread.lastLoadIndex, 2);
    }

    /**
     * Render current screen based on state.
     */
    private void drawCurrentScreen(Graphics graphics) {
        // While a level is loading, only the loading screen is drawn, whatever screenState holds.
        if (!menuActive) {
            drawLoadingScreen(graphics);
            return;
        }
        if (gameView != null) {
            // With the menus not running and a game in progress, the game view draws the frame;
            // state 11 instead draws a transition and then still falls through to the check below.
            if (!running && GameThread.inGame && GameThread.state != 11) {
                gameView.render(graphics);
                return;
            }
            if (!running && GameThread.inGame && GameThread.state == 11) {
                GameThread.drawTransition(graphics);
            }
        }
        // When the game view is in control, the menu screens are not drawn.
        if (!running) {
            return;
        }
        switch (screenState) {
            case 0:
                drawTitle(graphics);
                break;
            case 1:
            case 2:
            case 7:
                drawMenuList(graphics);
                break;
            case 3:
                drawHighScores(graphics);
                break;
            case 4:
                drawInfoScreen(graphics);
                break;
            case 5:
                drawControls(graphics);
                break;
            case 6:
                drawSoundPrompt(graphics);
                break;
        }
    }

    /**
     * Draw the sound enable/disable prompt.
     */
    private static void drawSoundPrompt(Graphics graphics) {
        clearScreen(graphics);
        CMidlet.drawStringImage(graphics, "ENABLE SOUND?", 88, 104, 3);
        CMidlet.drawStringImage(graphics, "YES", 4, 194, 20);
        CMidlet.drawStringImage(graphics, "NO", 172, 194, 24);
    }

    /**
     * Apply translation and clip based on offsets.
     */
    private static void applyOffset(Graphics graphics) {
        // The clip is set before translating, so it is given in real screen coordinates and limits
        // drawing to the 176x208 area.
        graphics.setClip(offsetX, offsetY, 176, 208);
        graphics.translate(offsetX, offsetY);
    }

    /**
     * Startup check; true would open the pause menu instead of the main menu.
     */
    private static boolean isFinished() {
        return false;
    }

    /**
     * Load resources, show the splash screens, then open the main menu.
     */
    public final void runGame() {
        // Called once after the constructor; runs on the caller's thread and returns only after
        // the main menu is shown.
        running = true;
        CMidlet.Init();
        BitmapFont.init();
        loadCursorImages();
        loadTitleImages();
        try {
            boolean loop = true;
            long start = System.currentTimeMillis();
            // Request a full clear for the first splash frame.
            clearPending = true;
            soundDirty = true;
            while (loop) {
                GameThread.yield();
                // After one second the title image is released, so drawTitle switches to
                // fallbackImage for the second splash second.
                if (System.currentTimeMillis() - start > 1000L) {
                    clearPending = true;
                    if (titleImage != null) {
                        titleImage = null;
                        System.gc();
                    }
                    repaintAndWait();
                }
                // After two seconds the fallback image is freed, the game is reset and the menu
                // replaces the splash, ending the loop.
                if (System.currentTimeMillis() - start > 2000L) {
                    try {
                        fallbackImage = null;
                        System.gc();
                        gameView.resetGame();
                        running = true;
                    } catch (Exception ignored) {
                    }
                    if (!isFinished()) {
                        showMainMenu();
                    } else {
                        showPauseMenu();
                        paused = false;
                        resumable = true;
                    }
                    clearPending = true;
                    loop = false;
                }
                // Each pass paints a frame; while screenState is 0 this blocks until paint has
                // run, which paces the loop.
                repaintAndWait();
                GameThread.yield();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reset high scores and the game mode to defaults and save them.
     */
    private static void resetHighScores() {
        // Restores the default table, sets GameThread.stage to 1 so only the first level is
        // offered, and saves at once so the store holds one valid record.
        try {
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = defaultScores[i];
            }
            GameThread.stage = 1;
            saveHighScores();
        } catch (Exception ignored) {
        }
    }

    /**
     * Insert a new score into the sorted list.
     */
    public static void addHighScore(int score) {
        // Replaces the lowest entry only when the new score beats it, then bubbles it up. Example:
        // with 4999, 3999, 2999, 1999, 999 and score 3500, slot 4 becomes 3500, swaps past 1999
        // and 2999, stops at 3999, giving 4999, 3999, 3500, 2999, 1999.
        if (highScores[4] < score) {
            highScores[4] = score;
        }
        for (int i = 4; i > 0 && highScores[i] > highScores[i - 1]; i--) {
            int tmp = highScores[i - 1];
            highScores[i - 1] = highScores[i];
            highScores[i] = tmp;
        }
        // The table is saved on every call, even when the score did not qualify.
        try {
            saveHighScores();
        } catch (Exception ignored) {
        }
    }

    /**
     * Load high scores, sound flag and game mode from the record store.
     */
    private static void loadHighScores() {
        try {
            int recordSize;
            // Reads record 1, the only record saveHighScores keeps; its layout is five ints, one
            // boolean, one int.
            if ((recordSize = recordStore.getRecordSize(1)) > 0) {
                ByteArrayInputStream stream = new ByteArrayInputStream(recordStore.getRecord(1));
                DataInputStream stream1 = new DataInputStream(stream);
                for (int i = 0; i < highScores.length; i++) {
                    highScores[i] = stream1.readInt();
                }
                soundEnabled = stream1.readBoolean();
                GameThread.stage = stream1.readInt();
                // A stage above 3 is treated as corrupt and all saved values go back to defaults.
                if (GameThread.stage > 3) {
                    resetHighScores();
                }
                stream1.close();
                stream.close();
            }
        } catch (Exception exception) {
            // A short or unreadable record also falls back to defaults, which rewrites the store.
            resetHighScores();
        }
    }

    /**
     * Show the main menu and prepare assets.
     */
    public final void showMainMenu() {
        // Leaving any menu for the main menu clears the resume flag, frees the splash image and
        // reloads the menu images if they were dropped for a level.
        resumable = false;
        titleImage = null;
        loadCursorImages();
        System.gc();
        screenState = 1;
        setMenu(CMidlet.MenuMain);
    }

    /**
     * Save high scores and flags into the record store.
     */
    public static void saveHighScores() {
        try {
            // The store is deleted and recreated instead of updated, so the single saved record is
            // always added to an empty store and gets record id 1, the id loadHighScores reads.
            if (recordStore.getNumRecords() > 0) {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore("Set");
                recordStore = RecordStore.openRecordStore("Set", true);
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream stream1 = new DataOutputStream(stream);
            for (int i = 0; i < highScores.length; i++) {
                stream1.writeInt(highScores[i]);
            }
            // Write order must match loadHighScores: five ints, the sound flag, then the stage; 25
            // bytes in total.
            stream1.writeBoolean(soundEnabled);
            stream1.writeInt(GameThread.stage);
            stream1.flush();
            byte[] bs = stream.toByteArray();
            recordStore.addRecord(bs, 0, bs.length);
            stream1.close();
            stream.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Set the active menu list.
     */
    private static void setMenu(String[] items) {
        // The level list shows only the unlocked levels plus its last entry. Example: with stage
        // 2, menuItems holds items[0], items[1] and the final item of items, three entries.
        if (screenState == 7) {
            menuItems = new String[GameThread.stage + 1];
            for (int i = 0; i < GameThread.stage; i++) {
                menuItems[i] = items[i];
            }
            menuItems[GameThread.stage] = items[items.length - 1];
        } else {
            menuItems = items;
        }
        if (!items.equals(CMidlet.MenuMain)) {
            items.equals(CMidlet.MenuMainResume);
        }
        // Every menu change starts with the cursor on the first entry.
        selectedIndex = 0;
    }

    /**
     * Draw the information text screen.
     */
    private static void drawInfoScreen(Graphics graphics) {
        GameThread.drawBackground(graphics);
        if (screenState == 4) {
            // Each line moves down 15 pixels, plus 5 more after every even index: lines land at y
            // 68, 88, 103, 123 and so on.
            int y = 53;
            for (int idx = 0; idx < CMidlet.Info.length; idx++) {
                y += 15;
                CMidlet.drawStringImage(graphics, CMidlet.Info[idx], 5, y, 20);
                if (idx % 2 == 0) {
                    y += 5;
                }
            }
        }
    }

    /**
     * Draw the active menu list.
     */
    private static void drawMenuList(Graphics graphics) {
        GameThread.drawBackground(graphics);
        // Shows a window of up to seven entries centred on the selection. Example: selection 1 of
        // 10 gives first -2, last 4, shifted to rows 0 to 6; selection 9 of 10 gives rows 3 to 9.
        int first = selectedIndex - 3;
        int last = selectedIndex + 3;
        if (first < 0) {
            last += -first;
            first = 0;
        }
        if (last > menuItems.length - 1) {
            if ((first = menuItems.length - 1 - 6) < 0) {
                first = 0;
            }
            last = menuItems.length - 1;
        }
        for (int i = first; i <= last; i++) {
            // Rows are 15 pixels apart from y 63, so the fourth visible row is at 63 + 3*15 = 108.
            CMidlet.drawStringImage(graphics, menuItems[i], 28, 63 + (i - first) * 15, 20);
            if (i == selectedIndex) {
                // The cursor sits 3 pixels left of the text column and a third of the font height
                // down from the row top.
                cursorX = 28 - cursorImage.getWidth() - 3;
                cursorY = 63 + (i - first) * 15 + BitmapFont.getHeight(101) / 3;
                GameThread.drawImageMirrored(graphics, cursorImage, cursorX, cursorY, 20);
            }
        }
        // The bars above and below the list mark that more entries exist in that direction.
        if (first > 0) {
            graphics.setColor(16777215);
            graphics.fillRect(48, 49, 80, 4);
        }
        if (last != menuItems.length - 1) {
            graphics.setColor(16777215);
            graphics.fillRect(48, 167, 80, 4);
        }
    }

    /**
     * Fill the entire screen with the current color.
     */
    public static void clearScreen(Graphics graphics) {
        // Fills a fixed 320x480 region from the current origin with the colour already set, not
        // just the 176x208 area.
        graphics.fillRect(0, 0, 320, 480);
    }

    /**
     * Fill the background with the requested color.
     */
    private static void fillBackground(Graphics graphics, int color) {
        graphics.setColor(color);
        clearScreen(graphics);
    }

    /**
     * Draw the title screen.
     */
    private static void drawTitle(Graphics graphics) {
        // Shows the splash image, or the fallback once runGame has released it; with both released
        // nothing is drawn.
        if (titleImage == null) {
            if (fallbackImage != null) {
                fillBackground(graphics, 0);
                GameThread.drawIfPresent(graphics, fallbackImage, 88, 104, 3);
            }
        } else {
            fillBackground(graphics, 0);
            GameThread.drawIfPresent(graphics, titleImage, 88, 104, 3);
        }
    }

    /**
     * Draw the high scores screen.
     */
    private static void drawHighScores(Graphics graphics) {
        GameThread.drawBackground(graphics);
        CMidlet.drawStringImage(graphics, "\u0420\u0435\u043a\u043e\u0440\u0434\u044b", 10, 68, 20);
        for (int i = 0; i < highScores.length; i++) {
            // Scores are drawn from highest to lowest, 14 pixels apart starting at y 88.
            CMidlet.drawStringImage(graphics, Integer.toString(highScores[i]), 28, 73 + i * 14 + 15, 20);
        }
    }

    /**
     * Load menu background and cursor images.
     */
    private static void loadCursorImages() {
        try {
            menuBackground = Image.createImage(CMidlet.StrImageFolder + CMidlet.fImgMenu);
            // Failures are ignored, leaving the images null or at their previous values.
            cursorImage = Image.createImage("/176/c");
        } catch (Exception ignored) {
        }
    }

    /**
     * Load title and fallback images.
     */
    public static void loadTitleImages() {
        try {
            titleImage = Image.createImage("/176/l");
            fallbackImage = Image.createImage(CMidlet.StrImageFolder + CMidlet.fImgStart);
        } catch (Exception ignored) {
        }
    }

    /**
     * Trigger a repaint; outside the menus, wait until the frame is painted.
     */
    public final void repaintAndWait() {
        // On the splash, or when the game owns the canvas, this blocks, yielding, until paint sets
        // frameDone; in the menus it just requests and flushes one repaint.
        if (!running || screenState == 0) {
            frameDone = false;
            repaint();
            while (!frameDone) {
                serviceRepaints();
                GameThread.yield();
            }
        } else {
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Set or clear the given bits in a bitmask.
     */
    private static int setBits(int value, int mask, boolean set) {
        int result;
        if (!set) {
            // Clearing uses value AND NOT mask: value 10 with mask 2 cleared gives 8.
            result = value & (0xffffffff ^ mask);
        } else {
            result = value | mask;
        }
        return result;
    }

    /**
     * Handle key press events for menu and gameplay.
     */
    public final void keyPressed(int keyCode) {
        try {
            // Keys are ignored during the splash.
            if (screenState == 0) {
                return;
            }
            // Game keys: while the game view runs, or on the sound prompt, presses go into
            // pressedKeys.
            if (!running || screenState == 6) {
                // When GameThread.state is 20, a soft key goes through the game view first to open
                // its menu, and is then still recorded.
                if ((keyCode == leftSoftKey || keyCode == rightSoftKey) && GameThread.state == 20) {
                    if (GameThread.state != 100) {
                        gameView.openMenu();
                    } else {
                        GameThread.state = gameView.prevState;
                    }
                    handleKey(keyCode, true);
                } else {
                    handleKey(keyCode, true);
                }
            } else {
                switch (screenState) {
                    case 1:
                    case 2:
                    case 4:
                    case 7:
                    case 8:
                        handleMenuKey(keyCode);
                        break;
                    // Any key leaves the high-score or controls screen, returning to the pause
                    // menu if a game is paused or resumable, else to the main menu, with the saved
                    // cursor position restored.
                    case 3:
                    case 5:
                        if (!paused && !resumable) {
                            showMainMenu();
                        } else {
                            showPauseMenu();
                        }
                        selectedIndex = savedSelectedIndex;
                        repaintAndWait();
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Update pressed keys bitmask based on key code and action.
     */
    private void handleKey(int keyCode, boolean pressed) {
        try {
            // Soft keys are checked before game actions so a device that maps them to a game
            // action still sets the soft-key bits.
            if (keyCode == leftSoftKey) {
                pressedKeys = setBits(pressedKeys, 4096, pressed);
                return;
            }
            if (keyCode == rightSoftKey) {
                pressedKeys = setBits(pressedKeys, 8192, pressed);
                return;
            }
            int gameAction;
            // Game actions are matched first; only keys with no direction or fire action reach the
            // digit switch below.
            switch (gameAction = getGameAction(keyCode)) {
                case Canvas.UP:
                    // If the up action came from key 2, its digit bit is set too, so the game can
                    // tell a digit press apart from a navigation key.
                    if (keyCode == 50) {
                        pressedKeys = setBits(pressedKeys, 32768, pressed);
                    }
                    pressedKeys = setBits(pressedKeys, 2, pressed);
                    // A new direction press clears the other directions and fire, so at most one
                    // of these five bits stays set from presses.
                    if (pressed) {
                        pressedKeys = setBits(pressedKeys, 8, false);
                        pressedKeys = setBits(pressedKeys, 32, false);
                        pressedKeys = setBits(pressedKeys, 128, false);
                        pressedKeys = setBits(pressedKeys, 2048, false);
                    }
                    return;
                case Canvas.LEFT:
                    if (keyCode == 52) {
                        pressedKeys = setBits(pressedKeys, 131072, pressed);
                    }
                    pressedKeys = setBits(pressedKeys, 128, pressed);
                    if (pressed) {
                        pressedKeys = setBits(pressedKeys, 8, false);
                        pressedKeys = setBits(pressedKeys, 32, false);
                        pressedKeys = setBits(pressedKeys, 2, false);
                        pressedKeys = setBits(pressedKeys, 2048, false);
                    }
                    return;
                case Canvas.RIGHT:
                    if (keyCode == 54) {
                        pressedKeys = setBits(pressedKeys, 524288, pressed);
                    }
                    pressedKeys = setBits(pressedKeys, 8, pressed);
                    if (pressed) {
                        pressedKeys = setBits(pressedKeys, 128, false);
                        pressedKeys = setBits(pressedKeys, 32, false);
                        pressedKeys = setBits(pressedKeys, 2, false);
                        pressedKeys = setBits(pressedKeys, 2048, false);
                    }
                    return;
                case Canvas.DOWN:
                    if (keyCode == 56) {
                        pressedKeys = setBits(pressedKeys, 2097152, pressed);
                    }
                    pressedKeys = setBits(pressedKeys, 32, pressed);
                    if (pressed) {
                        pressedKeys = setBits(pressedKeys, 8, false);
                        pressedKeys = setBits(pressedKeys, 128, false);
                        pressedKeys = setBits(pressedKeys, 2, false);
                        pressedKeys = setBits(pressedKeys, 2048, false);
                    }
                    return;
                case Canvas.FIRE:
                    if (keyCode == 53) {
                        pressedKeys = setBits(pressedKeys, 262144, pressed);
                    }
                    pressedKeys = setBits(pressedKeys, 2048, pressed);
                    if (pressed) {
                        pressedKeys = setBits(pressedKeys, 8, false);
                        pressedKeys = setBits(pressedKeys, 128, false);
                        pressedKeys = setBits(pressedKeys, 32, false);
                        pressedKeys = setBits(pressedKeys, 2, false);
                    }
                    return;
                default:
                    // Keys without a directional or fire action set their own bit, and digits also
                    // set their digit bit; digits 1, 3, 7 and 9 use bits 1, 4, 64 and 16.
                    switch (keyCode) {
                        case 35:
                            pressedKeys = setBits(pressedKeys, 1024, pressed);
                            return;
                        case 42:
                            pressedKeys = setBits(pressedKeys, 256, pressed);
                            return;
                        case 48:
                            pressedKeys = setBits(pressedKeys, 512, pressed);
                            return;
                        case 49:
                            pressedKeys = setBits(pressedKeys, 1, pressed);
                            pressedKeys = setBits(pressedKeys, 16384, pressed);
                            return;
                        case 50:
                            pressedKeys = setBits(pressedKeys, 2, pressed);
                            pressedKeys = setBits(pressedKeys, 32768, pressed);
                            return;
                        case 51:
                            pressedKeys = setBits(pressedKeys, 4, pressed);
                            pressedKeys = setBits(pressedKeys, 65536, pressed);
                            return;
                        case 52:
                            pressedKeys = setBits(pressedKeys, 128, pressed);
                            pressedKeys = setBits(pressedKeys, 131072, pressed);
                            return;
                        case 53:
                            pressedKeys = setBits(pressedKeys, 2048, pressed);
                            pressedKeys = setBits(pressedKeys, 262144, pressed);
                            return;
                        case 54:
                            pressedKeys = setBits(pressedKeys, 8, pressed);
                            pressedKeys = setBits(pressedKeys, 524288, pressed);
                            return;
                        case 55:
                            pressedKeys = setBits(pressedKeys, 64, pressed);
                            pressedKeys = setBits(pressedKeys, 1048576, pressed);
                            return;
                        case 56:
                            pressedKeys = setBits(pressedKeys, 32, pressed);
                            pressedKeys = setBits(pressedKeys, 2097152, pressed);
                            return;
                        case 57:
                            pressedKeys = setBits(pressedKeys, 16, pressed);
                            pressedKeys = setBits(pressedKeys, 4194304, pressed);
                            return;
                        default:
                            return;
                    }
            }
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Handle key release events.
     */
    public final void keyReleased(int keyCode) {
        try {
            // A release clears only the bits belonging to that key; the bits cleared by a later
            // press are not restored.
            handleKey(keyCode, false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Start loading the selected level, or go back on the last entry.
     */
    private void openSelectedLevel() {
        // The last entry of the level list is the back entry.
        if (selectedIndex == menuItems.length - 1) {
            handleBack();
            return;
        }
        // The menu images are released before loading a level, and loadCursorImages reloads them
        // when a menu is shown again.
        if (menuBackground != null) {
            menuBackground = null;
            cursorImage = null;
        }
        CMidlet.bLoadImage = true;
        showLoading = true;
        // Picks the hint shown on the loading screen for this level.
        hintIndex = CMidlet.nextInt() % CMidlet.STR_MAS_HINT.length;
        // From here paint shows only the loading screen until exitToMenu turns menus back on.
        menuActive = false;
        screenState = 8;
        gameView.worldBuilt = false;
        // The selected row index becomes the game mode, so row 0 is the first level.
        GameThread.gameMode = selectedIndex;
    }

    /**
     * Close the menu and flag the game view to continue.
     */
    private static void exitToMenu() {
        // Run on key 5 after loading: paint leaves the loading screen, running false gives drawing
        // and keys to the game view, and loadRequested tells it to continue.
        menuActive = true;
        running = false;
        GameThread.loadRequested = true;
    }

    /**
     * Handle key presses for menu navigation.
     */
    private void handleMenuKey(int keyCode) {
        // Menu keys are ignored while the game view is in control.
        if (!running) {
            return;
        }
        int softAction = 0;
        int action;
        // Digit keys 5, 8 and 2 are forced to FIRE, DOWN and UP so menus work on the keypad
        // whatever getGameAction reports for them.
        if (keyCode == 53) {
            action = 8;
            if (keyCode == leftSoftKey || keyCode == rightSoftKey) {
                action = 8;
            }
        } else {
            action = getGameAction(keyCode);
        }
        if (keyCode == 56) {
            action = 6;
        }
        if (keyCode == 50) {
            action = 1;
        }
        switch (action) {
            case Canvas.UP: {
                // Selection wraps: UP from entry 0 of 5 gives (0 + 5 - 1) % 5 = 4, DOWN from 4
                // gives 0.
                selectedIndex = (selectedIndex + menuItems.length - 1) % menuItems.length;
                repaintAndWait();
                return;
            }
            case Canvas.DOWN: {
                selectedIndex = (selectedIndex + 1) % menuItems.length;
                repaintAndWait();
                return;
            }
            case Canvas.FIRE:
                // FIRE on the info screen returns to the menu, remembering the selection in
                // savedSelectedIndex.
                if (screenState == 4) {
                    if (!paused && !resumable) {
                        showMainMenu();
                    } else {
                        showPauseMenu();
                    }
                    savedSelectedIndex = selectedIndex;
                    selectedIndex = 0;
                    repaintAndWait();
                    return;
                }
                if (screenState == 7) {
                    openSelectedLevel();
                    return;
                }
                if (screenState == 8) {
                    exitToMenu();
                    return;
                }
                if (screenState != 1 && screenState != 2) {
                    break;
                }
                // Menu entries are matched by reference to the CMidlet arrays, which works because
                // setMenu keeps the same string objects.
                if (menuItems[selectedIndex] == CMidlet.MenuMain[0]) {
                    showGameSelect();
                    return;
                }
                // The sound entries are matched by text, since updateSoundLabel writes new label
                // strings into the slot.
                if (menuItems[selectedIndex].equals("\u0417\u0432\u0443\u043a \u0432\u043a\u043b\u044e\u0447\u0435\u043d")) {
                    disableSound();
                    updateSoundLabel();
                    repaintAndWait();
                    return;
                }
                if (menuItems[selectedIndex].equals("\u0417\u0432\u0443\u043a \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d")) {
                    enableSound();
                    updateSoundLabel();
                    repaintAndWait();
                    return;
                }
                if (menuItems[selectedIndex] == CMidlet.MenuMain[2]) {
                    screenState = 5;
                    repaintAndWait();
                }
                if (menuItems[selectedIndex] == CMidlet.MenuMain[3]) {
                    screenState = 3;
                    clearPending = true;
                    repaintAndWait();
                }
                if (menuItems[selectedIndex] == CMidlet.MenuMain[4]) {
                    screenState = 4;
                    clearPending = true;
                    repaintAndWait();
                }
                // Resume hands control back to the game: running false stops menu drawing, and the
                // game state from before the pause is restored.
                if (menuItems[selectedIndex] == CMidlet.MenuMainResume[0]) {
                    System.gc();
                    running = false;
                    GameThread.inGame = true;
                    GameThread.state = gameView.prevState;
                    CMidlet.StopMusic();
                    return;
                }
                // Exit stops the music and asks the platform to end the MIDlet.
                if (menuItems[selectedIndex] == CMidlet.MenuMain[5]) {
                    CMidlet.StopMusic();
                    CMidlet.Instance.destroyApp(false);
                    CMidlet.Instance.notifyDestroyed();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handle back action based on the current menu.
     */
    private void handleBack() {
        // Only the level list has a back action here; it returns to the pause menu if a game is
        // paused or resumable, else to the main menu.
        if (screenState == 7) {
            if (!paused && !resumable) {
                showMainMenu();
            } else {
                showPauseMenu();
            }
        }
    }

    /**
     * Show the pause menu with the resume entry.
     */
    public final void showPauseMenu() {
        // Marks the game as paused, so later back actions return here instead of to the main menu.
        paused = true;
        screenState = 2;
        loadCursorImages();
        setMenu(CMidlet.MenuMainResume);
    }

    /**
     * Show the game selection menu.
     */
    public final void showGameSelect() {
        paused = false;
        screenState = 7;
        // setMenu trims the level list by GameThread.stage because screenState is already 7.
        setMenu(CMidlet.MenuMainSelGame);
    }

    /**
     * Enable sound and persist the option.
     */
    public static void enableSound() {
        soundEnabled = true;
        // The new setting is written to the record store immediately.
        soundDirty = true;
        saveHighScores();
    }

    /**
     * Disable sound and persist the option.
     */
    public static void disableSound() {
        // The music is stopped before the flag is cleared, then the setting is saved.
        CMidlet.StopMusic();
        soundEnabled = false;
        saveHighScores();
    }

    /**
     * Update the menu label for toggling sound.
     */
    private static void updateSoundLabel() {
        // Writes into the current menu slot; in states 1 and 2 that slot belongs to the CMidlet
        // array, so the new label stays after the menu is reopened.
        if (soundEnabled) {
            menuItems[selectedIndex] = "\u0417\u0432\u0443\u043a \u0432\u043a\u043b\u044e\u0447\u0435\u043d";
        } else {
            menuItems[selectedIndex] = "\u0417\u0432\u0443\u043a \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d";
        }
    }

    /**
     * Draw the controls information screen.
     */
    private static void drawControls(Graphics graphics) {
        GameThread.drawBackground(graphics);
        // Each line is drawn 30 pixels below the previous one, within a 156-pixel width.
        BitmapFont.drawText(graphics, "\u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435:", 10, 58, 156, 20, 101);
        BitmapFont.drawText(graphics, "4, 6 - \u0434\u0432\u0438\u0436\u0435\u043d\u0438\u0435 \u0432\u043b\u0435\u0432\u043e, \u0432\u043f\u0440\u0430\u0432\u043e", 10, 88, 156, 20, 101);
        BitmapFont.drawText(graphics, "8, 2 - \u0434\u0432\u0438\u0436\u0435\u043d\u0438\u0435 \u0432\u0432\u0435\u0440\u0445, \u0432\u043d\u0438\u0437", 10, 118, 156, 20, 101);
        BitmapFont.drawText(graphics, "\u0437\u0430\u0436\u0438\u043c\u0430\u0439\u0442\u0435 5 \u0434\u043b\u044f \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u044f", 10, 148, 156, 20, 101);
    }
}
