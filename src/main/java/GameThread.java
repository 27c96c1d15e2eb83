/*
 * Runs a top-down driving game on a 176x208 screen in one thread. The game loop throttles to 20
 * updates per second. Each update reads keys, moves the player, then the cops, the target car, the
 * birds and the camera, and then rebuilds a depth-sorted sprite list. Rendering draws the map row
 * by row and puts sprites in from that sorted list, so tiles lower on the screen cover what stands
 * behind them. The map is one short array: the low byte holds the tile id and the high byte
 * records which cop car holds the tile, and the cop pathing reads that byte to avoid other cars.
 * Static fields such as state, inGame, images and player are shared with the canvas and menu
 * classes. startLevel must run before spawnTarget, and updateWorld must run before drawing so the
 * draw list and camera are current.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameThread extends Thread {
   /**
    * Keeps the inner loop of gameLoop running; set when a level starts, cleared by openMenu and by
    * a restart after capture.
    */
   public static boolean inGame;
   /**
    * When set, gameLoop builds the level (at most once per worldBuilt), spawns the first target,
    * then clears it.
    */
   public static boolean loadRequested;
   public static long frameTime;
   public static int frameCount;
   /**
    * Held-key flags are written by handleInput on key-down edges and read by updatePlayer; they
    * stay set until the key is released.
    */
   public static boolean leftHeld;
   public static boolean keyDHeld;
   public static boolean rightHeld;
   public static boolean softKeyHeld;
   public static boolean upHeld;
   public static boolean downHeld;
   public static boolean actionHeld;
   /**
    * Length in pixels of a cop car along its driving axis; the other dimension used throughout is
    * 31.
    */
   public static int copLength = 64;
   /**
    * Map size in tiles; readLevelData replaces these defaults.
    */
   public static int mapCols = 20;
   public static int mapRows = 21;
   /**
    * Top-left corner of the 176x208 view in world pixels; kept inside the map and moved at most 7
    * px in x and 14 px in y per updateCamera call.
    */
   public static int cameraX;
   public static int cameraY;
   public static long startTime;
   /**
    * Set when the player is caught; state 10 and 11 measure their frame timing, slide timing and
    * the 5 s continue delay from it.
    */
   public static long deathTime;
   /**
    * Horizontal centre of the caught picture; starts at -88 on capture and grows by 20 per update
    * until capped at 88.
    */
   public static int slideOffset;
   public static boolean canContinue;
   public static boolean restartRequested;
   public static int lastLoadIndex;
   public static int loadIndex;
   /**
    * Fixed slots addressed by literal indices all through drawing; loadImages fills them starting
    * at 0 and at 43.
    */
   public static Image[] images;
   public static boolean[] imageLoaded;
   /**
    * Its parity picks the image folder and the tile-22 animation. Value 2 raises the caps to 8
    * cops and 2 enemies and adds four spawns at start. gameMode/2*2+1 scales the score gain.
    */
   public static int gameMode = 0;
   /**
    * Advanced by spawnTarget once the score goal is reached: only from 1, or from 2 when gameMode
    * is 1.
    */
   public static int stage = 1;
   /**
    * 4000 for levels 0 and 1, and 0 otherwise; compared with the score in spawnTarget.
    */
   public static int scoreGoal;
   public static boolean showNewCity = false;
   /**
    * X of the scrolling new-city message; drawMessages lowers it by one per draw until it passes
    * -120.
    */
   public static int messageX;
   public int animFrame;
   public final String[] dataResourceNames = new String[]{"data1", "data2"};
   // low byte: tile id, high byte: index + 1 of the cop car occupying the tile
   public short[] mapTiles;
   /**
    * Scratch value: a random 0..3 direction index while a cop picks a direction, and later
    * overwritten with a 0..99 roll at lane ends.
    */
   public int chosenDir;
   public int copCount;
   /**
    * copX is the car's left edge, and copY is its bottom pixel row (its base line), so the car
    * spans copY-30..copY.
    */
   public int[] copX;
   public int[] copY;
   /**
    * Reset to 0 when a direction is chosen, then raised by accel each update up to maxSpeed.
    */
   public int[] copSpeed;
   public static int maxSpeed = 5;
   public static int accel = 1;
   /**
    * False means the next updateCops call must pick a new direction before the car moves again.
    */
   public boolean[] copSettled;
   /**
    * Set after every direction choice and cleared at the next lane change; while set, the car
    * cannot take an optional turn.
    */
   public boolean[] copJustTurned;
   /**
    * 1 moves left, 2 up, 3 right, 4 down; odd values are horizontal, which changes the hit box
    * width and the draw offset.
    */
   public int[] copDir;
   public int[] copPrevDir;
   /**
    * Tile column (horizontal) or row (vertical) that holds the car's leading edge; leaving it
    * triggers the junction decision.
    */
   public int[] copLane;
   /**
    * Index 0..5 built from distance band and blink phase; selects warnColor.
    */
   public int[] warnPhase;
   public int[] copFrame;
   /**
    * First holds how far the car is past the horizontal screen edge, then is overwritten with the
    * marker size (10 or 5) that drawCopWarnings uses.
    */
   public int[] offscreenDx;
   public int[] offscreenDy;
   /**
    * Screen position of the off-screen marker, clamped into 5..161 by 5..193, with small markers
    * pushed further toward the edge.
    */
   public int[] warnX;
   public int[] warnY;
   public int[] warnColor;
   public int maxCops;
   /**
    * Directions not yet tried in the current search; only the first four entries are used.
    */
   public boolean[] dirAvailable;
   /**
    * Score text drawn in the HUD, rebuilt as score plus scoreSuffix whenever the score changes.
    */
   public static String scoreText;
   public static String scoreSuffix;
   /**
    * The newest HUD icon blinks for 2 s after this time.
    */
   public long lastSpawnTime;
   /**
    * Enemies are 85x66 boxes with top-left at enemyX/enemyY; they move diagonally by
    * enemyDx/enemyDy and bounce off the map edges.
    */
   public int[] enemyX;
   public int[] enemyY;
   public int[] enemyDx;
   public int[] enemyDy;
   /**
    * 1..4 picks the body image and mirroring in drawEnemies; updateEnemies changes it on every
    * bounce.
    */
   public int[] enemyDir;
   public int[] enemyFrame;
   public int maxEnemies;
   public int enemyCount;
   /**
    * Off-screen marker data for enemies, computed like the cop markers; enemyWarnDx ends as the
    * cross size.
    */
   public int[] enemyWarnX;
   public int[] enemyWarnY;
   public int[] enemyWarnDx;
   public int[] enemyWarnDy;
   public int[] enemyWarnColor;
   /**
    * True once the target car has been placed off-screen; gates the edge arrow and the action key.
    */
   public boolean targetReady;
   /**
    * True for 3 s after a job finishes: blocks new actions, blinks the target and shows the rising
    * +gain text.
    */
   public boolean scorePopup;
   public long popupStartTime;
   /**
    * The job message is shown for 5 s after this time.
    */
   public long levelStartTime;
   public String targetName;
   /**
    * Number of finished jobs; spawnTarget adds a cop or enemy when it is 0 or 2, 6, 10 and so on.
    */
   public int spawnCount;
   /**
    * Image slot 57 plus the same random index used for targetName.
    */
   public int targetImage;
   /**
    * Job progress from 0 to 25, which also sets the progress bar width; during the popup it counts
    * how far the +gain text has risen.
    */
   public int animTicks;
   /**
    * Money added when the popup ends; set by spawnTarget from the cop count and game mode.
    */
   public int scoreGain;
   /**
    * Target car position: targetX is its left edge and targetY its base line (spawn row*33+10);
    * the car spans 63 px wide and 10 px above the base.
    */
   public int targetX;
   public int targetY;
   /**
    * 3 for an even spawn index and 1 for an odd one; decides mirroring and which side the player
    * is placed on.
    */
   public int targetDir;
   /**
    * Copy of the target position used for blocking the player and for the action zone; it moves
    * with the target while the stolen car drives off.
    */
   public int homeX;
   public int homeY;
   /**
    * 3x3 cell of the target relative to the view, row*3+column with row 0 above and column 0 to
    * the left; 4 means on screen, where no arrow is drawn.
    */
   public int drawState;
   /**
    * Spawn points in tile coordinates from the level file; spawnObject reads the first 8 and job
    * type 4 reads the first 10.
    */
   public int spawnPointCount;
   public byte[] spawnXs;
   public byte[] spawnYs;
   /**
    * Twelve display strings picked by a random index in spawnTarget; the same index picks
    * targetImage.
    */
   public String[] targetNames = new String[]{
      "\u0410\u043d\u0434\u0440\u043e\u043c\u0435\u0434\u0443",
      "\u041f\u044d\u0440\u0438\u0441-\u043c\u043e\u0431\u0438\u043b\u044c",
      "\u042f\u0437\u044b\u043a",
      "\u0417\u043e\u043b\u043e\u0442\u043e\u0433\u043e \u043b\u044c\u0432\u0430",
      "\u0426\u0435\u043d\u0442\u0430\u0432\u0440\u0430",
      "\u0414\u0435\u043f\u0443\u0442\u0430\u0442\u0441\u043a\u0443\u044e \u043a\u0430\u0440\u0435\u0442\u0443",
      "Z-3000",
      "\u0411\u044d\u0442\u0432\u0443\u043c\u0435\u043d",
      "\u041d\u0435\u0431\u0435\u0441\u043d\u043e\u0433\u043e \u0436\u0435\u0440\u0435\u0431\u0446\u0430",
      "\u0413\u043d\u043e\u043c\u0430",
      "\u041d\u0438\u043d\u0437\u044e",
      "\u0417\u0435\u043b\u0435\u043d\u043e\u0433\u043e \u0434\u0440\u0430\u043a\u043e\u043d\u0430"
   };
   /**
    * Shared player object; other classes read it through this static field, and each new
    * GameThread replaces it.
    */
   public static GameObject player;
   /**
    * Depth list rebuilt by buildDrawList: kind 10 is the player, 9 the target, 11..13 the three
    * flocks and 1..8 a cop index plus one; drawY holds base lines sorted ascending.
    */
   public int drawCount;
   public int[] drawKind;
   public int[] drawY;
   /**
    * Idle timing per yard tile type 1..3, so every yard of one type animates in step.
    */
   public int[] pauseDuration;
   public long[] pauseStart;
   public static int mapPixelWidth;
   public static int mapPixelHeight;
   /**
    * State saved by openMenu before switching to the menu state.
    */
   public int prevState;
   /**
    * 1 is playing, 10 the short caught animation, 11 the caught screen and 100 the menu.
    */
   public static int state;
   /**
    * Play time accumulated in gameLoop, skipped while the clock reads earlier than startTime.
    */
   public static long playTime;
   public static long lastTick;
   /**
    * Updates run in the current one-second window; gameLoop allows update k+1 only after 50*k ms,
    * capping the rate at 20 per second.
    */
   public int fpsCounter = 0;
   public long fpsWindowStart;
   /**
    * Time base for every looping animation: cop, enemy, tile and bird frames, and marker blinking.
    */
   public long animOrigin;
   /**
    * Guards startLevel in gameLoop; cleared on capture so the next load builds the level again.
    */
   public boolean worldBuilt = false;
   /**
    * Three flocks of three birds each; entry 0 of each flock is the lead bird used for depth
    * sorting and proximity tests.
    */
   public static int[][] birdX;
   public static int[][] birdY;
   public static int[][] birdFrame;
   public static int[] birdDir;
   /**
    * birdActive means the flock has been placed on a road tile; birdTriggered means it is flying
    * off and gets drawn on top of the scene.
    */
   public static boolean[] birdTriggered;
   public static boolean[] birdActive;

   /**
    * Allocates fixed-capacity arrays: 8 cops, 2 enemies, 13 draw entries (player, target, 3
    * flocks, 8 cops), 3 yard types and 3 flocks of 3 birds. The static player and images are
    * replaced on every construction.
    */
   public GameThread() {
      player = new GameObject();
      images = new Image[150];
      imageLoaded = new boolean[150];
      copX = new int[8];
      copY = new int[8];
      copSpeed = new int[8];
      copSettled = new boolean[8];
      copJustTurned = new boolean[8];
      copDir = new int[8];
      copPrevDir = new int[8];
      copLane = new int[8];
      warnPhase = new int[8];
      dirAvailable = new boolean[8];
      copFrame = new int[8];
      warnX = new int[8];
      warnY = new int[8];
      offscreenDx = new int[8];
      offscreenDy = new int[8];
      warnColor = new int[8];
      enemyX = new int[2];
      enemyY = new int[2];
      enemyDx = new int[2];
      enemyDy = new int[2];
      enemyDir = new int[2];
      enemyFrame = new int[2];
      enemyWarnX = new int[2];
      enemyWarnY = new int[2];
      enemyWarnDx = new int[2];
      enemyWarnDy = new int[2];
      enemyWarnColor = new int[2];
      drawKind = new int[13];
      drawY = new int[13];
      pauseDuration = new int[3];
      pauseStart = new long[3];
      birdX = new int[3][];
      birdY = new int[3][];
      birdFrame = new int[3][];
      birdDir = new int[3];
      birdActive = new boolean[3];
      birdTriggered = new boolean[3];

      for (int birdIdx = 0; birdIdx < 3; birdIdx++) {
         birdX[birdIdx] = new int[3];
         birdY[birdIdx] = new int[3];
         birdFrame[birdIdx] = new int[3];
         birdActive[birdIdx] = false;
         birdTriggered[birdIdx] = false;
      }
   }

   /**
    * Adds a cop while copCount is below maxCops, and otherwise an enemy while enemyCount is below
    * maxEnemies; with both full it does nothing. Both loops retry random positions until one lies
    * off-screen, so at least one position must qualify, and the cop loop needs at least 8 spawn
    * points.
    */
   private void spawnObject() {
      boolean spawned = false;
      if (this.copCount < this.maxCops) {
         while(!spawned) {
            int spawnIndex = CMidlet.nextInt() % 8;
            this.copX[this.copCount] = this.spawnXs[spawnIndex] * 33;
            // Puts the car's base on the bottom pixel row of the spawn tile; spawn row 3 gives
            // 99+30 = 129.
            this.copY[this.copCount] = this.spawnYs[spawnIndex] * 33 + 31 - 1;
            // Rejects a spot whose box overlaps the 176x208 view, or whose front or back end lies
            // on a tile already claimed by another cop.
            if (this.copX[this.copCount] <= cameraX + 176 && this.copX[this.copCount] + copLength - 1 >= cameraX && this.copY[this.copCount] - 31 <= cameraY + 208 && this.copY[this.copCount] >= cameraY || this.getTileFlag(this.copX[this.copCount], this.copY[this.copCount]) != 0 || this.getTileFlag(this.copX[this.copCount] + copLength - 1, this.copY[this.copCount]) != 0) {
               spawned = false;
            } else {
               spawned = true;
            }
         }

         this.copCount++;
         this.lastSpawnTime = System.currentTimeMillis();
      } else {
         if (this.enemyCount < this.maxEnemies) {
            while(!spawned) {
               // Keeps the whole 85x66 box inside the map; on a 660x693 map, x falls in 0..574 and
               // y in 0..626.
               this.enemyX[this.enemyCount] = CMidlet.nextInt() % (getMapWidth() - 85);
               this.enemyY[this.enemyCount] = CMidlet.nextInt() % (getMapHeight() - 66);
               this.enemyDir[this.enemyCount] = 4;
               this.enemyDx[this.enemyCount] = 3;
               this.enemyDy[this.enemyCount] = 1;
               this.enemyFrame[this.enemyCount] = 0;
               // Retries while any part of the box would be visible, so enemies never appear in
               // view.
               if (this.enemyX[this.enemyCount] <= cameraX + 176 && this.enemyX[this.enemyCount] + 85 - 1 >= cameraX && this.enemyY[this.enemyCount] - 66 <= cameraY + 208 && this.enemyY[this.enemyCount] >= cameraY) {
                  spawned = false;
               } else {
                  spawned = true;
               }
            }

            this.enemyCount++;
            this.lastSpawnTime = System.currentTimeMillis();
         }
      }

   }

   /**
    * Places a new target off-screen and chooses its job and reward. On the first job and every
    * fourth job from the third (spawnCount 0, 2, 6, 10...), it first adds a cop or enemy.
    */
   private void spawnTarget() {
      if (this.spawnCount == 0 || (this.spawnCount - 2) % 4 == 0) {
         this.spawnObject();
      }

      this.targetReady = false;
      // Job type 1..4 selects the label, animation and placement used by updatePlayer and
      // drawMessages.
      GameObject.jobType = CMidlet.nextInt() % 4 + 1;

      while(!this.targetReady) {
         int spawnIndex;
         switch(GameObject.jobType) {
         case 4:
            spawnIndex = CMidlet.nextInt() % 10;
            break;
         default:
            spawnIndex = CMidlet.nextInt() % this.spawnPointCount;
            break;
         }

         // The parity of the spawn index sets the facing, so one spawn point always gives the same
         // direction.
         if (spawnIndex % 2 == 0) {
            this.targetDir = 3;
         } else {
            this.targetDir = 1;
         }

         this.targetX = this.spawnXs[spawnIndex] * 33;
         // Puts the target base 10 px below the tile top, inside the spawn tile.
         this.targetY = this.spawnYs[spawnIndex] * 33 + 10;
         // Retries until the 63-wide target lies outside the current view.
         if (this.targetX <= cameraX + 176 && this.targetX + 63 >= cameraX && this.targetY - 10 <= cameraY + 208 && this.targetY >= cameraY) {
            this.targetReady = false;
         } else {
            this.targetReady = true;
         }
      }

      // Reward grows with the cop count and triples in modes 2 and 3; with 2 cops in mode 1 it is
      // (100+50)*1 = 150, and in mode 2 it is 150*3 = 450.
      this.scoreGain = (50 * this.copCount + 50) * (gameMode / 2 * 2 + 1);
      int nameIndex = CMidlet.nextInt() % 12;
      this.targetImage = nameIndex + 57;
      this.homeX = this.targetX;
      this.homeY = this.targetY;
      this.targetName = this.targetNames[nameIndex];
      this.levelStartTime = System.currentTimeMillis();
      player.visible = true;
      // Advances the city once the goal is met and starts the scroll message at the right screen
      // edge.
      if (player.score >= scoreGoal && (stage == 1 || gameMode == 1 && stage == 2)) {
         stage++;
         showNewCity = true;
         messageX = 176;
      }
   }

   public static void drawIfPresent(Graphics g, Image img, int x, int y, int anchor) {
      if (img != null) {
         g.drawImage(img, x, y, anchor);
      }

   }

   /**
    * Draws the map one tile row at a time, from the top of the view to one row below it. Each row
    * runs right to left from the view's right edge to one tile past its left edge. Each tile is
    * drawn with its bottom-left corner (anchor 36, BOTTOM|LEFT) at the bottom of its cell, so tall
    * images reach up into the row above. After each row it draws the sprites whose base line lies
    * in that row, taken from the sorted draw list, so later rows cover them.
    */
   private void drawTiles(Graphics g) {
      int drawIndex = 0;

      // The sample points are not tile-aligned, but stepping by exactly 33 hits each tile once;
      // y/33 and x/33 recover the cell.
      for(int y = cameraY; y <= cameraY + 208 + 33; y += 33) {
         for(int x = cameraX + 176 - 1; x >= cameraX - 33; x -= 33) {
            // Negative x would map into the wrong cell, and rows past the map have no data; tileAt
            // already returns -1 for x beyond the right edge.
            if (x >= 0 && y < getMapHeight()) {
               short tile = this.tileAt(x, y);
               switch(tile) {
               case 1:
               case 2:
               case 3:
                  // Yard tiles get the ground image first and then the animated yard overlay.
                  g.drawImage(images[0], x / 33 * 33 - cameraX, y / 33 * 33 - cameraY + 33, 36);
                  this.drawYardFrame(g, tile, x, y);
                  break;
               case 4:
               case 5:
               case 6:
               case 7:
               case 8:
               case 9:
               case 10:
               case 11:
               case 12:
               case 13:
               case 14:
               case 15:
               case 16:
               case 17:
               case 18:
               case 21:
                  g.drawImage(images[tile + 6], x / 33 * 33 - cameraX, y / 33 * 33 - cameraY + 33, 36);
                  break;
               case 19:
                  // Tiles 19 and 20 combine a base image with an overlay shifted inside the cell.
                  g.drawImage(images[tile - 9], x / 33 * 33 - cameraX, y / 33 * 33 - cameraY + 33, 36);
                  g.drawImage(images[tile + 6], x / 33 * 33 - cameraX + 2, y / 33 * 33 - cameraY + 33 - 16, 6);
                  break;
               case 20:
                  g.drawImage(images[tile - 9], x / 33 * 33 - cameraX, y / 33 * 33 - cameraY + 33, 36);
                  g.drawImage(images[tile + 6], x / 33 * 33 - cameraX + 16, y / 33 * 33 - cameraY + 33 - 1, 33);
                  break;
               case 22:
                  // Odd modes cycle three frames, 300 ms each over 900 ms; even modes draw a still
                  // image plus random dots.
                  if (gameMode % 2 == 1) {
                     g.drawImage(images[tile + 6 + (int)(System.currentTimeMillis() - this.animOrigin) % 900 / 300], x / 33 * 33 - cameraX, y / 33 * 33 - cameraY + 33, 36);
                  } else {
                     g.drawImage(images[tile + 6], x / 33 * 33 - cameraX, y / 33 * 33 - cameraY + 33, 36);
                     drawSparkles(g, x / 33 * 33 - cameraX, y / 33 * 33 - cameraY, 33, 16, 3);
                  }
                  break;
               case 23:
               case 24:
               case 25:
               case 26:
               case 27:
               case 28:
               case 29:
               case 30:
               case 31:
               case 32:
               case 33:
               case 34:
                  g.drawImage(images[tile + 8], x / 33 * 33 - cameraX, y / 33 * 33 - cameraY + 33, 36);
                  break;
               case 35:
                  g.drawImage(images[0], x / 33 * 33 - cameraX, y / 33 * 33 - cameraY + 33, 36);
                  g.drawImage(images[tile + 8], x / 33 * 33 - 8 - cameraX, y / 33 * 33 - cameraY + 24, 36);
                  break;
               case 36:
                  // Tile 36 animates its left neighbour's image and draws it one column to the
                  // left.
                  g.drawImage(images[this.tileAt(x - 33, y) + 6 + (int)(System.currentTimeMillis() - this.animOrigin) % 900 / 300], (x / 33 - 1) * 33 - cameraX, y / 33 * 33 - cameraY + 33, 36);
                  break;
               default:
                  // any other tile shows the image of the tile below it
                  g.drawImage(images[this.tileAt(x, y + 33) + 8], x / 33 * 33 - cameraX, (y / 33 + 1) * 33 - cameraY + 33, 36);
               }
            }
         }

         // draw the sprites whose base lies on this row
         if (drawIndex != this.drawCount) {
            // drawIndex carries over between rows. Entries whose base lies above the current row
            // are skipped without being drawn, which happens only for sprites above the first
            // drawn row. Entries in this row are drawn, and the loop stops at the first entry of a
            // lower row.
            while (this.drawY[drawIndex] / 33 <= y / 33 && drawIndex < this.drawCount) {
               if (this.drawY[drawIndex] / 33 < y / 33) {
                  ++drawIndex;
                  if (drawIndex == this.drawCount) {
                     break;
                  }
               } else {
                  switch(this.drawKind[drawIndex]) {
                  case 9:
                     // Only the horizontal extent is checked; rows already bound the vertical
                     // position.
                     if (this.targetX <= cameraX + 176 && this.targetX + 63 - 1 >= cameraX) {
                        this.drawTarget(g);
                     }
                     break;
                  case 10:
                     if (player.posX <= cameraX + 176 && player.posX + 22 - 1 >= cameraX) {
                        // Samples 4 px below the base at both front corners; when either lands in
                        // a yard, that yard's overlay is redrawn over the player so the car
                        // appears to drive under it.
                        if (!this.isYardTile(player.posX, player.posY + 4) && !this.isYardTile(player.posX + 22 - 1, player.posY + 4)) {
                           drawPlayer(g);
                        } else {
                           drawPlayer(g);
                           if (this.isYardTile(player.posX, player.posY + 4)) {
                              this.drawYardFrame(g, this.tileAt(player.posX, player.posY + 4), player.posX, player.posY + 4);
                           }

                           if (this.isYardTile(player.posX + 22 - 1, player.posY + 4)) {
                              this.drawYardFrame(g, this.tileAt(player.posX + 22 - 1, player.posY + 4), player.posX + 22 - 1, player.posY + 4);
                           }
                        }
                     }
                     break;
                  default:
                     // Kinds 11..13 are flocks; the test uses the lead bird's x and the second
                     // bird's x plus its 15 px width.
                     if (this.drawKind[drawIndex] >= 11 && this.drawKind[drawIndex] < 14) {
                        if (birdX[this.drawKind[drawIndex] - 11][0] <= cameraX + 176 && birdX[this.drawKind[drawIndex] - 11][1] + 15 - 1 >= cameraX) {
                           this.drawBird(g, this.drawKind[drawIndex] - 11);
                        }
                        break;
                     }

                     // Any other kind is a cop index plus one.
                     try {
                        if (this.copX[this.drawKind[drawIndex] - 1] <= cameraX + 176 && this.copX[this.drawKind[drawIndex] - 1] + copLength - 1 >= cameraX) {
                           this.drawCop(g, this.drawKind[drawIndex] - 1);
                        }
                     } catch (ArrayIndexOutOfBoundsException e) {
                     }
                  }

                  ++drawIndex;
                  if (drawIndex == this.drawCount) {
                     break;
                  }
               }
            }
         }
      }

   }

   /**
    * Scatters density black 1x1 round rects at random points inside the w by h box; positions
    * change on every call.
    */
   private static void drawSparkles(Graphics g, int x, int y, int w, int h, int density) {
      for(int k = 0; k < density; ++k) {
         int rand1 = CMidlet.nextInt() % w + x;
         int rand2 = CMidlet.nextInt() % h + y;
         g.setColor(0);
         g.drawRoundRect(rand1, rand2, 1, 1, 1, 1);
      }

   }

   /**
    * Animates yard overlays for tile ids 1..3, each owning three image slots from (tileId-1)*3+1.
    * During the pause it shows the first frame. Afterwards it cycles all three at 200 ms each, and
    * 1500 ms after the pause ended it starts a new pause of 500 ms plus a random remainder below
    * 500. For tile id 2 the slots are 4, 5 and 6.
    */
   private void drawYardFrame(Graphics g, int tileId, int tileX, int tileY) {
      if (System.currentTimeMillis() - this.pauseStart[tileId - 1] > this.pauseDuration[tileId - 1]) {
         g.drawImage(images[(tileId - 1) * 3 + 1 + (int)(System.currentTimeMillis() - this.animOrigin) % 600 / 200], tileX / 33 * 33 - cameraX, tileY / 33 * 33 - cameraY + 33, 36);
         if (System.currentTimeMillis() - this.pauseStart[tileId - 1] > this.pauseDuration[tileId - 1] + 1500L) {
            this.pauseStart[tileId - 1] = System.currentTimeMillis();
            this.pauseDuration[tileId - 1] = 500 + CMidlet.nextInt() % 500;
         }
      } else {
         g.drawImage(images[(tileId - 1) * 3 + 1], tileX / 33 * 33 - cameraX, tileY / 33 * 33 - cameraY + 33, 36);
      }

   }

   /**
    * Directions 1..4 all draw the current frame at the player's base, anchored bottom-left;
    * direction 0, set while a stolen car drives away, draws nothing.
    */
   private static void drawPlayer(Graphics g) {
      switch(player.direction) {
      case 1:
         drawImageRegion(g, images[player.frame], 0, player.posX - cameraX, player.posY - cameraY, 36);
         break;
      case 2:
         drawImageRegion(g, images[player.frame], 0, player.posX - cameraX, player.posY - cameraY, 36);
         break;
      case 3:
         drawImageRegion(g, images[player.frame], 0, player.posX - cameraX, player.posY - cameraY, 36);
         break;
      case 4:
         drawImageRegion(g, images[player.frame], 0, player.posX - cameraX, player.posY - cameraY, 36);
         break;
      default:
         break;
      }

   }

   /**
    * Triggered flocks are drawn again after the tiles so they appear above everything; then come
    * enemies and the overlays, with the HUD, markers and messages last so nothing covers them.
    */
   private void drawScene(Graphics g) {
      this.drawTiles(g);

      for(int i = 0; i < 3; ++i) {
         if (birdTriggered[i]) {
            this.drawBird(g, i);
         }
      }

      this.drawEnemies(g);
      this.drawScorePopup(g);
      this.drawTargetArrow(g);
      this.drawHud(g);
      this.drawCopWarnings(g);
      this.drawMessages(g);
   }

   /**
    * Horizontal cars (odd directions) are drawn 10 px above their base line, matching the y that
    * buildDrawList sorts them by.
    */
   private void drawCop(Graphics g, int idx) {
      switch(this.copDir[idx]) {
      case 1:
         drawImageRegion(g, images[this.copFrame[idx]], 0, this.copX[idx] - cameraX, this.copY[idx] - 10 - cameraY, 36);
         break;
      case 2:
         drawImageRegion(g, images[this.copFrame[idx]], 0, this.copX[idx] - cameraX, this.copY[idx] - cameraY, 36);
         break;
      case 3:
         drawImageRegion(g, images[this.copFrame[idx]], 0, this.copX[idx] - cameraX, this.copY[idx] - 10 - cameraY, 36);
         break;
      case 4:
         drawImageRegion(g, images[this.copFrame[idx]], 0, this.copX[idx] - cameraX, this.copY[idx] - cameraY, 36);
      }

   }

   /**
    * Draws only cars outside the view, as filled round squares whose size updateCops has already
    * put into offscreenDx.
    */
   private void drawCopWarnings(Graphics g) {
      for(int i = 0; i < this.copCount; ++i) {
         if (this.copX[i] > cameraX + 176 || this.copX[i] + copLength - 1 < cameraX || this.copY[i] > cameraY + 208 || this.copY[i] + 31 - 1 < cameraY) {
            g.setColor(this.warnColor[i]);
            g.fillRoundRect(this.warnX[i], this.warnY[i], this.offscreenDx[i], this.offscreenDx[i], this.offscreenDx[i] - 1, this.offscreenDx[i] - 1);
         }
      }

   }

   /**
    * Enemies in view get a body image plus an animated frame placed at a fixed offset for each
    * direction, with directions 1 and 2 mirrored. Enemies out of view get a cross at their edge
    * marker.
    */
   private void drawEnemies(Graphics g) {
      for(int i = 0; i < this.enemyCount; ++i) {
         if (this.enemyX[i] + 85 > cameraX && this.enemyX[i] < cameraX + 176 && this.enemyY[i] + 66 > cameraY && this.enemyY[i] < cameraY + 208) {
            switch(this.enemyDir[i]) {
            case 1:
               drawImageMirrored(g, images[53], this.enemyX[i] - cameraX, this.enemyY[i] - cameraY, 20);
               drawImageMirrored(g, images[this.enemyFrame[i]], this.enemyX[i] + 35 - cameraX, this.enemyY[i] + 66 - 25 - cameraY, 3);
               break;
            case 2:
               drawImageMirrored(g, images[52], this.enemyX[i] - cameraX, this.enemyY[i] - cameraY, 20);
               drawImageMirrored(g, images[this.enemyFrame[i]], this.enemyX[i] + 35 - cameraX, this.enemyY[i] + 25 - cameraY, 3);
               break;
            case 3:
               drawImageRegion(g, images[52], 0, this.enemyX[i] - cameraX, this.enemyY[i] - cameraY, 20);
               drawImageRegion(g, images[this.enemyFrame[i]], 0, this.enemyX[i] + 85 - 35 - cameraX, this.enemyY[i] + 25 - cameraY, 3);
               break;
            case 4:
               drawImageRegion(g, images[53], 0, this.enemyX[i] - cameraX, this.enemyY[i] - cameraY, 20);
               drawImageMirrored(g, images[this.enemyFrame[i]], this.enemyX[i] + 85 - 35 - cameraX, this.enemyY[i] + 66 - 25 - cameraY, 3);
               break;
            default:
               break;
            }
         } else {
            g.setColor(this.enemyWarnColor[i]);
            drawCross(g, this.enemyWarnX[i], this.enemyWarnY[i], this.enemyWarnDx[i], this.enemyWarnDx[i]);
         }
      }

   }

   /**
    * One icon per cop and enemy, 6 px apart. The last icon blinks 100 ms on and 100 ms off for 2 s
    * after a spawn: at 150 ms blink is 1 and it is drawn, at 50 ms blink is 0 and it is hidden.
    */
   private void drawHud(Graphics g) {
      long now = System.currentTimeMillis();

      for(int i = 0; i < this.copCount + this.enemyCount; ++i) {
         int blink = (int)((now - this.lastSpawnTime) % 200L / 100L);
         if (i + 1 != this.copCount + this.enemyCount || blink != 0 || now - this.lastSpawnTime >= 2000L) {
            g.drawImage(images[81], 5 + i * 6, 5, 20);
         }
      }

      // While a job is in progress, a strip of image 82 animTicks px wide is drawn centred over
      // the player and raised by the height of the job's first animation image.
      if (player.active) {
         drawImagePart(g, images[82], 0, 0, this.animTicks, images[82].getHeight(), 0, player.posX + 11 - cameraX, player.posY - images[player.values[GameObject.jobType - 1]].getHeight() - cameraY, 3);
      }

      if (scoreGoal == 0) {
      }

      // Score is right-aligned near the top-right corner (anchor 24, TOP|RIGHT).
      CMidlet.drawStringImage(g, scoreText, 171, 5, 24);
   }

   private void drawTarget(Graphics g) {
      // During the popup the target shows only on even animTicks, which makes it blink.
      if (this.scorePopup && this.animTicks % 2 == 0 || !this.scorePopup) {
         switch(this.targetDir) {
         case 1:
            drawImageMirrored(g, images[this.targetImage], this.homeX - cameraX, this.homeY - cameraY, 36);
            break;
         case 3:
            g.drawImage(images[this.targetImage], this.homeX - cameraX, this.homeY - cameraY, 36);
            break;
         default:
            break;
         }
      }

   }

   /**
    * Picks an arrow image and anchor at the view edge or corner that matches drawState; cell 4, on
    * screen, draws none.
    */
   private void drawTargetArrow(Graphics g) {
      if (this.targetReady && !this.scorePopup) {
         switch(this.drawState) {
         case 0:
            g.drawImage(images[45], 0, 0, 20);
            break;
         case 1:
            g.drawImage(images[46], 88, 0, 17);
            break;
         case 2:
            g.drawImage(images[47], 176, 0, 24);
            break;
         case 3:
            g.drawImage(images[44], 0, 104, 6);
            break;
         case 4:
            break;
         case 5:
            g.drawImage(images[48], 176, 104, 10);
            break;
         case 6:
            g.drawImage(images[51], 0, 208, 36);
            break;
         case 7:
            g.drawImage(images[50], 88, 208, 33);
            break;
         case 8:
            g.drawImage(images[49], 176, 208, 40);
            break;
         default:
            break;
         }
      }

   }

   private void drawMessages(Graphics g) {
      // The job label and target name stay up for 5 s after the target spawns.
      if (System.currentTimeMillis() - this.levelStartTime < 5000L) {
         CMidlet.drawStringImage(g, new StringBuffer().append(player.labels[GameObject.jobType - 1]).append(this.targetName).toString(), 88, 52, 3);
      }

      // The message scrolls left 1 px per draw; once messageX passes -120 the flag is cleared.
      if (showNewCity && messageX > -120) {
         BitmapFont.drawString(g, "\u0414\u043e\u0441\u0442\u0443\u043f\u0435\u043d \u043d\u043e\u0432\u044b\u0439 \u0433\u043e\u0440\u043e\u0434", messageX--, 188, 36);
      } else {
         showNewCity = false;
      }

   }

   private void drawScorePopup(Graphics g) {
      if (this.scorePopup) {
         // The +gain text rises one pixel for each animTicks step that updateTarget counts.
         CMidlet.drawStringImage(g, new StringBuffer().append("+").append(this.scoreGain).append("$").toString(), player.posX - cameraX, player.posY - 15 - cameraY - this.animTicks, 17);
      }

   }

   /**
    * Reveals the caught picture during the first 5 s after capture, then draws it whole with a
    * continue prompt once canContinue is set. Each 4 px band is split into two 2 px strips.
    */
   public static void drawTransition(Graphics g) {
      if (System.currentTimeMillis() - deathTime < 5000L && MainCanvas.caughtImage != null) {
         // reveal the picture in interleaved strips sliding from the centre
         for(int row = 0; row < 104; row += 2) {
            // The first strip opens from the left edge with width slideOffset+88, capped at 176;
            // at slideOffset -88 the width is 0, so nothing shows.
            int width = slideOffset + 88;
            if (width > 176) {
               width = 176;
            }
            g.setClip(0, row * 2, width, 2);
            g.setColor(0);
            g.fillRect(g.getClipX(), g.getClipY(), slideOffset + 88, g.getClipHeight());
            g.drawImage(MainCanvas.caughtImage, slideOffset, 208 - MainCanvas.caughtImage.getHeight(), 17);
            // The second strip opens from x = 88-slideOffset with width slideOffset+88; at
            // slideOffset 0 it covers 88..176, and at 88 it covers the whole width.
            int left = 88 - slideOffset;
            int right = slideOffset + 88;
            if (left < 0) {
               left = 0;
            }

            if (right > 176) {
               right = 176;
            }

            g.setClip(left, (row + 1) * 2, right, 2);
            g.setColor(0);
            g.fillRect(g.getClipX(), g.getClipY(), slideOffset + 88, g.getClipHeight());
            g.drawImage(MainCanvas.caughtImage, slideOffset, 208 - MainCanvas.caughtImage.getHeight(), 17);
         }
      }

      if (canContinue) {
         g.setColor(0);
         g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
         g.drawImage(MainCanvas.caughtImage, slideOffset, 208 - MainCanvas.caughtImage.getHeight(), 17);
         CMidlet.drawStringImage(g, "\u0414\u043b\u044f \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0435\u043d\u0438\u044f \u043d\u0430\u0436\u043c\u0438\u0442\u0435 5", 88, 10, 3);
      } else {
         CMidlet.drawStringImage(g, "\u041f\u041e\u0412\u042f\u0417\u0410\u041b\u0418!", 88, 10, 3);
      }

   }

   /**
    * Clears the screen before drawing the scene.
    */
   public final void render(Graphics g) {
      g.setColor(0, 0, 0);
      MainCanvas.clearScreen(g);
      this.drawScene(g);
   }

   /**
    * True when the system clock now reads earlier than the level start time; game updates and
    * play-time counting pause then.
    */
   private static boolean isTimeReversed() {
      return System.currentTimeMillis() - startTime < 0L;
   }

   private static void clearImageLoaded() {
      loadIndex = 0;
      if (imageLoaded == null) {
         imageLoaded = new boolean[150];
      }

      for(int index = 0; index < imageLoaded.length; ++index) {
         imageLoaded[index] = false;
      }

   }

   /**
    * Marks every image as loaded and resets the player's frame and score. For each job type it
    * sets the first image of its animation (values) and the prefix shown before the target name
    * (labels).
    */
   private static void initMessages() {
      for(int index = 0; index < imageLoaded.length; ++index) {
         imageLoaded[0 + index] = true;
      }

      player.frame = 83;
      player.score = 0;
      scoreText = new StringBuffer().append(player.score).append(scoreSuffix).toString();
      player.values[0] = 105;
      player.values[1] = 111;
      player.values[2] = 108;
      player.values[3] = 108;
      player.labels[0] = "\u0420\u0430\u0437\u0431\u0435\u0439 ";
      player.labels[1] = "\u041e\u0441\u0442\u0430\u0432\u044c \u0431\u0435\u0437 \u043a\u043e\u043b\u0435\u0441 ";
      player.labels[2] = "\u041e\u0441\u0442\u0430\u0432\u044c \u0431\u0435\u0437 \u043c\u0430\u0433\u043d\u0438\u0442\u043e\u043b\u044b ";
      player.labels[3] = "\u0423\u0433\u043e\u043d\u0438 ";
   }

   /**
    * Clears the image flags, then restores the player's frame, score, job images and labels.
    */
   public final void resetGame() {
      loadIndex = 0;
      clearImageLoaded();
      initMessages();
   }

   /**
    * Empties all 150 slots. It loads the mode's image set (chosen by gameMode parity) into slots
    * from 0, passing a 43-entry flag array, then the common set from slot 43, passing 82 flags.
    * The second offset equals the first array's length.
    */
   private static void loadImages() {
      loadIndex = 0;

      for(int index = 0; index < images.length; ++index) {
         images[index] = null;
      }

      imageLoaded = null;
      imageLoaded = new boolean[43];

      for(int index = 0; index < imageLoaded.length; ++index) {
         imageLoaded[index] = true;
      }

      CMidlet.loadImageRes(images, 0, imageLoaded, new StringBuffer().append("/176/").append(gameMode % 2).toString(), true);
      imageLoaded = null;
      imageLoaded = new boolean[82];

      for(int index = 0; index < imageLoaded.length; ++index) {
         imageLoaded[index] = true;
      }

      CMidlet.loadImageRes(images, 43, imageLoaded, "/176/common", true);
   }

   /**
    * Returns the tile id from the low byte, or -1 outside the map. With mapCols 20, point (70,40)
    * is cell 1*20+2 = 22.
    */
   private short tileAt(int worldX, int worldY) {
      return worldX >= 0 && worldX < mapCols * 33 ? (worldY >= 0 && worldY < mapRows * 33 ? (short)(this.mapTiles[worldY / 33 * mapCols + worldX / 33] % 256) : -1) : -1;
   }

   /**
    * Repeats updateCamera until a call no longer moves the view; each call moves at most 7/14 px,
    * so this jumps the camera straight to its resting place.
    */
   private void settleCamera() {
      int previousX = 0;
      int previousY = 0;

      do {
         updateCamera();
         previousX = cameraX;
         previousY = cameraY;
      } while(previousX != cameraX || previousY != cameraY);
   }

   /**
    * Aims the view so the player sits at its centre (88,104), shifted 26 px in the driving
    * direction, and keeps the view inside the map.
    */
   private static void updateCamera() {
      int previousX = cameraX;
      int previousY = cameraY;
      // look ahead in the driving direction
      int leadX = 0;
      if (player.direction == 3) {
         leadX = 26;
      }

      if (player.direction == 1) {
         leadX = -26;
      }

      int leadY = 0;
      if (player.direction == 2) {
         leadY = 26;
      }

      if (player.direction == 4) {
         leadY = -26;
      }

      cameraX = player.posX - 88 + leadX;
      if (cameraX < 0) {
         cameraX = 0;
      }

      if (cameraX + 176 >= getMapWidth() + 0) {
         cameraX = getMapWidth() + 0 - 176;
      }

      cameraY = player.posY - 104 + leadY;
      if (cameraY < 0) {
         cameraY = 0;
      }

      if (cameraY + 208 >= getMapHeight() + 0) {
         cameraY = getMapHeight() - 208 + 0;
      }

      // Limits movement per call; from a previous x of 0 toward a target of 50, the camera moves
      // to 7.
      if (CMidlet.abs(previousX - cameraX) > 7) {
         if (previousX - cameraX < 0) {
            cameraX = previousX + 7;
         } else {
            cameraX = previousX - 7;
         }
      }

      if (CMidlet.abs(previousY - cameraY) > 14) {
         if (previousY - cameraY < 0) {
            cameraY = previousY + 14;
         } else {
            cameraY = previousY - 14;
         }
      }

   }

   private static int getMapWidth() {
      return mapPixelWidth;
   }

   private static int getMapHeight() {
      return mapPixelHeight;
   }

   /**
    * Tests four corner points of the player; any point in a yard makes checkCollisions ignore cops
    * and enemies.
    */
   private boolean isPlayerInYard() {
      return this.isYardTile(player.posX, player.posY) || this.isYardTile(player.posX + 22, player.posY) || this.isYardTile(player.posX + 22, player.posY + 15) || this.isYardTile(player.posX, player.posY + 15);
   }

   /**
    * A cop may enter a point that is not a yard or wall, that is unclaimed or claimed by this cop
    * (index+1), and that lies inside the map bounds (both ends inclusive).
    */
   private boolean canPlaceAt(int worldX, int worldY, int copIndex) {
      return !this.isYardTile(worldX, worldY) && !this.isWallTile(worldX, worldY) && (this.getTileFlag(worldX, worldY) == 0 || this.getTileFlag(worldX, worldY) == copIndex + 1) && worldX >= 0 && worldX <= getMapWidth() && worldY >= 0 && worldY <= getMapHeight();
   }

   /**
    * False only on tiles 4, 5 and 19..21; a cop takes an optional turn only where the side tile
    * passes this test.
    */
   private boolean isSafeTile(int worldX, int worldY) {
      return this.tileAt(worldX, worldY) != 4 && this.tileAt(worldX, worldY) != 5 && (this.tileAt(worldX, worldY) < 19 || this.tileAt(worldX, worldY) > 21);
   }

   /**
    * Tile ids are split into disjoint ranges: 1..3 yard, 4..21 road, and 0 or 22..36 wall.
    */
   private boolean isRoadTile(int worldX, int worldY) {
      short tileId;
      return (tileId = this.tileAt(worldX, worldY)) >= 4 && tileId <= 21;
   }

   private boolean isWallTile(int worldX, int worldY) {
      short tileId;
      return (tileId = this.tileAt(worldX, worldY)) >= 22 && tileId <= 36 || tileId == 0;
   }

   private boolean isYardTile(int worldX, int worldY) {
      short tileId;
      return (tileId = this.tileAt(worldX, worldY)) >= 1 && tileId <= 3;
   }

   /**
    * Returns the high byte, which is the index plus one of the cop holding the tile, or 0 for
    * none, or -1 outside the map; a value of 3*256+7 gives flag 3 (cop 2) on tile 7.
    */
   private int getTileFlag(int worldX, int worldY) {
      return worldX >= 0 && worldX < mapCols * 33 ? (worldY >= 0 && worldY < mapRows * 33 ? this.mapTiles[worldY / 33 * mapCols + worldX / 33] / 256 : -1) : -1;
   }

   /**
    * Replaces the high byte and keeps the tile id; points outside the map are ignored.
    */
   private void setTileFlag(int worldX, int worldY, int flags) {
      if (worldX >= 0 && worldX < mapCols * 33) {
         if (worldY >= 0 && worldY < mapRows * 33) {
            this.mapTiles[worldY / 33 * mapCols + worldX / 33] = (short)(this.mapTiles[worldY / 33 * mapCols + worldX / 33] % 256 + flags * 256);
         }
      }
   }

   /**
    * The player moves and is tested against the cops' previous positions before they move. The
    * draw list is rebuilt last, so rendering, and updateBirds on the next update, read these
    * positions.
    */
   private void updateWorld() {
      this.updatePlayer();
      this.updateCops();
      this.updateTarget();
      this.updateBirds();
      updateCamera();
      this.buildDrawList();
   }

   /**
    * For each cop, an unsettled car picks a new direction at random and claims the tile it sits
    * on. A settled car accelerates and advances along its lane, and at the next tile edge either
    * claims the tile ahead or stops to choose again. Cars outside the view then get marker
    * positions and colours. Tile claims in the map's high byte keep cars from entering each
    * other's tiles.
    */
   private void updateCops() {
      for(int i = 0; i < this.copCount; ++i) {
         // The car stops while it chooses, then speeds up again from 0.
         if (!this.copSettled[i]) {
            this.copSpeed[i] = 0;
            this.copPrevDir[i] = this.copDir[i];

            for(int move = 0; move < 4; ++move) {
               this.dirAvailable[move] = true;
            }

            // try random directions until one is free
            while(!this.copSettled[i]) {
               boolean noAvailable = true;
               boolean othersBlocked = true;

               for(int direction = 0; direction < 4; ++direction) {
                  if (this.dirAvailable[direction]) {
                     noAvailable = false;
                  }
               }

               // All four directions were tried and none was free: the car reverses and stays
               // unsettled, so the next update searches again with every direction open.
               if (noAvailable == true) {
                  // nowhere to go: turn around
                  if (this.copDir[i] == 1) {
                     this.copDir[i] = 3;
                  } else if (this.copDir[i] == 3) {
                     this.copDir[i] = 1;
                  } else if (this.copDir[i] == 2) {
                     this.copDir[i] = 4;
                  } else if (this.copDir[i] == 4) {
                     this.copDir[i] = 2;
                  }
                  break;
               }

               // chosenDir 0..3 stands for direction chosenDir+1.
               this.chosenDir = CMidlet.nextInt() % 4;
               // reversing is allowed only when no other direction is left
               if (this.chosenDir + 1 - this.copPrevDir[i] == 2 || this.copPrevDir[i] - (this.chosenDir + 1) == 2) {
                  for(int move = 0; move < 4; ++move) {
                     if (this.chosenDir != move && this.dirAvailable[move]) {
                        othersBlocked = false;
                     }
                  }

                  if (!othersBlocked) {
                     continue;
                  }
               }

               this.dirAvailable[this.chosenDir] = false;
               switch(this.chosenDir + 1) {
               case 1:
                  // Turning left from a vertical heading moves the car back by copLength-33 so its
                  // right end stays at the end of its tile; copX 99 becomes 68, ending at 131.
                  if (this.canPlaceAt(this.copX[i] - maxSpeed, this.copY[i], i)) {
                     if (this.copDir[i] % 2 == 0) {
                        this.copX[i] -= copLength - 33;
                        this.setTileFlag(this.copX[i], this.copY[i], i + 1);
                     }

                     this.copDir[i] = 1;
                     this.copSettled[i] = true;
                     this.copLane[i] = this.copX[i] / 33;
                  }
                  break;
               case 2:
                  // Probes above the car's top; when the car was heading right the probe uses its
                  // front end, and the car then snaps to the tile of that end, so front 131 gives
                  // copX 99.
                  if (this.copDir[i] != 3 && this.canPlaceAt(this.copX[i], this.copY[i] - 31 + 1 - maxSpeed, i) || this.copDir[i] == 3 && this.canPlaceAt(this.copX[i] + copLength - 1, this.copY[i] - 31 + 1 - maxSpeed, i)) {
                     if (this.copDir[i] == 1) {
                        this.setTileFlag(this.copX[i] + copLength, this.copY[i] - 1, 0);
                     }

                     if (this.copDir[i] == 3) {
                        this.setTileFlag(this.copX[i], this.copY[i] - 1, 0);
                        this.copX[i] = (this.copX[i] + copLength - 1) / 33 * 33;
                     }

                     this.copDir[i] = 2;
                     this.copSettled[i] = true;
                     this.copLane[i] = this.copY[i] / 33;
                  }
                  break;
               case 3:
                  // Probes from the front end when already horizontal, and from the middle when
                  // turning out of a vertical heading.
                  if (this.canPlaceAt(this.copX[i] + copLength - 1 + maxSpeed, this.copY[i], i) && this.copDir[i] % 2 == 1 || this.canPlaceAt(this.copX[i] + copLength / 2 - 1 + maxSpeed, this.copY[i], i) && this.copDir[i] % 2 == 0) {
                     this.setTileFlag(this.copX[i] + copLength - 1, this.copY[i], i + 1);
                     this.copDir[i] = 3;
                     this.copSettled[i] = true;
                     this.copLane[i] = (this.copX[i] + copLength - 1) / 33;
                  }
                  break;
               case 4:
                  if (this.copDir[i] != 3 && this.canPlaceAt(this.copX[i], this.copY[i] + maxSpeed, i) || this.copDir[i] == 3 && this.canPlaceAt(this.copX[i] + copLength - 1, this.copY[i] + maxSpeed, i)) {
                     if (this.copDir[i] == 1) {
                        this.setTileFlag(this.copX[i] + copLength, this.copY[i] - 1, 0);
                     }

                     if (this.copDir[i] == 3) {
                        this.setTileFlag(this.copX[i], this.copY[i] - 1, 0);
                        this.copX[i] = (this.copX[i] + copLength - 1) / 33 * 33;
                     }

                     this.copDir[i] = 4;
                     this.copSettled[i] = true;
                     this.copLane[i] = this.copY[i] / 33;
                  }
               }

               // Claims the current tile on every attempt, whether or not the chosen direction was
               // accepted.
               this.setTileFlag(this.copX[i], this.copY[i], i + 1);
            }

            this.copJustTurned[i] = true;
         } else {
            // With accel 1 and maxSpeed 5, speed goes 1, 2, 3, 4, 5 over the first updates after a
            // choice.
            if (this.copSpeed[i] + accel > maxSpeed) {
               this.copSpeed[i] = maxSpeed;
            } else {
               this.copSpeed[i] += accel;
            }

            int randomValue;
            switch(this.copDir[i]) {
            case 1:
               // Frees the tile the rear is leaving once the back edge crosses a tile boundary.
               if ((this.copX[i] + copLength - 1) / 33 != (this.copX[i] + copLength - 1 - this.copSpeed[i]) / 33) {
                  this.setTileFlag(this.copX[i] + copLength, this.copY[i], 0);
               }

               // Inside its lane the car just moves. At the lane edge it stops to choose when the
               // roll is 50 or more, the side tile allows a turn and it has not just turned, or
               // when the next tile is blocked; otherwise it claims the next tile and goes on.
               if (this.copLane[i] == (this.copX[i] - this.copSpeed[i]) / 33 && this.copX[i] - this.copSpeed[i] >= 0) {
                  this.copX[i] -= this.copSpeed[i];
               } else {
                  randomValue = CMidlet.nextInt();
                  randomValue %= 100;
                  this.chosenDir = randomValue;
                  if (randomValue >= 50 && this.isSafeTile(this.copX[i], this.copY[i] - 1) && !this.copJustTurned[i] || !this.canPlaceAt(this.copX[i] - this.copSpeed[i], this.copY[i], i)) {
                     // Snaps to the start of the current column before the new direction is
                     // chosen.
                     this.copX[i] = this.copX[i] / 33 * 33;
                     this.copSettled[i] = false;
                  } else {
                     this.setTileFlag(this.copX[i] - this.copSpeed[i], this.copY[i], i + 1);
                     this.copLane[i] = (this.copX[i] - this.copSpeed[i]) / 33;
                     this.copX[i] -= this.copSpeed[i];
                  }

                  if (this.copJustTurned[i]) {
                     this.copJustTurned[i] = false;
                  }
               }

               // Three frames, frameMillis each; the bases are 72 for left, 75 for up, 69 for
               // right and 78 for down.
               this.animFrame = (int)((System.currentTimeMillis() - this.animOrigin) % (GameObject.frameMillis * 3) / GameObject.frameMillis);
               this.copFrame[i] = this.animFrame + 72;
               break;
            case 2:
               if (this.copY[i] / 33 != (this.copY[i] - this.copSpeed[i]) / 33) {
                  this.setTileFlag(this.copX[i], this.copY[i], 0);
               }

               if (this.copLane[i] == (this.copY[i] - 31 + 1 - this.copSpeed[i]) / 33 && this.copY[i] - 31 - this.copSpeed[i] >= 0) {
                  this.copY[i] -= this.copSpeed[i];
               } else {
                  randomValue = CMidlet.nextInt();
                  randomValue %= 100;
                  this.chosenDir = randomValue;
                  if (randomValue >= 50 && this.isSafeTile(this.copX[i] + 1, this.copY[i] - 1) && !this.copJustTurned[i] || !this.canPlaceAt(this.copX[i] + 1, this.copY[i] - 31 - this.copSpeed[i], i)) {
                     // Puts the base on the bottom pixel of the lane row.
                     this.copY[i] = (this.copLane[i] + 1) * 33 - 1;
                     this.copSettled[i] = false;
                  } else {
                     this.setTileFlag(this.copX[i], this.copY[i] - 31 - this.copSpeed[i], i + 1);
                     this.copLane[i] = (this.copY[i] - 31 - this.copSpeed[i]) / 33;
                     this.copY[i] -= this.copSpeed[i];
                  }

                  if (this.copJustTurned[i]) {
                     this.copJustTurned[i] = false;
                  }
               }

               this.animFrame = (int)((System.currentTimeMillis() - this.animOrigin) % (GameObject.frameMillis * 3) / GameObject.frameMillis);
               this.copFrame[i] = this.animFrame + 75;
               break;
            case 3:
               if (this.copX[i] / 33 != (this.copX[i] + this.copSpeed[i]) / 33) {
                  this.setTileFlag(this.copX[i], this.copY[i], 0);
               }

               if (this.copLane[i] != (this.copX[i] + copLength - 1 + this.copSpeed[i]) / 33) {
                  randomValue = CMidlet.nextInt();
                  randomValue %= 100;
                  this.chosenDir = randomValue;
                  if (randomValue >= 50 && this.isSafeTile(this.copX[i] + copLength, this.copY[i] - 1) && !this.copJustTurned[i] || !this.canPlaceAt(this.copX[i] + copLength + this.copSpeed[i], this.copY[i] - 1, i)) {
                     // Puts the front end exactly at the tile boundary; copX 40 at speed 5 gives
                     // (40+64+5)/33*33-64 = 35.
                     this.copX[i] = (this.copX[i] + copLength + this.copSpeed[i]) / 33 * 33 - copLength;
                     this.copSettled[i] = false;
                  } else {
                     this.setTileFlag(this.copX[i] + copLength + this.copSpeed[i], this.copY[i], i + 1);
                     this.copLane[i] = (this.copX[i] + copLength + this.copSpeed[i]) / 33;
                     this.copX[i] += this.copSpeed[i];
                  }

                  if (this.copJustTurned[i]) {
                     this.copJustTurned[i] = false;
                  }
               } else {
                  this.copX[i] += this.copSpeed[i];
               }

               this.animFrame = (int)((System.currentTimeMillis() - this.animOrigin) % (GameObject.frameMillis * 3) / GameObject.frameMillis);
               this.copFrame[i] = this.animFrame + 69;
               break;
            case 4:
               if ((this.copY[i] - 31 + 1) / 33 != (this.copY[i] - 31 + 1 + this.copSpeed[i]) / 33) {
                  this.setTileFlag(this.copX[i], this.copY[i] - 31 + 1, 0);
               }

               if (this.copLane[i] != (this.copY[i] + this.copSpeed[i]) / 33) {
                  randomValue = CMidlet.nextInt();
                  randomValue %= 100;
                  this.chosenDir = randomValue;
                  if (randomValue >= 50 && this.isSafeTile(this.copX[i] + 1, this.copY[i] - 1) && !this.copJustTurned[i] || !this.canPlaceAt(this.copX[i], this.copY[i] + this.copSpeed[i], i)) {
                     // Puts the base on the last pixel row above the tile boundary it would have
                     // crossed.
                     this.copY[i] = (this.copY[i] + this.copSpeed[i]) / 33 * 33 - 1;
                     this.copSettled[i] = false;
                  } else {
                     this.setTileFlag(this.copX[i], this.copY[i] + this.copSpeed[i], i + 1);
                     this.copLane[i] = (this.copY[i] + this.copSpeed[i]) / 33;
                     this.copY[i] += this.copSpeed[i];
                  }

                  if (this.copJustTurned[i]) {
                     this.copJustTurned[i] = false;
                  }
               } else {
                  this.copY[i] += this.copSpeed[i];
               }

               this.animFrame = (int)((System.currentTimeMillis() - this.animOrigin) % (GameObject.frameMillis * 3) / GameObject.frameMillis);
               this.copFrame[i] = this.animFrame + 78;
            }
         }

         // off-screen cops get a blinking marker at the screen edge
         if (this.copX[i] > cameraX + 176 || this.copX[i] + copLength - 1 < cameraX || this.copY[i] > cameraY + 208 || this.copY[i] + 31 - 1 < cameraY) {
            if (this.copY[i] < cameraY) {
               this.offscreenDy[i] = cameraY - this.copY[i] - 31;
            } else if (this.copY[i] > cameraY + 208) {
               this.offscreenDy[i] = this.copY[i] - cameraY - 208;
            } else {
               this.offscreenDy[i] = 0;
            }

            if (this.copX[i] < cameraX) {
               this.offscreenDx[i] = cameraX - this.copX[i] - copLength;
            } else if (this.copX[i] > cameraX + 176) {
               this.offscreenDx[i] = this.copX[i] - cameraX - 176;
            } else {
               this.offscreenDx[i] = 0;
            }

            int offscreenDist;
            if (this.offscreenDx[i] > this.offscreenDy[i]) {
               if (this.copX[i] < cameraX) {
                  this.warnX[i] = 5;
               } else if (this.copX[i] > cameraX + 176) {
                  this.warnX[i] = 161;
               }

               // With distance 50 and copY = cameraY+100, warnY = 150*208/308 = 101.
               this.warnY[i] = (this.copY[i] - (cameraY - this.offscreenDx[i])) * 208 / (208 + 2 * this.offscreenDx[i]);
               offscreenDist = this.offscreenDx[i];
            } else {
               if (this.copY[i] < cameraY) {
                  this.warnY[i] = 5;
               } else if (this.copY[i] > cameraY + 208) {
                  this.warnY[i] = 193;
               }

               this.warnX[i] = (this.copX[i] - (cameraX - this.offscreenDy[i])) * 176 / (176 + 2 * this.offscreenDy[i]);
               offscreenDist = this.offscreenDy[i];
            }

            // Within two tiles the marker blinks every 100 ms at size 10; within six tiles every
            // 250 ms at size 5; farther away every 500 ms at size 5.
            int blinkPeriod = offscreenDist < 66 ? 100 : (offscreenDist < 198 ? 250 : 500);
            int blinkPhase = (int)((System.currentTimeMillis() - this.animOrigin) % (blinkPeriod * 2) / blinkPeriod);
            if (blinkPeriod <= 100) {
               this.warnPhase[i] = blinkPhase + 0;
               this.offscreenDx[i] = 10;
            } else if (blinkPeriod <= 250) {
               this.warnPhase[i] = blinkPhase + 2;
               this.offscreenDx[i] = 5;
            } else {
               this.warnPhase[i] = blinkPhase + 4;
               this.offscreenDx[i] = 5;
            }

            switch(this.warnPhase[i]) {
            case 0:
               // RGB values for setColor, two per distance band, alternating with the blink phase.
               this.warnColor[i] = 16711680;
               break;
            case 1:
               this.warnColor[i] = 255;
               break;
            case 2:
               this.warnColor[i] = 255;
               break;
            case 3:
               this.warnColor[i] = '\uff00';
               break;
            case 4:
               this.warnColor[i] = '\uff00';
               break;
            case 5:
               this.warnColor[i] = 16776960;
            }

            if (this.warnX[i] < 5) {
               this.warnX[i] = 5;
            } else if (this.warnX[i] > 161) {
               this.warnX[i] = 161;
            }

            if (this.warnY[i] < 5) {
               this.warnY[i] = 5;
            } else if (this.warnY[i] > 193) {
               this.warnY[i] = 193;
            }

            // A small marker at the bottom or right edge is pushed 10 px from the screen edge
            // instead of 15.
            if (this.warnY[i] == 193 && this.offscreenDx[i] == 5) {
               this.warnY[i] = 208 - 10;
            }

            if (this.warnX[i] == 161 && this.offscreenDx[i] == 5) {
               this.warnX[i] = 176 - 10;
            }
         }
      }

      // Enemies move only while at least one exists, and always after the cops.
      if (this.enemyCount > 0) {
         this.updateEnemies();
      }

   }

   /**
    * Each enemy bounces off the map edges, moves diagonally and updates its frame and edge marker.
    * On a bounce the sign of the other axis picks the new facing. The marker uses the same
    * distance bands and colours as the cop markers, measured on the 85x66 box.
    */
   private void updateEnemies() {
      for(int i = 0; i < this.enemyCount; ++i) {
         if (this.enemyX[i] + 85 + this.enemyDx[i] > getMapWidth()) {
            this.enemyDx[i] = -this.enemyDx[i];
            if (this.enemyDy[i] < 0) {
               this.enemyDir[i] = 2;
            } else {
               this.enemyDir[i] = 1;
            }
         }

         if (this.enemyX[i] + this.enemyDx[i] < 0) {
            this.enemyDx[i] = -this.enemyDx[i];
            if (this.enemyDy[i] < 0) {
               this.enemyDir[i] = 3;
            } else {
               this.enemyDir[i] = 4;
            }
         }

         if (this.enemyY[i] + 66 + this.enemyDy[i] > getMapHeight()) {
            this.enemyDy[i] = -this.enemyDy[i];
            if (this.enemyDx[i] < 0) {
               this.enemyDir[i] = 2;
            } else {
               this.enemyDir[i] = 3;
            }
         }

         if (this.enemyY[i] + this.enemyDy[i] < 0) {
            this.enemyDy[i] = -this.enemyDy[i];
            if (this.enemyDx[i] < 0) {
               this.enemyDir[i] = 1;
            } else {
               this.enemyDir[i] = 4;
            }
         }

         this.enemyX[i] += this.enemyDx[i];
         this.enemyY[i] += this.enemyDy[i];
         // Four slots give frames 0, 1, 2, 1, a back-and-forth cycle starting at image 54.
         this.animFrame = (int)((System.currentTimeMillis() - this.animOrigin) % (GameObject.frameMillis * 4) / GameObject.frameMillis);
         if (this.animFrame == 3) {
            this.animFrame = 1;
         }

         this.enemyFrame[i] = this.animFrame + 54;
         if (this.enemyY[i] < cameraY) {
            this.enemyWarnDy[i] = cameraY - this.enemyY[i] - 66;
         } else if (this.enemyY[i] > cameraY + 208) {
            this.enemyWarnDy[i] = this.enemyY[i] - cameraY - 208;
         } else {
            this.enemyWarnDy[i] = 0;
         }

         if (this.enemyX[i] < cameraX) {
            this.enemyWarnDx[i] = cameraX - this.enemyX[i] - 85;
         } else if (this.enemyX[i] > cameraX + 176) {
            this.enemyWarnDx[i] = this.enemyX[i] - cameraX - 176;
         } else {
            this.enemyWarnDx[i] = 0;
         }

         int offscreenDist;
         if (this.enemyWarnDx[i] > this.enemyWarnDy[i]) {
            if (this.enemyX[i] < cameraX) {
               this.enemyWarnX[i] = 5;
            } else if (this.enemyX[i] > cameraX + 176) {
               this.enemyWarnX[i] = 161;
            }

            this.enemyWarnY[i] = (this.enemyY[i] - (cameraY - this.enemyWarnDx[i])) * 208 / (208 + 2 * this.enemyWarnDx[i]);
            offscreenDist = this.enemyWarnDx[i];
         } else {
            if (this.enemyY[i] < cameraY) {
               this.enemyWarnY[i] = 5;
            } else if (this.enemyY[i] > cameraY + 208) {
               this.enemyWarnY[i] = 193;
            }

            this.enemyWarnX[i] = (this.enemyX[i] - (cameraX - this.enemyWarnDy[i])) * 176 / (176 + 2 * this.enemyWarnDy[i]);
            offscreenDist = this.enemyWarnDy[i];
         }

         int pulse = offscreenDist < 66 ? 100 : (offscreenDist < 198 ? 250 : 500);
         int blinkPhase = (int)((System.currentTimeMillis() - this.animOrigin) % (pulse * 2) / pulse);
         int colorIndex;
         if (pulse <= 100) {
            colorIndex = blinkPhase + 0;
            this.enemyWarnDx[i] = 10;
         } else if (pulse <= 250) {
            colorIndex = blinkPhase + 2;
            this.enemyWarnDx[i] = 5;
         } else {
            colorIndex = blinkPhase + 4;
            this.enemyWarnDx[i] = 5;
         }

         switch(colorIndex) {
         case 0:
            this.enemyWarnColor[i] = 16711680;
            break;
         case 1:
            this.enemyWarnColor[i] = 255;
            break;
         case 2:
            this.enemyWarnColor[i] = 255;
            break;
         case 3:
            this.enemyWarnColor[i] = '\uff00';
            break;
         case 4:
            this.enemyWarnColor[i] = '\uff00';
            break;
         case 5:
            this.enemyWarnColor[i] = 16776960;
         }

         if (this.enemyWarnX[i] < 5) {
            this.enemyWarnX[i] = 5;
         } else if (this.enemyWarnX[i] > 161) {
            this.enemyWarnX[i] = 161;
         }

         if (this.enemyWarnY[i] < 5) {
            this.enemyWarnY[i] = 5;
         } else if (this.enemyWarnY[i] > 193) {
            this.enemyWarnY[i] = 193;
         }

         if (this.enemyWarnY[i] == 193 && this.enemyWarnDx[i] == 5) {
            this.enemyWarnY[i] = 208 - 10;
         }

         if (this.enemyWarnX[i] == 161 && this.enemyWarnDx[i] == 5) {
            this.enemyWarnX[i] = 176 - 10;
         }
      }

   }

   private void updateTarget() {
      if (this.scorePopup) {
         // animFrame runs 0..19 over each 200 ms, so animTicks rises on three quarters of updates
         // and the text climbs.
         this.animFrame = (int)((System.currentTimeMillis() - this.popupStartTime) % 200L / 10L);
         if (this.animFrame >= 5) {
            ++this.animTicks;
         }

         // After 3 s the reward is added, the score text rebuilt, the job counted and the next
         // target placed.
         if (System.currentTimeMillis() - this.popupStartTime > 3000L) {
            this.scorePopup = false;
            this.animTicks = 0;
            player.score += this.scoreGain;
            scoreText = new StringBuffer().append(player.score).append(scoreSuffix).toString();
            ++this.spawnCount;
            this.spawnTarget();
         }
      }

      // The row is chosen from targetY, then the column is added from targetX; a target above and
      // to the right gives 0+2 = 2.
      if (this.targetReady) {
         if (this.targetY < cameraY) {
            this.drawState = 0;
         } else if (this.targetY < cameraY + 208) {
            this.drawState = 3;
         } else {
            this.drawState = 6;
         }

         if (this.targetX < cameraX) {
            this.drawState += 0;
         } else if (this.targetX < cameraX + 176) {
            ++this.drawState;
         } else {
            this.drawState += 2;
         }

      }
   }

   /**
    * Moves the player one step for each held direction unless a job is in progress. Near walls the
    * car snaps to the tile edge and slides sideways toward a free probe point. The target car's
    * box stops the player at its edge. The action key drives the job animation, and the position
    * is finally kept inside the map before the collision test.
    */
   private void updatePlayer() {
      boolean previousLeft = leftHeld;
      boolean previousKeyD = keyDHeld;
      boolean previousRight = rightHeld;
      boolean previousSoftKey = softKeyHeld;
      boolean previousDown = downHeld;
      boolean previousUp = upHeld;
      boolean previousAction = actionHeld;
      int startX = player.posX;
      int startY = player.posY;
      if (leftHeld && !player.active) {
         // Probes at the front edge, at the base and 15 px above it; the player box is 22 wide and
         // spans posY-15..posY.
         if (!this.isWallTile(player.posX - GameObject.step, player.posY) && !this.isWallTile(player.posX - GameObject.step, player.posY - 15)) {
            // Stops flush against the right side of the target car instead of entering it.
            if (player.posX - GameObject.step < this.homeX + 63 && player.posX + 22 > this.homeX + 63 && player.posY - 15 < this.homeY && player.posY > this.homeY - 10) {
               player.posX = this.homeX + 63;
            } else {
               player.posX -= GameObject.step;
            }
         } else {
            // Aligns the front edge with the wall's tile boundary; posX 70 with step 5 gives
            // (65/33+1)*33 = 66.
            player.posX = ((player.posX - GameObject.step) / 33 + 1) * 33;
            // When only one probe hits the wall, the car shifts toward the free one so it slides
            // around corners.
            if (!this.isWallTile(player.posX - GameObject.step, player.posY)) {
               player.posY += GameObject.step;
            } else if (!this.isWallTile(player.posX - GameObject.step, player.posY - 15)) {
               player.posY -= GameObject.step;
            }
         }

         player.direction = 1;
         this.animFrame = (int)((System.currentTimeMillis() - this.animOrigin) % (GameObject.frameMillis * 4) / GameObject.frameMillis);
         // Four-frame cycles; the bases are 93 for left, 89 for right, 101 for down and 97 for up.
         player.frame = this.animFrame + 93;
      }

      if (rightHeld && !player.active) {
         if (!this.isWallTile(player.posX + 22 + GameObject.step, player.posY) && !this.isWallTile(player.posX + 22 + GameObject.step, player.posY - 15)) {
            if (player.posX + 22 + GameObject.step >= this.homeX && player.posX < this.homeX && player.posY - 15 < this.homeY && player.posY > this.homeY - 10) {
               player.posX = this.homeX - 22;
            } else {
               player.posX += GameObject.step;
            }
         } else {
            // Puts the front edge one pixel before the tile boundary; posX 70 gives 97/33*33-23 =
            // 43.
            player.posX = (player.posX + 22 + GameObject.step) / 33 * 33 - 22 - 1;
            if (!this.isWallTile(player.posX + 22 + GameObject.step, player.posY)) {
               player.posY += GameObject.step;
            } else if (!this.isWallTile(player.posX + 22 + GameObject.step, player.posY - 15)) {
               player.posY -= GameObject.step;
            }
         }

         player.direction = 3;
         this.animFrame = (int)((System.currentTimeMillis() - this.animOrigin) % (GameObject.frameMillis * 4) / GameObject.frameMillis);
         player.frame = this.animFrame + 89;
      }

      if (downHeld && !player.active) {
         if (!this.isWallTile(player.posX, player.posY + GameObject.step) && !this.isWallTile(player.posX + 22, player.posY + GameObject.step)) {
            if (player.posY + GameObject.step >= this.homeY - 10 && player.posY - 15 < this.homeY - 10 && player.posX < this.homeX + 63 && player.posX + 22 > this.homeX) {
               player.posY = this.homeY - 10;
            } else {
               player.posY += GameObject.step;
            }
         } else {
            player.posY = (player.posY + GameObject.step) / 33 * 33 - 1;
            if (!this.isWallTile(player.posX, player.posY + GameObject.step)) {
               player.posX -= GameObject.step;
            } else if (!this.isWallTile(player.posX + 22, player.posY + GameObject.step)) {
               player.posX += GameObject.step;
            }
         }

         player.direction = 2;
         this.animFrame = (int)((System.currentTimeMillis() - this.animOrigin) % (GameObject.frameMillis * 4) / GameObject.frameMillis);
         player.frame = this.animFrame + 101;
      }

      if (upHeld && !player.active) {
         if (!this.isWallTile(player.posX, player.posY - 15 - GameObject.step) && !this.isWallTile(player.posX + 22, player.posY - 15 - GameObject.step)) {
            if (player.posY - 15 - GameObject.step <= this.homeY && player.posY > this.homeY && player.posX < this.homeX + 63 && player.posX + 22 > this.homeX) {
               player.posY = this.homeY + 15;
            } else {
               player.posY -= GameObject.step;
            }
         } else {
            player.posY = ((player.posY - 15 - GameObject.step) / 33 + 1) * 33 + 15;
            if (!this.isWallTile(player.posX, player.posY - 15 - GameObject.step)) {
               player.posX -= GameObject.step;
            } else if (!this.isWallTile(player.posX + 22, player.posY - 15 - GameObject.step)) {
               player.posX += GameObject.step;
            }
         }

         player.direction = 4;
         this.animFrame = (int)((System.currentTimeMillis() - this.animOrigin) % (GameObject.frameMillis * 4) / GameObject.frameMillis);
         player.frame = this.animFrame + 97;
      }

      if (actionHeld) {
         // A job advances only while a target is ready, no popup is showing and the player
         // overlaps the target zone.
         if (this.targetReady && !this.scorePopup) {
            if (player.posX <= this.homeX + 63 && player.posX + 22 >= this.homeX && player.posY - 15 <= this.homeY && player.posY >= this.homeY - 10) {
               player.active = true;
               player.direction = this.targetDir;
               // Puts the player beside the car on the side its facing selects: 15 px in for jobs
               // 1, 3 and 4, and 10 px in for job 2.
               switch(GameObject.jobType) {
               case 1:
               case 3:
               case 4:
                  if (this.targetDir == 1) {
                     player.posX = this.targetX + 15;
                  } else {
                     player.posX = this.targetX + 63 - 22 - 15;
                  }
                  break;
               case 2:
                  if (this.targetDir == 1) {
                     player.posX = this.targetX + 10;
                  } else {
                     player.posX = this.targetX + 63 - 22 - 10;
                  }
                  break;
               default:
                  break;
               }

               player.posY = this.targetY + 5;
               int frameValue;
               // Three frames while the player is visible, otherwise two; jobs 2..4 hide the
               // player at frame 2, and abs(frameValue-3) then shifts the two-frame cycle one
               // image on.
               if (player.visible) {
                  frameValue = 3;
               } else {
                  frameValue = 2;
               }

               if (GameObject.jobType != 4) {
                  if (this.animTicks != 25) {
                     switch(GameObject.jobType) {
                     case 1:
                        // Frames are timed from the action key press; with 3 frames each lasts 200
                        // ms. Each update spent on frame 2 adds 2 ticks, so 13 such updates reach
                        // the capped 25.
                        this.animFrame = (int)((System.currentTimeMillis() - player.timestamp) % 600L / (600 / frameValue));
                        player.frame = this.animFrame + player.values[GameObject.jobType - 1];
                        if (this.animFrame == 2) {
                           this.animTicks += 2;
                        }

                        if (this.animTicks > 25) {
                           this.animTicks = 25;
                        }
                        break;
                     case 2:
                        this.animFrame = (int)((System.currentTimeMillis() - player.timestamp) % 600L / (600 / frameValue));
                        player.frame = this.animFrame + CMidlet.abs(frameValue - 3) + player.values[GameObject.jobType - 1];
                        if (this.animFrame == frameValue - 1) {
                           this.animTicks += 2;
                        }

                        if (this.animTicks > 25) {
                           this.animTicks = 25;
                        }

                        if (this.animFrame == 2) {
                           player.visible = false;
                        }
                        break;
                     case 3:
                        this.animFrame = (int)((System.currentTimeMillis() - player.timestamp) % 600L / (600 / frameValue));
                        player.frame = this.animFrame + CMidlet.abs(frameValue - 3) + player.values[GameObject.jobType - 1];
                        if (this.animFrame == frameValue - 1) {
                           this.animTicks += 2;
                        }

                        if (this.animTicks > 25) {
                           this.animTicks = 25;
                        }

                        if (this.animFrame == 2) {
                           player.visible = false;
                        }
                        break;
                     default:
                        break;
                     }
                  } else {
                     // The job is done: the player returns to its idle frame and the popup begins.
                     player.active = false;
                     player.frame = 83;
                     this.scorePopup = true;
                     this.popupStartTime = System.currentTimeMillis();
                     this.animTicks = 0;
                  }
               } else if (this.animTicks != 25) {
                  // Job 4 times each frame at 200 ms over frameValue frames and counts progress on
                  // the last frame.
                  this.animFrame = (int)((System.currentTimeMillis() - player.timestamp) % (200 * frameValue) / 200L);
                  player.frame = this.animFrame + CMidlet.abs(frameValue - 3) + player.values[GameObject.jobType - 1];
                  if (this.animFrame == frameValue - 1) {
                     this.animTicks += 2;
                  }

                  if (this.animTicks > 25) {
                     this.animTicks = 25;
                  }

                  if (this.animFrame == 2) {
                     player.visible = false;
                  }
               } else {
                  // drive the stolen car off the map
                  player.direction = 0;
                  switch(this.targetDir) {
                  case 1:
                     this.targetX -= 14;
                     this.homeX -= 14;
                     player.posX -= 14;
                     break;
                  case 3:
                     this.targetX += 14;
                     this.homeX += 14;
                     player.posX += 14;
                     break;
                  default:
                     break;
                  }

                  if (this.homeX + 63 < 0 || this.homeX > getMapWidth()) {
                     player.active = false;
                     player.frame = 83;
                     player.direction = 3;
                     this.scorePopup = true;
                     this.popupStartTime = System.currentTimeMillis();
                     this.animTicks = 0;
                  }
               }
            } else {
               // Leaving the zone with the key held loses all progress.
               this.animTicks = 0;
               player.active = false;
            }
         } else {
            player.active = false;
         }
      }

      // Keeps the 22x15 box inside the map: x in 0..width-22 and the base y in 15..height-1.
      if (player.posX + 22 >= getMapWidth() + 0) {
         player.posX = getMapWidth() + 0 - 22;
      }

      if (player.posY >= getMapHeight() + 0) {
         player.posY = getMapHeight() + 0 - 1;
      }

      if (player.posX < 0) {
         player.posX = 0;
      }

      if (player.posY - 15 < 0) {
         player.posY = 15;
      }

      // Standing still shows a three-frame idle cycle at 2*frameMillis each, from 86 when facing
      // left and 83 otherwise.
      if (player.posX == startX && player.posY == startY && !player.active) {
         this.animFrame = (int)((System.currentTimeMillis() - this.animOrigin) % (GameObject.frameMillis * 6) / (GameObject.frameMillis * 2));
         if (player.direction == 1) {
            player.frame = this.animFrame + 86;
         } else {
            player.frame = this.animFrame + 83;
         }
      }

      // Held-key flags are cleared while checkCollisions runs and restored afterwards, so they
      // leave this method as they entered.
      leftHeld = false;
      keyDHeld = false;
      rightHeld = false;
      softKeyHeld = false;
      downHeld = false;
      upHeld = false;
      actionHeld = false;
      this.checkCollisions();
      leftHeld = previousLeft;
      keyDHeld = previousKeyD;
      rightHeld = previousRight;
      softKeyHeld = previousSoftKey;
      downHeld = previousDown;
      upHeld = previousUp;
      actionHeld = previousAction;
   }

   // collects all sprites and sorts them by their base line for drawing
   private void buildDrawList() {
      // The order of insertion does not matter because the list is sorted at the end; the total
      // never exceeds the 13 slots.
      this.drawCount = 0;
      this.drawKind[this.drawCount] = 10;
      this.drawY[this.drawCount++] = player.posY;
      this.drawKind[this.drawCount] = 9;
      this.drawY[this.drawCount++] = this.targetY;

      int i;
      for(i = 0; i < 3; ++i) {
         this.drawKind[this.drawCount] = 11 + i;
         this.drawY[this.drawCount++] = birdY[i][0];
      }

      for(i = 0; i < this.copCount; ++i) {
         this.drawKind[this.drawCount] = i + 1;
         if (this.copDir[i] % 2 == 1) {
            // Horizontal cars sort by base minus 10, the same y that drawCop draws them at.
            this.drawY[this.drawCount++] = this.copY[i] - 10;
         } else {
            this.drawY[this.drawCount++] = this.copY[i];
         }
      }

      // Exchange sort into ascending base y, which drawTiles and updateBirds rely on; equal bases
      // keep no fixed order.
      for(i = 0; i < this.drawCount; ++i) {
         for(int j = i; j < this.drawCount; ++j) {
            if (this.drawY[i] > this.drawY[j]) {
               int swapY = this.drawY[i];
               this.drawY[i] = this.drawY[j];
               this.drawY[j] = swapY;
               int swapKind = this.drawKind[i];
               this.drawKind[i] = this.drawKind[j];
               this.drawKind[j] = swapKind;
            }
         }
      }

   }

   /**
    * Tests the player's box against every cop and enemy unless the player is in a yard. A hit
    * switches to the caught animation, records the score as a high score, forces a level rebuild
    * on the next load and starts the picture slide.
    */
   private void checkCollisions() {
      int i;
      for(i = 0; i < this.copCount; ++i) {
         int copWidth;
         // Horizontal cars are 64 wide and vertical ones 31; both are tested over the 31 px above
         // their base.
         if (this.copDir[i] % 2 == 1) {
            copWidth = 64;
         } else {
            copWidth = 31;
         }

         if (player.posX < this.copX[i] + copWidth && player.posX + 22 > this.copX[i] && player.posY - 15 < this.copY[i] && player.posY > this.copY[i] - 31 && !this.isPlayerInYard()) {
            player.frame = 114;
            deathTime = System.currentTimeMillis();
            state = 10;
            MainCanvas.addHighScore(player.score);
            this.worldBuilt = false;
            slideOffset = -88;
         }
      }

      for(i = 0; i < this.enemyCount; ++i) {
         // Only the inner part of the 85x66 enemy box counts: x from 21 to 63 and y from 16 to 48.
         if (player.posX < this.enemyX[i] + 63 && player.posX + 22 > this.enemyX[i] + 21 && player.posY > this.enemyY[i] + 16 && player.posY - 15 < this.enemyY[i] + 48 && !this.isPlayerInYard()) {
            player.frame = 114;
            deathTime = System.currentTimeMillis();
            state = 10;
            MainCanvas.addHighScore(player.score);
            this.worldBuilt = false;
            slideOffset = -88;
         }
      }

   }

   /**
    * Input and world updates are skipped while the clock reads earlier than the level start, but
    * the screen still repaints.
    */
   private void tick() {
      if (!isTimeReversed()) {
         this.handleInput();
         this.updateWorld();
      }

      repaintAndWait();
   }

   /**
    * Leaves the inner game loop by clearing inGame; the previous state is kept so play can resume.
    */
   public final void openMenu() {
      this.prevState = state;
      state = 100;
      CMidlet.Menu.showPauseMenu();
      MainCanvas.addHighScore(player.score);
      MainCanvas.running = true;
      inGame = false;
      CMidlet.ReplayMusic();
   }

   public final void run() {
      CMidlet.Menu.runGame();
      this.gameLoop();
   }

   /**
    * Never returns. Each pass serves sound and image reload requests and builds the level when
    * loadRequested is set. It then runs the game loop while inGame is set, and otherwise repaints
    * the menu when MainCanvas.running is set; both loops are throttled to 20 updates per second.
    */
   private void gameLoop() {
      this.fpsCounter = 0;
      this.fpsWindowStart = System.currentTimeMillis();
      this.animOrigin = System.currentTimeMillis();

      while(true) {
         Thread.yield();
         if (MainCanvas.soundDirty) {
            CMidlet.ReplayMusic();
            MainCanvas.soundDirty = false;
         }

         if (CMidlet.bLoadImage) {
            loadImages();
            CMidlet.bLoadImage = false;
         }

         if (loadRequested) {
            Thread.yield();
            // The level is built only when no image reload is pending; when one is, the pass
            // restarts, loadImages runs first, and the next pass builds the level.
            if (!this.worldBuilt && !CMidlet.bLoadImage) {
               this.startLevel();
               this.worldBuilt = true;
            }

            if (CMidlet.bLoadImage) {
               continue;
            }

            // Mode 2 starts with four extra spawns, all cops since its cap is 8.
            if (gameMode == 2) {
               for(int i = 0; i < 4; ++i) {
                  this.spawnObject();
               }
            }

            this.spawnTarget();
            inGame = true;
            loadRequested = false;
         }

         lastTick = System.currentTimeMillis();
         while (inGame) {
            frameTime = System.currentTimeMillis();
            if (frameTime - this.fpsWindowStart > 1000L) {
               this.fpsCounter = 0;
               this.fpsWindowStart = frameTime;
            }

            Thread.yield();
            // run at most 20 updates per second
            if (this.fpsCounter * 50 < frameTime - this.fpsWindowStart) {
               ++this.fpsCounter;
               ++frameCount;
               if (state == 1) {
                  try {
                     // An exception in one update is printed and play goes on with the next.
                     this.tick();
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               } else if (state == 10) {
                  // Three caught frames of 300 ms each, then the caught screen.
                  if (frameTime - deathTime < 300L) {
                     player.frame = 114;
                  } else if (frameTime - deathTime < 600L) {
                     player.frame = 115;
                  } else if (frameTime - deathTime < 900L) {
                     player.frame = 116;
                  } else {
                     state = 11;
                  }

                  repaintAndWait();
               } else if (state == 11) {
                  // Empties every image slot and asks for garbage collection before creating the
                  // caught picture.
                  if (MainCanvas.caughtImage == null) {
                     for(int imageIndex = 0; imageIndex < images.length; ++imageIndex) {
                        if (images[imageIndex] != null) {
                           images[imageIndex] = null;
                        }
                     }

                     System.gc();

                     try {
                        MainCanvas.caughtImage = Image.createImage(CMidlet.StrImageFolder + CMidlet.fImgLose);
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }

                  // Starting 600 ms after capture, slideOffset goes -88, -68, ... 72, 92, and the
                  // next update sets it to 88.
                  if (frameTime - deathTime > 600L && slideOffset < 88) {
                     slideOffset += 20;
                  } else if (slideOffset > 88) {
                     slideOffset = 88;
                  }

                  if (frameTime - deathTime > 5000L && !canContinue) {
                     canContinue = true;
                  }

                  if (canContinue) {
                     this.handleInput();
                  }

                  // A restart drops the picture, resets counts and score, leaves the inner loop
                  // and shows the main menu; worldBuilt is already false from the capture.
                  if (restartRequested) {
                     if (MainCanvas.caughtImage != null) {
                        MainCanvas.caughtImage = null;
                     }

                     System.gc();
                     canContinue = false;
                     restartRequested = false;
                     inGame = false;
                     this.copCount = 0;
                     this.spawnCount = 0;
                     this.enemyCount = 0;
                     player.score = 0;
                     scoreText = new StringBuffer().append(player.score).append(scoreSuffix).toString();
                     MainCanvas.running = true;
                     CMidlet.ReplayMusic();
                     MainCanvas.paused = false;
                     CMidlet.Menu.showMainMenu();
                  }

                  repaintAndWait();
               }
            }

            if (!isTimeReversed()) {
               playTime += System.currentTimeMillis() - lastTick;
            }

            lastTick = System.currentTimeMillis();
            // The pause menu opens whenever the game is running without the menu being shown.
            if (!CMidlet.Menu.isShown()) {
               this.openMenu();
            }
         }

         if (MainCanvas.running) {
            frameTime = System.currentTimeMillis();
            if (frameTime - this.fpsWindowStart > 1000L) {
               this.fpsCounter = 0;
               this.fpsWindowStart = frameTime;
               // Garbage collection is requested once per one-second window while in the menu.
               System.gc();
            }

            Thread.yield();
            if (this.fpsCounter * 50 < frameTime - this.fpsWindowStart) {
               ++this.fpsCounter;
               frameTime = System.currentTimeMillis();
               repaintAndWait();
            }
         }
      }
   }

   /**
    * Reads the map for the given level and sets the score goal: 4000 with suffix "$/4000$" for
    * levels below 2, and no goal with a "~" suffix otherwise. It then re-places all three flocks
    * and builds an initial draw list.
    */
   private void loadLevel(int level) {
      try {
         this.readLevelData(level);
      } catch (IOException e) {
      }

      if (level < 2) {
         scoreGoal = 4000;
         scoreSuffix = new StringBuffer().append("$/").append(scoreGoal).append("$").toString();
      } else {
         scoreGoal = 0;
         scoreSuffix = "$/~$";
      }

      for(int i = 0; i < 3; ++i) {
         birdActive[i] = false;
         this.spawnBird(i);
      }

      this.popupStartTime = startTime;
      this.buildDrawList();
   }

   private void readLevelData(int level) throws IOException {
      // The resource is picked by level parity. Its layout is one byte each for columns and rows,
      // then one byte per tile in row order, then a byte count of spawn points followed by x,y
      // byte pairs in tile units.
      DataInputStream in = new DataInputStream(CMidlet.Instance.getClass().getResourceAsStream(this.dataResourceNames[level % 2]));

      try {
         byte tilesX = in.readByte();
         byte tilesY = in.readByte();
         this.mapTiles = new short[tilesX * tilesY];
         mapCols = tilesX;
         mapRows = tilesY;

         for(int i = 0; i < tilesX * tilesY; ++i) {
            // Each tile starts with a zero high byte, so no cop holds it.
            this.mapTiles[i] = (short)in.readByte();
         }

         this.spawnPointCount = in.readByte();
         this.spawnXs = new byte[this.spawnPointCount];
         this.spawnYs = new byte[this.spawnPointCount];

         for(int i = 0; i < this.spawnPointCount; ++i) {
            this.spawnXs[i] = in.readByte();
            this.spawnYs[i] = in.readByte();
         }
      } catch (EOFException e) {
      } finally {
         in.close();
      }

      // Pixel sizes use 33 px tiles; the player restarts at (66,51) facing left with the camera at
      // the origin.
      mapPixelWidth = 33 * mapCols;
      mapPixelHeight = 33 * mapRows;
      cameraX = 0;
      cameraY = 0;
      player.posX = 66;
      player.posY = 51;
      player.direction = 1;
      if (gameMode == 2) {
         this.maxCops = 8;
         this.maxEnemies = 2;
      } else {
         this.maxCops = 4;
         this.maxEnemies = 1;
      }

   }

   private static void drawImagePart(Graphics g, Image image, int srcX, int srcY, int srcW, int srcH, int transform, int x, int y, int anchor) {
      g.drawRegion(image, srcX, srcY, srcW, srcH, transform, x, y, anchor);
   }

   private static void drawImageRegion(Graphics g, Image image, int transform, int x, int y, int anchor) {
      g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
   }

   // draws the whole image mirrored horizontally
   public static void drawImageMirrored(Graphics g, Image image, int x, int y, int anchor) {
      int tmpWidth = image.getWidth();
      int height = image.getHeight();
      g.drawRegion(image, 0, 0, tmpWidth, height, 2, x, y, anchor);
   }

   /**
    * Draws an X across the w by h box; each diagonal is drawn with two neighbouring lines one
    * pixel off it, making it three pixels thick.
    */
   private static void drawCross(Graphics g, int x, int y, int w, int h) {
      g.drawLine(x, y, x + w, y + h);
      g.drawLine(x + 1, y, x + w, y + h - 1);
      g.drawLine(x, y + 1, x + w - 1, y + h);
      g.drawLine(x, y + h, x + w, y);
      g.drawLine(x, y + h - 1, x + w - 1, y);
      g.drawLine(x + 1, y + h, x + w, y + 1);
   }

   /**
    * Order matters: the level must be read before initMessages resets the score and before
    * settleCamera, which needs the player position set by readLevelData.
    */
   private void startLevel() {
      this.copCount = 0;
      this.enemyCount = 0;
      this.spawnCount = 0;
      clearImageLoaded();
      loadMenuResources();
      this.loadLevel(gameMode);
      initMessages();
      showNewCity = false;
      state = 1;
      inGame = true;
      deathTime = 0L;
      startTime = System.currentTimeMillis();
      CMidlet.StopMusic();
      this.settleCamera();
   }

   // true only on the frame the key goes down
   private static boolean isKeyPressed(int key) {
      // Edge detection depends on handleInput copying pressedKeys into previousKeys at the end of
      // each call.
      return (MainCanvas.previousKeys & key) == 0 && (MainCanvas.pressedKeys & key) != 0;
   }

   /**
    * Each of the two keys switches sound on or off and returns to screen state 0; previousKeys is
    * updated at once so the same press is not seen again.
    */
   private void handleSoundPrompt() {
      if (isKeyPressed(4096)) {
         MainCanvas.previousKeys = MainCanvas.pressedKeys;
         MainCanvas.enableSound();
         MainCanvas.screenState = 0;
      } else if (isKeyPressed(8192)) {
         MainCanvas.previousKeys = MainCanvas.pressedKeys;
         MainCanvas.disableSound();
         MainCanvas.screenState = 0;
      }

   }

   /**
    * Screen state 6 sends input to the sound prompt. While playing, a direction flag is set on the
    * key-down edge and cleared only on release, and each press sets the step to 5. Pressing the
    * action key stamps the time the job animation counts from, and releasing it ends any job in
    * progress.
    */
   private void handleInput() {
      if (MainCanvas.screenState != 6) {
         if (state == 1) {
            if (isKeyPressed(32)) {
               downHeld = true;
               GameObject.step = 5;
            } else if ((MainCanvas.pressedKeys & 32) == 0) {
               downHeld = false;
            }

            if (isKeyPressed(2)) {
               upHeld = true;
               GameObject.step = 5;
            } else if ((MainCanvas.pressedKeys & 2) == 0) {
               upHeld = false;
            }

            if (isKeyPressed(128)) {
               leftHeld = true;
               GameObject.step = 5;
            } else if ((MainCanvas.pressedKeys & 128) == 0) {
               leftHeld = false;
            }

            if (isKeyPressed(8)) {
               rightHeld = true;
               GameObject.step = 5;
            } else if ((MainCanvas.pressedKeys & 8) == 0) {
               rightHeld = false;
            }

            if (isKeyPressed(2048)) {
               actionHeld = true;
               player.timestamp = System.currentTimeMillis();
            } else if ((MainCanvas.pressedKeys & 2048) == 0) {
               actionHeld = false;
               player.active = false;
            }
         }

         // On the caught screen, a press of the action key 5 s after capture asks gameLoop to
         // restart.
         if (state == 11 && System.currentTimeMillis() - deathTime > 5000L && isKeyPressed(2048)) {
            restartRequested = true;
         }

         if (isKeyPressed(4096)) {
            MainCanvas.previousKeys = MainCanvas.pressedKeys;
            this.openMenu();
            return;
         }

         // Returns without updating previousKeys, so any edges seen in this call are seen again on
         // the next one.
         if (isKeyPressed(256)) {
            return;
         }

         MainCanvas.previousKeys = MainCanvas.pressedKeys;
      } else {
         this.handleSoundPrompt();
      }

   }

   /**
    * Fills the 176x208 screen black, then draws the menu background at the top-left.
    */
   public static void drawBackground(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      g.drawImage(MainCanvas.menuBackground, 0, 0, 20);
   }

   private static void loadMenuResources() {
      MainCanvas.loadTitleImages();
   }

   private static void repaintAndWait() {
      CMidlet.Menu.repaintAndWait();
   }

   /**
    * Retries random tiles until a road tile turns up, so the map must contain one. The three birds
    * are placed around the tile centre: on column 2, row 3 the lead bird stands at (67,115). The
    * direction becomes -1 or 1.
    */
   private void spawnBird(int index) {
      while(!birdActive[index]) {
         int col = CMidlet.nextInt() % mapCols;
         int row = CMidlet.nextInt() % mapRows;
         if (this.isRoadTile(col * 33, row * 33)) {
            birdDir[index] = CMidlet.nextInt() % 2;
            if (birdDir[index] == 0) {
               birdDir[index] = -1;
            }

            birdX[index][0] = col * 33 + 16 - 15;
            birdX[index][1] = col * 33 + 16 + 2;
            birdX[index][2] = col * 33 + 16 - 5;
            birdY[index][0] = row * 33 + 16;
            birdY[index][1] = row * 33 + 16 - 5;
            birdY[index][2] = row * 33 + 16 + 5;
            birdFrame[index][0] = 117;
            birdFrame[index][1] = 117;
            birdFrame[index][2] = 121;
            birdTriggered[index] = false;
            birdActive[index] = true;
         }
      }

   }

   /**
    * Tests a rectangle against the cell of the lead bird. Horizontally, left must lie within the
    * cell, or left must be at most the bird's x while the cell start is at most right. Callers
    * pass the base line as top and base minus height as bottom, so vertically, top must lie within
    * the cell, or the cell start must fall between bottom and top.
    */
   private static boolean birdOverlaps(int index, int left, int top, int right, int bottom) {
      return (birdX[index][0] / 33 * 33 <= left && left <= birdX[index][0] / 33 * 33 + 33 || left <= birdX[index][0] && birdX[index][0] / 33 * 33 <= right) && (birdY[index][0] / 33 * 33 <= top && top <= birdY[index][0] / 33 * 33 + 33 || bottom <= birdY[index][0] / 33 * 33 && birdY[index][0] / 33 * 33 <= top);
   }

   /**
    * Respawns flocks that have left and checks idle flocks against the previous draw list.
    * Triggered flocks fly up and sideways until the lead bird passes the top of the view.
    */
   private void updateBirds() {
      for(int i = 0; i < 3; ++i) {
         if (!birdActive[i]) {
            this.spawnBird(i);
         } else if (!birdTriggered[i]) {
            // the flock takes off when a sprite comes close
            int j = 0;

            while(true) {
               if (j >= this.drawCount) {
                  break;
               }

               // Only non-bird sprites whose base lies within one tile above or below the lead
               // bird are tested.
               if (this.drawY[j] <= birdY[i][0] + 33 && this.drawY[j] >= birdY[i][0] - 33 && (this.drawKind[j] < 11 || this.drawKind[j] >= 14)) {
                  switch(this.drawKind[j]) {
                  case 9:
                     birdTriggered[i] = birdOverlaps(i, this.targetX, this.targetY, this.targetX + 63, this.targetY - 10);
                     break;
                  case 10:
                     birdTriggered[i] = birdOverlaps(i, player.posX, player.posY, player.posX + 22, player.posY - 15);
                     break;
                  default:
                     birdTriggered[i] = birdOverlaps(i, this.copX[this.drawKind[j] - 1], this.copY[this.drawKind[j] - 1], this.copX[this.drawKind[j] - 1] + copLength, this.copY[this.drawKind[j] - 1] - 31);
                  }
               }

               if (birdTriggered[i]) {
                  break;
               }

               ++j;
            }
         } else {
            // Birds fly up 4 or 5 px per update and sideways 1 to 3 px in the flock's direction,
            // so the flock spreads as it rises.
            birdX[i][0] += birdDir[i] * 2;
            birdY[i][0] -= 4;
            birdX[i][1] += birdDir[i] * 3;
            birdY[i][1] -= 5;
            birdX[i][2] += birdDir[i] * 1;
            birdY[i][2] -= 5;
            if (birdY[i][0] < cameraY) {
               birdTriggered[i] = false;
               birdActive[i] = false;
            }
         }
      }

   }

   /**
    * Idle birds show their stored frame. Flying birds cycle three frames at 100 ms each, starting
    * one image after the stored frame. Direction 1 draws normally and -1 uses transform 2, the
    * MIDP mirror transform.
    */
   private void drawBird(Graphics g, int birdIndex) {
      for(int i = 0; i < 3; ++i) {
         if (!birdTriggered[birdIndex]) {
            this.animFrame = birdFrame[birdIndex][i];
         } else {
            this.animFrame = (int)((System.currentTimeMillis() - this.animOrigin) % 300L / 100L);
            this.animFrame = this.animFrame + birdFrame[birdIndex][i] + 1;
         }

         if (birdDir[birdIndex] == 1) {
            drawImageRegion(g, images[this.animFrame], 0, birdX[birdIndex][i] - cameraX, birdY[birdIndex][i] - cameraY, 36);
         } else {
            drawImageRegion(g, images[this.animFrame], 2, birdX[birdIndex][i] - cameraX, birdY[birdIndex][i] - cameraY, 36);
         }
      }

   }
}
