/*
 * Runs the game's screens as a state machine: screenState picks the screen family (loading,
 * splash, front-end menus, play, in-game menus, sound prompt) and subState picks the page within
 * it. setScreen switches both and runs each page's setup once on change. startGame starts a loader
 * thread that runs the main loop in run(). Each pass hands the pending key to the handler for the
 * current page, advances loading or gameplay, then repaints and waits out frameDelay. A second
 * render thread only repaints, during blocking loads and the score upload. During play a tile map
 * scrolls through a ring of 64x64 off-screen images, and high scores, unlocks and volume are kept
 * in GlyphText records.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static, so the instance the MIDlet creates and both of its threads read and
 * write the same fields; the instance fields hold only the two loop flags and the GameWorld.
 */
public final class CrankCanvas extends GameCanvas implements Runnable {
   /**
    * Progress-box style that drawBox reads by index: 0 box colour, 1 border colour, 2 bar colour,
    * 3 width, 4 height, 5 nonzero to inset the bar by 2 px, 6 zero for a bar that grows rightward,
    * 7 anchor (1 centres the box on the point, 2 right-aligns it). Here it is a 64x5 box centred
    * on the point.
    */
   private static int[] boxStyle = new int[]{10031377, 13373713, 16716049, 64, 5, 1, 0, 1};
   /**
    * Each menu is an array of caption ids. drawMenu and drawMenuItems draw them through
    * GlyphText.drawCaption, and handleMenuKey and handleFireKey switch on the selected id, so an
    * id triggers mostly the same action on every page that lists it.
    */
   private static byte[] menuScreenA = new byte[]{22, 18, 21};
   /**
    * Sound page (35, 54): the first entry is redrawn as caption 13 or 14 by the sound state and
    * toggles sound, 59 opens the volume page and 26 goes back.
    */
   private static byte[] menuGameA = new byte[]{13, 59, 26};
   /**
    * Sound prompt shown in state 10: choosing the first entry turns sound on, the second turns it
    * off, and both continue to the splash.
    */
   private static byte[] menuTitle = new byte[]{13, 14};
   /**
    * Info page (33, 52): 27 opens the sound page, 16 and 17 open the two paged text lists, and 26
    * goes back.
    */
   private static byte[] menuMessage = new byte[]{27, 16, 17, 26};
   /**
    * Page 18 after a finished game: 25 starts a new game and 21 returns to the main menu.
    */
   private static byte[] menuSettings = new byte[]{25, 21};
   /**
    * Two-choice confirmation used on pages 34 and 53, opened with the cursor on 24; what 23 does
    * depends on the page and on showEndMenu.
    */
   private static byte[] menuDifficulty = new byte[]{23, 24};
   /**
    * Options page 40 when referEnabled is set: 32 shows the high-score table, 33 opens code entry,
    * 54 opens name page 42 and 26 goes back. menuOptionsOff is the same list without 54.
    */
   private static byte[] menuOptionsOn = new byte[]{32, 33, 54, 26};
   /**
    * Name page 42: 46 opens digit entry on page 41, 55 opens the on-screen keyboard on page 41,
    * and 26 goes back.
    */
   private static byte[] menuNameEntry = new byte[]{46, 55, 26};
   private static byte[] menuOptionsOff = new byte[]{32, 33, 26};
   /**
    * Main menu page 30: 15 starts a new game, 34 opens options, 18 opens the info page and 19
    * opens a confirmation whose first choice ends the program.
    */
   private static byte[] menuMain = new byte[]{15, 34, 18, 19};
   /**
    * Single text page 37 as a {label id, caption id} pair, the same layout as the rows of
    * menuListsA and menuListsB.
    */
   private static byte[] menuPrompt = new byte[]{9, 0};
   /**
    * Label ids drawn on the unlocked rows of the level list on page 39, one per level; locked rows
    * draw label 42 instead.
    */
   private static byte[] lockedLabelX = new byte[]{37, 38, 39, 40, 41};
   /**
    * Five four-entry codes stored as digit key codes, the same values readDigitKey returns;
    * entering row n on page 39 sets levelUnlocked[n].
    */
   private static byte[][] secretCodes = new byte[][]{{50, 55, 49, 57}, {53, 57, 49, 50}, {52, 49, 52, 57}, {48, 51, 49, 55}, {55, 53, 51, 50}};
   /**
    * Same layout as boxStyle; used for the bar that paint shows while inMenuFrame is set during
    * level and menu loads.
    */
   private static int[] boxStyleAlt = new int[]{10031377, 13373713, 16716049, 64, 5, 1, 0, 1};
   /**
    * Both strings are read from the application properties in the constructor; serverUrl puts the
    * http scheme before the Server-URL value and submitScore passes it to GlyphText.httpPost.
    */
   private static String appVersion = "";
   private static String serverUrl = "";
   /**
    * Each flag is true only when its property exists and its first byte is the character '1'.
    * highscoreUploadEnabled gates the upload prompt and referEnabled picks the longer options
    * menu.
    */
   private static boolean highscoreUploadEnabled = false;
   private static boolean referEnabled = false;
   /**
    * One byte per 16x16 map cell, row-major with mapWidth cells per row. Bits 0-6 are the tile
    * number in sprite sheet 0, and bit 7 picks which of the two tileEncodings bytes tileAt
    * returns.
    */
   private static byte[] tileMap = null;
   /**
    * Map size in cells, -1 until loadLevel reads a map; the size in pixels is the cell count
    * shifted left by 4.
    */
   static int mapWidth = -1;
   static int mapHeight = -1;
   private static byte[] tileEncodings = null;
   /**
    * Level being played; it indexes GameWorld's tile-limit tables in isBlocked and picks the
    * sprite sheet for type-2 objects in renderObjects.
    */
   private static int levelIndex = -1;
   /**
    * Five-byte rows from the map file: cell x, cell y, a byte whose high nibble adds pixels to x
    * and low nibble to y, a byte whose high nibble is the object type and low nibble its frame
    * set, then the frame number.
    */
   private static byte[][] levelObjects = null;
   /**
    * Wrapped text lines of the current list or message page. menuLines and menuLabels hold the
    * page heading, and menuSelectedIndex the caption drawn below it.
    */
   private static byte[][] textLines = null;
   private static byte[][] menuLines = null;
   private static String[] menuLabels;
   private static int menuSelectedIndex;
   /**
    * Set true by initWipe and when play resumes on page 12; while false, paint returns without
    * drawing and the play tick is skipped.
    */
   private static boolean gameRunning = true;
   /**
    * Scroll ring: tileCount off-screen 64x64 images in tilesPerRow columns and tileRows rows, each
    * holding 4x4 map cells. tileIndexes maps each ring slot to the image drawn there, so scrolling
    * rotates indexes instead of copying pixels.
    */
   private static int tilesPerRow = -1;
   private static int tileRows = -1;
   private static int tileCount = -1;
   private static Image[] tileImages = null;
   private static Graphics[] tileGraphics = null;
   private static byte[] tileIndexes = null;
   /**
    * Pixel offset at which drawTileImages places the ring. updateCamera moves it opposite to the
    * camera, and updateGame rotates the ring by one buffer whenever it reaches 0 or -64.
    */
   private static int scrollDx = 0;
   private static int scrollDy = 0;
   /**
    * Top-left of the view in map pixels, clamped by updateCamera. prevCameraX/Y keep the value
    * from the previous tick so updateGame knows which edge strips to redraw.
    */
   private static int cameraX = 0;
   private static int cameraY = 0;
   private static int prevCameraX = -1;
   private static int prevCameraY = -1;
   /**
    * Counts loop passes while a key is held and returns to 0 when lastKeyState is -1.
    */
   private static int idleTicks = 0;
   /**
    * Screen size in whole map cells, rounded up; the strip redraws in updateGame use these to find
    * the far edge.
    */
   private static int screenTilesW = -1;
   private static int screenTilesH = -1;
   /**
    * screenState selects the screen family and subState the page within it; both change only
    * through setScreen, which also runs each page's setup.
    */
   private static byte screenState = -1;
   private static byte subState = -1;
   /**
    * loadThread runs the main loop and renderThread only repaints during blocking work; both run
    * run(), and currentThread tells them apart.
    */
   private static Thread loadThread = null;
   private static Thread renderThread = null;
   private static Thread currentThread = null;
   /**
    * Minimum length of one main-loop pass in milliseconds, measured from GameCanvas.keyTime.
    */
   private static int frameDelay = 100;
   /**
    * Set on entering state 6 and cleared on entering state 4 or resuming play; while set, the loop
    * skips updates and paint skips the game scene.
    */
   private static boolean paused = false;
   /**
    * Set by hideNotify; while it is set, the loader loop sleeps in 100 ms steps instead of running
    * passes.
    */
   private static boolean hidden = false;
   /**
    * Percentage from 0 to 100 for the progress bar; loaders add 2 per step and then count the rest
    * up to 100.
    */
   static byte loadProgress = 0;
   /**
    * Loop pass count used for blinking: frameCounter % 10 - 4 > 0 holds for remainders 5 to 9, so
    * a blinking item shows for five passes out of every ten.
    */
   private static int frameCounter = 0;
   /**
    * Counts paints of the splash; page 70 changes image at 30 and 60 and hands over to page 71 at
    * 90.
    */
   private static int splashTimer = 0;
   /**
    * Set when the sound prompt appears; showNotify does nothing before that, and startGame acts
    * only while it is false.
    */
   private static boolean initialized = false;
   /**
    * menuX and menuY keep the camera position from the previous updateCamera call, -1 before the
    * first call.
    */
   private static int menuX = -1;
   private static int menuY = -1;
   /**
    * Menu rectangle computed by showMenu or showPlainMenu; items sit in 10 px rows starting at
    * menuTop.
    */
   private static int menuTop = -1;
   private static int menuLeft = -1;
   private static int menuWidth = -1;
   private static int menuHeight = -1;
   /**
    * Caption ids of the current menu; menuCursor indexes this array.
    */
   private static byte[] menuItems = null;
   private static boolean showObjectMenu = false;
   private static boolean showEndMenu = false;
   /**
    * Zero or negative row shift: item i is drawn on row i + menuScrollOffset, so -2 moves every
    * item up two rows.
    */
   private static byte menuScrollOffset = 0;
   /**
    * Number of 10 px rows that fit in menuHeight; menuItemSpacing is derived from it only when the
    * list overflows.
    */
   private static byte menuVisibleCount = 0;
   private static byte menuItemSpacing = 0;
   private static byte menuCursor = 0;
   /**
    * Page index in a paged text list, from 0 to listMax; handleNavKey moves it and reloads the
    * page text.
    */
   private static byte listCursor;
   private static byte listMax;
   /**
    * Five-entry table sorted by descending score, with three letter codes per name; the times are
    * the values drawTextScreen formats as minutes and seconds.
    */
   private static byte[][] highscoreNames = new byte[5][3];
   private static int[] highscoreScores = new int[5];
   private static int[] highscoreTimes = new int[5];
   /**
    * Row of the entry just added, or -1 for none; drawTextScreen blinks that row, and
    * handleSoftKeys offers the upload only when it is 0.
    */
   private static byte lastRankIndex = -1;
   /**
    * Spiral wipe state: the current block position and step, the block size, and the four bounds
    * at which the spiral turns.
    */
   private static int wipeStepX;
   private static int wipeStepY;
   private static int wipeX;
   private static int wipeY;
   private static int wipeBlockW;
   private static int wipeBlockH;
   private static int wipeMaxX;
   private static int wipeMaxY;
   private static int wipeMinX;
   private static int wipeMinY;
   /**
    * bustedMode chooses between the two end images in drawWipe; openingWipe selects the unwinding
    * opening spiral rather than the closing one.
    */
   static boolean bustedMode = false;
   static boolean openingWipe = false;
   /**
    * Number of spiral steps counted by initWipe; drawWipe lowers it by 6 per paint during the
    * opening wipe.
    */
   private static int animationStep = 0;
   /**
    * Code entry on page 39: codeBuffer takes up to four digit key codes, and codeEntered is set
    * once the right soft key has checked them.
    */
   private static boolean codeEntered = false;
   private static byte[] codeBuffer = null;
   private static byte codeLength = 0;
   /**
    * One flag per level, 1 when unlocked; loaded from and saved to record 1.
    */
   static byte[] levelUnlocked = new byte[5];
   /**
    * End-of-game initials: nameCharacter is the letter being chosen, nameLetters holds the three
    * confirmed letters, and nameCursor is the slot being filled.
    */
   private static byte nameCharacter = 32;
   private static byte[] nameLetters = new byte[3];
   private static byte nameCursor = 0;
   /**
    * Set on page 57 when the score beats the fifth row, and cleared once the name is stored in the
    * table.
    */
   private static boolean nameEntryActive = false;
   /**
    * Paints left for the end image in drawWipe; -1 until a closing wipe sets it.
    */
   private static int bustedTimer = -1;
   private static boolean nameShift = false;
   private static boolean nameDone = false;
   /**
    * Page 41: nameMode is true on the keyboard path and nameTyping while the keyboard is open;
    * nameCursorIndex picks one of its 37 keys, and nameBoxX/Y place the grid.
    */
   private static boolean nameMode = false;
   private static boolean nameTyping = false;
   private static int nameCursorIndex = 0;
   private static int nameBoxX = 0;
   private static int nameBoxY = 0;
   private static StringBuffer nameBuffer = null;
   /**
    * Upload stage on page 60: -1 before asking, 0 while connecting, 1 when the result text is
    * ready.
    */
   private static byte scoreSubmitState = -1;
   /**
    * Rank and player count read from the server reply, shown when submitResult is 64.
    */
   private static int rankPosition = 0;
   private static int totalPlayers = 0;
   private static byte submitResult = 0;
   /**
    * Banner shown when scoreScale rises: a label moving between rampageTextX/Y and the number
    * moving between the End coordinates, with rampageTimer holding both at the centre.
    */
   private static boolean rampageActive = false;
   private static int rampageTextX = 15 + GameCanvas.centerX - 2;
   private static int rampageTextY = 0;
   private static int rampageTextEndX = 15 + GameCanvas.centerX + 2;
   private static int rampageTextEndY = GameCanvas.screenHeight;
   private static byte rampageTimer = 0;
   /**
    * Set after the first loadLevel loads the sprites all levels share, so later levels skip that
    * step.
    */
   private static boolean levelLoaded = false;
   /**
    * While set, paint draws only the boxStyleAlt progress bar over a black screen.
    */
   private static boolean inMenuFrame = false;
   /**
    * False while initWipe loads the end-screen graphics; drawWipe waits for it before showing the
    * end image.
    */
   private static boolean menuLoaded = false;
   /**
    * gameLoopRunning keeps the loader loop alive, and clearing it ends the program;
    * menuLoopRunning keeps the render thread repainting.
    */
   private boolean gameLoopRunning = true;
   private boolean menuLoopRunning = true;
   private GameWorld gameWorld = null;
   /**
    * Paged text lists as rows of {label id, caption id}: menuListsA serves pages 32 and 58,
    * menuListsB serves 31, 51 and the splash setup.
    */
   private static byte[][] menuListsA = new byte[][]{{6, 1}, {7, 2}, {2, 3}, {2, 4}, {2, 5}, {2, 6}, {35, 7}};
   private static byte[][] menuListsB = new byte[][]{{8, 8}, {47, 18}, {44, 15}, {48, 19}, {49, 20}, {43, 13}, {43, 14}, {45, 16}, {50, 17}};
   /**
    * Static frame rectangles per object set as {source x, source y, width, height}, filled by
    * loadObjectFrames and read by renderObjects for type-1 objects.
    */
   private static byte[][][] objectFrames = null;

   /**
    * Makes this canvas current on the MIDlet's display and reads the screen geometry and the
    * application properties; the threads start later, in startGame.
    */
   public CrankCanvas() {
      menuLabels = new String[1];
      Display.getDisplay(CrankMIDlet.instance).setCurrent(this);
      // Counts are rounded up: a 176x220 screen gives 11 columns and 14 rows, because 220 leaves
      // 12 px over 13 full cells.
      screenTilesW = GameCanvas.screenWidth >> 4;
      screenTilesH = GameCanvas.screenHeight >> 4;
      if (GameCanvas.screenHeight % 16 != 0) {
         screenTilesH++;
      }

      if (GameCanvas.screenWidth % 16 != 0) {
         screenTilesW++;
      }

      this.gameWorld = new GameWorld();
      appVersion = CrankMIDlet.instance.getAppProperty("MIDlet-Version");
      serverUrl = "http://" + CrankMIDlet.instance.getAppProperty("Server-URL");
      String s;
      highscoreUploadEnabled = (s = CrankMIDlet.instance.getAppProperty("Midlet-Highscore-UPLOAD")) != null ? s.getBytes()[0] == '1' : false;
      String s2;
      referEnabled = (s2 = CrankMIDlet.instance.getAppProperty("Midlet-Cascada-REFER")) != null ? s2.getBytes()[0] == '1' : false;
   }

   /**
    * Draws the page chosen by screenState and subState. Some pages advance counters once per paint
    * (splashTimer, the wipe, the upload stage, the banner), so the number of repaints sets their
    * speed.
    */
   public final void paint(Graphics g) {
      try {
         if (!gameRunning) {
            return;
         }

         if (!inMenuFrame) {
            switch(screenState) {
            case 2:
               g.setColor(0);
               g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               // The bar fill scales the percentage to the box width: 50 percent of 64 px gives
               // 32.
               drawBox(g, boxStyle, GameCanvas.centerX, GameCanvas.centerY, loadProgress * boxStyle[3] / 100);
               break;
            case 3:
               g.setColor(0);
               g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               // Counts paints, so each splash phase lasts about 30 paints; the image is created
               // again on each paint.
               ++splashTimer;
               switch(subState) {
               case 70:
                  if (splashTimer < 30) {
                     try {
                        Image logo = Image.createImage("/logo.png");
                        g.drawImage(logo, (GameCanvas.screenWidth - logo.getWidth()) / 2, (GameCanvas.screenHeight - logo.getHeight()) / 2, 0);
                     } catch (IOException e) {
                        e.printStackTrace();
                     }
                  } else if (splashTimer < 60) {
                     this.gameWorld.drawFrame(g, 3, 0, 0, 2, GameCanvas.centerX, GameCanvas.centerY - 20, 0);
                     this.gameWorld.drawFrame(g, 3, 0, 0, 3, GameCanvas.centerX, GameCanvas.centerY + 60, 0);
                  } else if (splashTimer < 90) {
                     this.gameWorld.drawFrame(g, 3, 0, 0, 0, GameCanvas.centerX, GameCanvas.centerY, 0);
                  } else {
                     // Leaves the splash for the title page; key 16 in run skips straight there.
                     this.setScreen(3, 71);
                  }
                  break;
               case 71:
                  g.setColor(0);
                  g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                  try {
                     Image title = Image.createImage("/crank.png");
                     g.drawImage(title, (GameCanvas.screenWidth - title.getWidth()) / 2, 10, 0);
                  } catch (IOException e) {
                     e.printStackTrace();
                  }

                  this.gameWorld.drawAnimated(g, 0, 0, 1, 0, GameCanvas.centerX, 85);
                  if (frameCounter % 10 - 4 > 0) {
                     GlyphText.drawLabel(g, (byte)0, 3, GameCanvas.centerY + 38);
                  }

                  GlyphText.drawLabel(g, (byte)1, 0, GameCanvas.screenHeight - 26);
                  GlyphText.drawLabel(g, (byte)1, 1, GameCanvas.screenHeight - 19);
                  // Centres a string drawn at 11 px per glyph: a 10-letter title on a 176 px
                  // screen starts at (176 + 28 - 110) / 2 = 47.
                  GlyphText.drawLetters(g, GlyphText.titles[2], (GameCanvas.screenWidth + 28 - GlyphText.titles[2].length() * 11) / 2, GameCanvas.screenHeight - 12);
                  break;
               default:
                  break;
               }
               break;
            case 4:
               // Front-end pages; each subState maps to one draw routine.
               GameCanvas.resetClip(g);
               switch(subState) {
               case 30:
                  this.drawMenuItems(g);
                  break;
               case 31:
                  this.drawMenuList(g, GameCanvas.screenHeight - 34);
                  break;
               case 32:
                  this.drawMenuList(g, GameCanvas.screenHeight - 34);
                  break;
               case 33:
                  this.drawMenu(g, -1);
                  break;
               case 34:
                  if (showObjectMenu) {
                     this.drawMenu(g, 28);
                  } else if (showEndMenu) {
                     this.drawMenu(g, 68);
                  }
                  break;
               case 35:
                  this.drawMenu(g, -1);
                  break;
               case 37:
                  this.drawMenuList(g, GameCanvas.screenHeight - 34);
                  break;
               case 38:
                  drawTextScreen(g);
                  break;
               case 39: {
                  g.setColor(0);
                  g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                  GlyphText.drawLetters(g, GlyphText.labels[53], GameCanvas.screenWidth - GlyphText.labels[53].length() * 11, GameCanvas.screenHeight - GlyphText.glyphAdvance((byte)0));
                  // Before the check, the page shows the typed digits in a box; after it, the page
                  // lists the five levels.
                  if (!codeEntered) {
                     GlyphText.drawLetters(g, GlyphText.labels[26], 0, GameCanvas.screenHeight - GlyphText.glyphAdvance((byte)0));
                     GlyphText.drawLabel(g, (byte)0, 4, GameCanvas.centerY - 40);
                     g.setColor(16225309);
                     g.drawRect(40, GameCanvas.centerY - 10, GameCanvas.screenWidth - 80, 20);
                     // Copies only the typed digits, so encodeText gets an array as long as the
                     // input.
                     byte[] typed = new byte[codeLength];

                     for(int i = 0; i < codeLength; ++i) {
                        typed[i] = codeBuffer[i];
                     }

                     GlyphText.drawFrame(g, (byte)0, 0, GlyphText.encodeText((byte)0, typed), GameCanvas.centerX, GameCanvas.centerY - 5, (byte)1);
                     break;
                  }

                  GlyphText.drawLabel(g, (byte)0, 36, 15);

                  // Rows are 32 px tall from y 35, so row 4 starts at 163; each row shows its
                  // level number and then either the locked label or a sprite with its label.
                  for(int i = 0; i < 5; ++i) {
                     g.setColor(16225309);
                     g.drawRect(7, 35 + i * 32, GameCanvas.screenWidth - 15, 32);
                     GlyphText.drawFrame(g, (byte)0, 0, GlyphText.encodeText((byte)0, String.valueOf(i + 1).getBytes()), 15, 35 + i * 32 + 16 - (GlyphText.glyphAdvance((byte)0) >> 1), (byte)0);
                     if (levelUnlocked[i] == 0) {
                        GlyphText.drawLabel(g, (byte)0, 42, 35 + i * 32 + 16 - (GlyphText.glyphAdvance((byte)0) >> 1));
                     } else {
                        this.gameWorld.drawFrame(g, 0, 0, 1, i + 3, -10 + GameCanvas.screenWidth - 15, 45 + i * 32 + 16 - (GlyphText.glyphAdvance((byte)0) >> 1) - (5 - i), 0);
                        GlyphText.drawLabel(g, (byte)0, lockedLabelX[i], 35 + i * 32 + 16 - (GlyphText.glyphAdvance((byte)0) >> 1));
                     }
                  }
                  break;
               }
               case 40:
                  this.drawMenu(g, -1);
                  break;
               case 41:
                  drawNameEntry(g);
                  break;
               case 42:
                  this.drawMenu(g, -1);
                  break;
               case 43:
                  this.drawMenu(g, -1);
                  break;
               default:
                  break;
               }
               break;
            case 5:
               // subState 56 is the wipe both when a game starts and when it ends.
               if (subState == 56) {
                  this.drawWipe(g);
               } else if (!paused) {
                  this.drawGame(g);
               }
               break;
            case 6:
               // In-game menus; the game scene is not drawn while state 6 is active.
               switch(subState) {
               case 18:
                  this.drawMenu(g, 30);
                  break;
               case 38:
               case 60:
                  drawTextScreen(g);
                  break;
               case 50:
                  this.drawMenuItems(g);
                  break;
               case 51:
                  this.drawMenuList(g, GameCanvas.screenHeight - 34);
                  break;
               case 52:
                  this.drawMenu(g, -1);
                  break;
               case 53:
                  if (showObjectMenu) {
                     this.drawMenu(g, 28);
                  } else {
                     this.drawMenu(g, 29);
                  }
                  break;
               case 54:
                  this.drawMenu(g, -1);
                  break;
               case 56:
                  this.drawWipe(g);
                  break;
               case 57:
                  drawScore(g);
                  break;
               case 58:
                  this.drawMenuList(g, GameCanvas.screenHeight - 34);
                  this.drawMenuList(g, GameCanvas.screenHeight - 34);
                  break;
               case 59:
                  this.drawMenu(g, -1);
                  break;
               default:
                  break;
               }
               break;
            case 9:
               this.drawMenu(g, -1);
               break;
            case 10:
               this.drawMenu(g, -1);
               break;
            default:
               break;
            }
         }

         // Overlays drawn after the page: the load bar while inMenuFrame is set, and an empty bar
         // before any state has been chosen.
         GameCanvas.resetClip(g);
         g.setColor(16711680);
         if (inMenuFrame) {
            GameCanvas.resetClip(g);
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawBox(g, boxStyleAlt, GameCanvas.centerX, GameCanvas.centerY, loadProgress * boxStyleAlt[3] / 100);
            // Runs a collection on every loading paint while level data is being replaced; any
            // exception in paint ends that paint without drawing the rest.
            System.gc();
         }

         if (screenState == -1) {
            GameCanvas.resetClip(g);
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawBox(g, boxStyle, GameCanvas.centerX, GameCanvas.centerY, 0);
         }

      } catch (Exception e) {
      }
   }

   public final void keyPressed(int keyCode) {
      super.keyPressed(keyCode);
   }

   public final void keyReleased(int keyCode) {
      super.keyReleased(keyCode);
   }

   /**
    * Stops the sound and marks the canvas hidden, so the loader loop idles until showNotify.
    */
   protected final void hideNotify() {
      GameCanvas.stopSound();
      if (!hidden) {
         GameCanvas.stopSound();
      }

      hidden = true;
   }

   /**
    * Restarts the track that suits the page being returned to; returning during play first
    * switches to pause menu 50. Page 60 restarts its upload stage at 0, and page 56 gets a fresh
    * 20-paint end image.
    */
   protected final void showNotify() {
      hidden = false;
      if (initialized) {
         // During a load, only the play and in-game states restart their track.
         if (inMenuFrame) {
            if ((screenState == 6 || screenState == 5) && GameCanvas.isSoundEnabled()) {
               this.playSound((byte)1, true);
            }

         } else if (screenState != -1 && screenState != 2) {
            if (screenState == 5) {
               this.setScreen(6, 50);
               if (GameCanvas.isSoundEnabled()) {
                  this.playSound((byte)1, true);
               }

            } else if (subState == 18) {
               if (GameCanvas.isSoundEnabled()) {
                  this.playSound((byte)1, true);
               }

            } else if (subState == 41) {
               if (GameCanvas.isSoundEnabled()) {
                  this.playSound((byte)0, true);
               }

            } else if (subState == 60) {
               scoreSubmitState = 0;
               if (GameCanvas.isSoundEnabled()) {
                  this.playSound((byte)1, true);
               }

            } else if (subState == 56) {
               bustedTimer = 20;
               if (GameCanvas.isSoundEnabled()) {
                  this.playSound((byte)1, true);
               }

            } else if (screenState == 6) {
               if (GameCanvas.isSoundEnabled()) {
                  this.playSound((byte)1, true);
               }

            } else {
               if (GameCanvas.isSoundEnabled()) {
                  this.playSound((byte)0, true);
               }

            }
         }
      }
   }

   /**
    * Both threads enter here, and currentThread tells them apart: the loader thread runs the main
    * loop and the render thread only repaints. Whichever thread leaves run while gameLoopRunning
    * is false destroys the MIDlet.
    */
   public final void run() {
      currentThread = Thread.currentThread();
      if (currentThread == loadThread) {
         try {
            while(this.gameLoopRunning) {
               if (!hidden) {
                  // Start time of this pass, used by the pacing wait at its end.
                  GameCanvas.keyTime = System.currentTimeMillis();
                  // keyState holds one pending key code, or -1 for none; a handler that consumes a
                  // key leaves it at -1 so the key acts only once.
                  if (GameCanvas.keyState != -1) {
                     try {
                        boolean consumed = false;
                        switch(screenState) {
                        case 3: {
                           int key = GameCanvas.keyState;
                           boolean handled = true;
                           switch(key) {
                           // Key 16 skips from the logo phase to the title page, and from the
                           // title page to the main menu.
                           case 16:
                              if (subState == 70) {
                                 this.setScreen(3, 71);
                              } else {
                                 this.setScreen(4, 30);
                              }
                              break;
                           default:
                              handled = false;
                              break;
                           }

                           clearKeys();
                           consumed = handled;
                           break;
                        }
                        case 4:
                           // Front-end pages route by subState to the list-menu, paged-text,
                           // simple-menu and soft-key handlers, with code entry and name entry
                           // handled inline.
                           if (subState == 30) {
                              consumed = this.handleMenuKey(GameCanvas.keyState);
                           } else if (subState == 31 || subState == 32 || subState == 37) {
                              consumed = this.handleNavKey(GameCanvas.keyState);
                           } else if (subState == 34 || subState == 33 || subState == 36 || subState == 35 || subState == 40 || subState == 42 || subState == 43) {
                              consumed = this.handleFireKey(GameCanvas.keyState);
                           } else if (subState == 38) {
                              consumed = this.handleSoftKeys(GameCanvas.keyState);
                           } else if (subState == 39) {
                              // cheat code entry: four digits, then the right soft key checks them
                              int key = GameCanvas.keyState;
                              boolean handled = true;
                              // Holds the digit key code or -2; on the right soft key it becomes
                              // -1, which below means run the check.
                              byte digit = readDigitKey();
                              switch(key) {
                              // Before the check, the right soft key submits the code; after it,
                              // the key returns to the options page.
                              case -7:
                                 if (!codeEntered) {
                                    digit = -1;
                                    break;
                                 }
                                 this.setScreen(4, 40);
                                 break;
                              // -6 leaves the page without checking the code.
                              case -6:
                                 if (!codeEntered) {
                                    this.setScreen(4, 40);
                                 }
                                 break;
                              default:
                                 break;
                              }

                              // Digit codes fill codeBuffer up to four entries; a non-digit key
                              // sets handled false, so keyState is not cleared.
                              if (digit != -1 && !codeEntered && codeLength < codeBuffer.length) {
                                 if (digit >= 0) {
                                    codeBuffer[codeLength++] = digit;
                                 } else {
                                    handled = false;
                                 }
                              } else if (!codeEntered && digit == -1) {
                                 codeEntered = true;

                                 for(byte level = 0; level < 5; ++level) {
                                    boolean matches = true;

                                    for(byte pos = 0; pos < secretCodes[level].length; ++pos) {
                                       if (secretCodes[level][pos] != codeBuffer[pos]) {
                                          matches = false;
                                       }
                                    }

                                    if (matches) {
                                       levelUnlocked[level] = 1;
                                       saveData(true, false, false);
                                    }
                                 }
                              }

                              consumed = handled;
                           } else if (subState == 41) {
                              int key = GameCanvas.keyState;
                              boolean handled = true;
                              switch(key) {
                              // -6 always returns to name page 42, whichever mode is active.
                              case -6:
                                 this.setScreen(4, 42);
                                 break;
                              default:
                                 break;
                              }

                              if (nameMode && nameTyping) {
                                 // on-screen keyboard: 9 columns of letters and digits plus a delete key at index 36
                                 switch(key) {
                                 // In keyboard mode, -7 empties the text and closes the keyboard,
                                 // but only when there is text.
                                 case -7:
                                    if (nameBuffer.length() > 0) {
                                       nameTyping = false;
                                       nameBuffer.delete(0, nameBuffer.length());
                                    }
                                    break;
                                 // The 37 keys are four rows of nine (0-35) plus the delete key
                                 // 36; keys 1 and 2 step through them in order, wrapping between 0
                                 // and 36.
                                 case 1:
                                    if (nameCursorIndex != 0) {
                                       --nameCursorIndex;
                                    } else {
                                       nameCursorIndex = 36;
                                    }
                                    break;
                                 case 2:
                                    if (nameCursorIndex != 36) {
                                       ++nameCursorIndex;
                                    } else {
                                       nameCursorIndex = 0;
                                    }
                                    break;
                                 // Key 4 moves up a row: the top row wraps to the bottom (3
                                 // becomes 30), index 8 goes to the delete key, and the delete key
                                 // goes to 35.
                                 case 4:
                                    if (nameCursorIndex == 36) {
                                       --nameCursorIndex;
                                    } else if (nameCursorIndex == 8) {
                                       nameCursorIndex = 36;
                                    } else if (nameCursorIndex > 8) {
                                       nameCursorIndex -= 9;
                                    } else {
                                       nameCursorIndex += 27;
                                    }
                                    break;
                                 // Key 8 moves down a row: the bottom row wraps to the top (30
                                 // becomes 3), 35 moves to the delete key, and the delete key goes
                                 // to 8.
                                 case 8:
                                    if (nameCursorIndex < 35) {
                                       if (nameCursorIndex < 27) {
                                          nameCursorIndex += 9;
                                       } else {
                                          nameCursorIndex -= 27;
                                       }
                                    } else if (nameCursorIndex != 36) {
                                       ++nameCursorIndex;
                                    } else {
                                       nameCursorIndex = 8;
                                    }
                                    break;
                                 // Fire types the selected key: indexes 0-25 give 'A'-'Z' and
                                 // 26-35 give '0'-'9' (26 + 22 = 48); the delete key removes the
                                 // last character.
                                 case 16:
                                    if (nameCursorIndex != 36) {
                                       nameBuffer.append((char)(nameCursorIndex < 26 ? 65 + nameCursorIndex : 22 + nameCursorIndex));
                                    } else if (nameBuffer.length() > 0) {
                                       nameBuffer.deleteCharAt(nameBuffer.length() - 1);
                                    }
                                    break;
                                 default:
                                    handled = false;
                                    break;
                                 }
                              } else if (nameBuffer.length() < 10) {
                                 switch(readDigitKey()) {
                                 case 48:
                                    nameBuffer.append("0");
                                    break;
                                 case 49:
                                    nameBuffer.append("1");
                                    break;
                                 case 50:
                                    nameBuffer.append("2");
                                    break;
                                 case 51:
                                    nameBuffer.append("3");
                                    break;
                                 case 52:
                                    nameBuffer.append("4");
                                    break;
                                 case 53:
                                    nameBuffer.append("5");
                                    break;
                                 case 54:
                                    nameBuffer.append("6");
                                    break;
                                 case 55:
                                    nameBuffer.append("7");
                                    break;
                                 case 56:
                                    nameBuffer.append("8");
                                    break;
                                 case 57:
                                    nameBuffer.append("9");
                                    break;
                                 default:
                                    break;
                                 }
                              } else {
                                 switch(key) {
                                 case -7:
                                    if (nameBuffer.length() > 0 && nameMode) {
                                       nameBuffer.delete(0, nameBuffer.length());
                                       if (nameMode) {
                                          this.setScreen(4, 42);
                                       }
                                    }
                                    break;
                                 default:
                                    break;
                                 }
                              }

                              consumed = handled;
                           }
                           break;
                        case 5:
                           // The play state hands keys to GameWorld, which decides whether they
                           // are consumed.
                           consumed = this.gameWorld.handleKeyCode(GameCanvas.keyState);
                           break;
                        case 6:
                           if (subState == 50) {
                              consumed = this.handleMenuKey(GameCanvas.keyState);
                           } else if (subState == 51 || subState == 58) {
                              consumed = this.handleNavKey(GameCanvas.keyState);
                           } else if (subState == 53 || subState == 52 || subState == 54 || subState == 55 || subState == 18 || subState == 59) {
                              consumed = this.handleFireKey(GameCanvas.keyState);
                           } else if (subState == 57) {
                              int key = GameCanvas.keyState;
                              switch(key) {
                              // Key 4 steps forward through 'A'-'Z', then '0'-'9', then back to
                              // 'A': the code after 'Z' (91) jumps to '0', and the code after '9'
                              // (58) jumps to 'A'.
                              case 4:
                                 if (nameEntryActive) {
                                    if (++nameCharacter == 91) {
                                       nameCharacter = 48;
                                    } else if (nameCharacter == 58) {
                                       nameCharacter = 65;
                                    }
                                 }
                                 break;
                              case 8:
                                 // Key 8 steps through the same cycle backward.
                                 if (nameEntryActive) {
                                    if (--nameCharacter == 47) {
                                       nameCharacter = 90;
                                    } else if (nameCharacter == 64) {
                                       nameCharacter = 57;
                                    }
                                 }
                                 break;
                              case 16:
                                 // Fire stores the current letter and starts the next slot at 'A';
                                 // after the third letter, the entry goes into the table.
                                 if (nameEntryActive) {
                                    nameLetters[nameCursor] = nameCharacter;
                                    ++nameCursor;
                                    nameCharacter = 65;
                                    if (nameCursor > 2) {
                                       int score = GameWorld.score;
                                       // Stored as frameCount / 10, the value drawTextScreen shows
                                       // as minutes and seconds.
                                       int time = GameWorld.frameCount / 10;
                                       System.out.println(time);

                                       // insert the new entry into the sorted table, dropping the last one
                                       for(byte rank = 3; rank >= 0; --rank) {
                                          // At row 0 the entry either takes the top place, moving
                                          // the old top to row 1, or goes to row 1 when the top
                                          // scores at least as much.
                                          if (rank == 0) {
                                             if (highscoreScores[rank] < score) {
                                                highscoreScores[rank + 1] = highscoreScores[rank];
                                                highscoreTimes[rank + 1] = highscoreTimes[rank];

                                                for(byte i = 0; i < 3; ++i) {
                                                   highscoreNames[rank + 1][i] = highscoreNames[rank][i];
                                                }

                                                highscoreScores[rank] = score;
                                                highscoreTimes[rank] = time;

                                                for(byte i = 0; i < 3; ++i) {
                                                   highscoreNames[rank][i] = nameLetters[i];
                                                }

                                                lastRankIndex = 0;
                                             } else {
                                                highscoreScores[rank + 1] = score;
                                                highscoreTimes[rank + 1] = time;

                                                for(byte i = 0; i < 3; ++i) {
                                                   highscoreNames[rank + 1][i] = nameLetters[i];
                                                }

                                                lastRankIndex = 1;
                                             }
                                             break;
                                          }

                                          // For rows 3 down to 1, a lower score moves down one row
                                          // and the walk continues; otherwise the entry goes just
                                          // below that row, so ties rank under older entries.
                                          // Scores 1000, 850, 700, 550, 400 with a new 600 move
                                          // 550 to row 4 and put 600 in row 3, dropping 400.
                                          if (highscoreScores[rank] < score) {
                                             highscoreScores[rank + 1] = highscoreScores[rank];
                                             highscoreTimes[rank + 1] = highscoreTimes[rank];

                                             for(byte i = 0; i < 3; ++i) {
                                                highscoreNames[rank + 1][i] = highscoreNames[rank][i];
                                             }
                                             continue;
                                          }

                                          highscoreScores[rank + 1] = score;
                                          highscoreTimes[rank + 1] = time;

                                          for(byte i = 0; i < 3; ++i) {
                                             highscoreNames[rank + 1][i] = nameLetters[i];
                                          }

                                          lastRankIndex = (byte)(rank + 1);
                                          break;
                                       }

                                       // Saves the table and shows it with the new row blinking.
                                       saveData(false, true, false);
                                       nameEntryActive = false;
                                       this.setScreen(6, 38);
                                    }
                                    break;
                                 }

                                 // When no name is wanted, fire goes to the page-18 menu.
                                 this.setScreen(6, 18);
                                 break;
                              default:
                                 break;
                              }

                              consumed = true;
                           } else if (subState != 38 && subState != 60) {
                              consumed = true;
                           } else {
                              consumed = this.handleSoftKeys(GameCanvas.keyState);
                           }
                           break;
                        case 9:
                        case 10:
                           consumed = this.handleFireKey(GameCanvas.keyState);
                           break;
                        default:
                           break;
                        }

                        if (consumed) {
                           GameCanvas.keyState = -1;
                        }
                     } catch (Exception e) {
                     }
                  }

                  try {
                     // idleTicks counts passes while a key is held and restarts when it is
                     // released.
                     if (GameCanvas.lastKeyState == -1) {
                        idleTicks = 0;
                     } else {
                        ++idleTicks;
                     }

                     // The frame counter stops while the sound prompt is shown.
                     if (screenState != 10) {
                        ++frameCounter;
                     }

                     if (!paused) {
                        switch(screenState) {
                        // Loading runs on this thread while the render thread paints the bar;
                        // entering the sound prompt (state 10) then stops that thread.
                        case 2:
                           this.loadResources();
                           this.setScreen(10, -1);
                           break;
                        case 5:
                           if (gameRunning) {
                              this.updateGame();
                           }
                           break;
                        default:
                           break;
                        }

                        if ((frameCounter & 15) == 15) {
                           Runtime runtime = Runtime.getRuntime();
                           runtime.totalMemory();
                           runtime.freeMemory();
                        }
                     }
                  } catch (Exception e) {
                  }

                  // serviceRepaints blocks until paint finishes, so each pass waits for its own
                  // paint, and per-paint counters follow the loop's pace while no render thread
                  // runs.
                  this.repaint();
                  this.serviceRepaints();
                  if ((frameCounter & 15) == 15) {
                     System.gc();
                  }

                  // Busy-waits with yield until frameDelay ms have passed since the pass began, so
                  // a pass lasts at least 100 ms, about ten per second.
                  while(System.currentTimeMillis() - GameCanvas.keyTime < frameDelay) {
                     Thread.yield();
                  }
               } else {
                  // While hidden, the loop sleeps and checks again.
                  Thread.sleep(100L);
               }
            }
         } catch (Exception e) {
         }
      } else if (currentThread == renderThread) {
         // Render thread: repaints every 100 ms until its starter clears menuLoopRunning
         // (stopRender, initWipe, handleSoftKeys or the sound prompt).
         while(this.menuLoopRunning) {
            long frameStart = System.currentTimeMillis();
            this.repaint();
            this.serviceRepaints();

            while(System.currentTimeMillis() - frameStart < 100L) {
               Thread.yield();
            }
         }
      }

      // Exit path: requestExit, state 8 and the quit choice clear gameLoopRunning, and the thread
      // leaving here then destroys and ends the MIDlet.
      if (!this.gameLoopRunning) {
         CrankMIDlet.instance.destroyApp(true);
         CrankMIDlet.instance.notifyDestroyed();
      }

   }

   /**
    * One play tick on the loader thread: input, world update and camera, then the ring upkeep that
    * keeps the off-screen buffers in step with the camera.
    */
   private void updateGame() {
      try {
         if (subState == 12) {
            // The held key is passed on every tick, so holding a direction keeps acting.
            this.gameWorld.handleKeyCode(GameCanvas.lastKeyState);
            this.gameWorld.update();
            updateCamera(SpriteAnimator.playerX, SpriteAnimator.playerY);

            try {
               // Ring upkeep runs only when the camera enters a different 16 px cell on either
               // axis; smaller moves only shift scrollDx and scrollDy.
               if (cameraX >> 4 != prevCameraX >> 4 || cameraY >> 4 != prevCameraY >> 4) {
                  // rotate the ring of 64x64 buffer images when the scroll offset crosses a buffer edge
                  if (scrollDx >= 0) {
                     // The ring has slid right to 0 or beyond: every row rotates right by one
                     // slot, so its last buffer wraps to the left edge, and the offset drops by
                     // 64. A scroll of -10 after a 12 px move left becomes 2, then -62.
                     scrollDx -= 64;

                     for(int row = 0; row < tileRows; ++row) {
                        byte last = tileIndexes[(row + 1) * tilesPerRow - 1];

                        for(int i = (row + 1) * tilesPerRow - 1; i > row * tilesPerRow; --i) {
                           tileIndexes[i] = tileIndexes[i - 1];
                        }

                        tileIndexes[row * tilesPerRow] = last;
                     }
                  } else if (scrollDx <= -64) {
                     // Mirror case: rows rotate left and the offset rises by 64.
                     scrollDx += 64;

                     for(int row = 0; row < tileRows; ++row) {
                        byte first = tileIndexes[row * tilesPerRow];

                        for(int i = row * tilesPerRow; i < (row + 1) * tilesPerRow - 1; ++i) {
                           tileIndexes[i] = tileIndexes[i + 1];
                        }

                        tileIndexes[(row + 1) * tilesPerRow - 1] = first;
                     }
                  }

                  if (scrollDy >= 0) {
                     // Vertical version: each column rotates down, so its bottom buffer wraps to
                     // the top.
                     scrollDy -= 64;

                     for(int col = 0; col < tilesPerRow; ++col) {
                        byte last = tileIndexes[tilesPerRow * (tileRows - 1) + col];

                        for(int i = tilesPerRow * (tileRows - 1) + col; i > col; i -= tilesPerRow) {
                           tileIndexes[i] = tileIndexes[i - tilesPerRow];
                        }

                        tileIndexes[col] = last;
                     }
                  } else if (scrollDy <= -64) {
                     // Columns rotate up, so the top buffer wraps to the bottom.
                     scrollDy += 64;

                     for(int col = 0; col < tilesPerRow; ++col) {
                        byte first = tileIndexes[col];

                        for(int i = col; i < tilesPerRow * (tileRows - 1) + col; i += tilesPerRow) {
                           tileIndexes[i] = tileIndexes[i + tilesPerRow];
                        }

                        tileIndexes[tilesPerRow * (tileRows - 1) + col] = first;
                     }
                  }

                  try {
                     // redraw the map cells that scrolled into view
                     int left = -scrollDx >> 4;
                     int top = -scrollDy >> 4;
                     int right = left + screenTilesW;
                     int bottom = top + screenTilesH;
                     // mapX and mapY are the map cell at the camera's top-left corner.
                     int mapX = cameraX >> 4;
                     int mapY = cameraY >> 4;
                     int distance = 0;
                     int offset = 0;
                     // Moving left repaints columns from the left edge inward, one column more
                     // than the whole cells moved because the test is inclusive; moving right
                     // repaints from the right edge.
                     if (cameraX < prevCameraX) {
                        while(distance <= prevCameraX - cameraX) {
                           for(int row = top; row <= bottom; ++row) {
                              int buffer;
                              // Ring cell (col, row) lives in buffer slot (row >> 2) * tilesPerRow
                              // + (col >> 2) at position (col & 3, row & 3); slot numbers past the
                              // end wrap by tileCount.
                              if ((buffer = (row >> 2) * tilesPerRow + (left + offset >> 2)) >= tileCount) {
                                 buffer %= tileCount;
                              }

                              int cell;
                              // Cells past the end of tileMap are skipped.
                              if ((cell = mapX + offset + (mapY + row - top) * mapWidth) < tileMap.length) {
                                 drawTile(tileGraphics[tileIndexes[buffer]], left + offset & 3, row & 3, tileMap[cell]);
                              }
                           }

                           distance += 16;
                           ++offset;
                        }
                     } else if (cameraX > prevCameraX) {
                        while(distance < cameraX - prevCameraX) {
                           for(int row = top; row <= bottom; ++row) {
                              int buffer;
                              if ((buffer = (row >> 2) * tilesPerRow + (right - offset >> 2)) >= tileCount) {
                                 buffer %= tileCount;
                              }

                              int cell;
                              if ((cell = mapX - offset + screenTilesW + (mapY + row - top) * mapWidth) < tileMap.length) {
                                 drawTile(tileGraphics[tileIndexes[buffer]], right - offset & 3, row & 3, tileMap[cell]);
                              }
                           }

                           distance += 16;
                           ++offset;
                        }
                     }

                     distance = 0;
                     offset = 0;
                     // The vertical strips use an inclusive test in both directions, so the top
                     // strip is also repainted when cameraY has not changed.
                     if (cameraY <= prevCameraY) {
                        while(distance <= prevCameraY - cameraY) {
                           for(int col = left; col <= right; ++col) {
                              int buffer;
                              if ((buffer = (top + offset >> 2) * tilesPerRow + (col >> 2)) >= tileCount) {
                                 buffer %= tileCount;
                              }

                              int cell;
                              if ((cell = mapX + col - left + (mapY + offset) * mapWidth) < tileMap.length) {
                                 drawTile(tileGraphics[tileIndexes[buffer]], col & 3, top + offset & 3, tileMap[cell]);
                              }
                           }

                           distance += 16;
                           ++offset;
                        }
                     } else if (cameraY > prevCameraY) {
                        // Moving down repaints rows from the bottom edge upward.
                        while(distance <= cameraY - prevCameraY) {
                           for(int col = left; col <= right; ++col) {
                              int buffer;
                              if ((buffer = (bottom - offset >> 2) * tilesPerRow + (col >> 2)) >= tileCount) {
                                 buffer %= tileCount;
                              }

                              int cell;
                              if ((cell = mapX + col - left + (mapY - offset + screenTilesH) * mapWidth) < tileMap.length) {
                                 drawTile(tileGraphics[tileIndexes[buffer]], col & 3, bottom - offset & 3, tileMap[cell]);
                              }
                           }

                           distance += 16;
                           ++offset;
                        }
                     }
                  } catch (Exception e) {
                  }
               }
            } catch (Exception e) {
            }

            // Stores the camera for the next tick's choice of strips.
            prevCameraX = cameraX;
            prevCameraY = cameraY;
         } else if (subState == 18) {
            this.handleFireKey(GameCanvas.lastKeyState);
         }

      } catch (Exception e) {
      }
   }

   /**
    * Keys on simple menus: 4 and 8 move the cursor, and 16 acts on the selected caption id, first
    * by screen family and then, for confirmation pages 34 and 53, by page. Volume pages 43 and 59
    * use a separate key map. Keys are cleared afterwards, and false is returned only for an
    * ignored key.
    */
   private final boolean handleFireKey(int keyCode) {
      boolean handled = true;
      if (subState != 43 && subState != 59) {
         switch(keyCode) {
         case 4:
            prevMenuItem();
            break;
         case 8:
            nextMenuItem();
            break;
         case 16: {
            // Pages that navigate away set this false: setScreen has already replaced subState and
            // menuItems, and the second switch would otherwise act on the new page's item.
            boolean checkSubState = true;
            switch(screenState) {
            case 4:
               switch(menuItems[menuCursor]) {
               case 13:
                  // Id 13 toggles sound; turning it on starts the menu track (0) here and the game
                  // track (1) in state 6.
                  if (GameCanvas.isSoundEnabled()) {
                     GameCanvas.stopSound();
                     GameCanvas.setSoundEnabled(false);
                  } else {
                     GameCanvas.setSoundEnabled(true);
                     this.playSound((byte)0, true);
                  }
                  break;
               case 16:
                  // Ids 16 and 17 lay out the text area and open a paged list.
                  GlyphText.refreshPage(0, GameCanvas.screenWidth - (GameCanvas.screenWidth >> 2) - 6, (GameCanvas.screenHeight >> 1) - 20 - 3, (byte)2);
                  this.setScreen(4, 31);
                  break;
               case 17:
                  GlyphText.refreshPage(0, GameCanvas.screenWidth - (GameCanvas.screenWidth >> 2) - 6, (GameCanvas.screenHeight >> 1) - 20 - 3, (byte)2);
                  this.setScreen(4, 32);
                  break;
               case 26:
                  // Id 26 goes back to the page this menu was opened from.
                  if (subState == 42) {
                     this.setScreen(4, 40);
                  } else if (subState == 35) {
                     this.setScreen(4, 33);
                  } else {
                     this.setScreen(4, 30);
                  }

                  checkSubState = false;
                  break;
               case 27:
                  this.setScreen(4, 35);
                  checkSubState = false;
                  break;
               case 32:
                  // The table opens with no row blinking.
                  lastRankIndex = -1;
                  this.setScreen(4, 38);
                  break;
               case 33:
                  this.setScreen(4, 39);
                  break;
               case 46:
                  nameDone = false;
                  nameShift = false;
                  nameMode = false;
                  this.setScreen(4, 41);
                  break;
               case 54:
                  this.setScreen(4, 42);
                  break;
               case 55:
                  nameDone = false;
                  nameShift = false;
                  nameMode = true;
                  nameTyping = true;
                  this.setScreen(4, 41);
                  break;
               case 59:
                  this.setScreen(4, 43);
                  break;
               default:
                  break;
               }
               break;
            case 6:
               switch(menuItems[menuCursor]) {
               case 13:
                  if (GameCanvas.isSoundEnabled()) {
                     GameCanvas.stopSound();
                     GameCanvas.setSoundEnabled(false);
                  } else {
                     GameCanvas.setSoundEnabled(true);
                     this.playSound((byte)1, true);
                  }
                  break;
               case 16:
                  GlyphText.refreshPage(0, GameCanvas.screenWidth - (GameCanvas.screenWidth >> 2) - 6, (GameCanvas.screenHeight >> 1) - 20 - 3, (byte)2);
                  this.setScreen(6, 51);
                  break;
               case 17:
                  GlyphText.refreshPage(0, GameCanvas.screenWidth - (GameCanvas.screenWidth >> 2) - 6, (GameCanvas.screenHeight >> 1) - 20 - 3, (byte)2);
                  this.setScreen(6, 58);
                  break;
               case 21:
                  GameCanvas.stopSound();
                  // Id 21 reloads the front-end graphics behind a progress bar and returns to the
                  // main menu; id 25 starts a new game.
                  this.loadSplash(false);
                  this.setScreen(4, 30);
                  checkSubState = false;
                  break;
               case 25:
                  GameCanvas.stopSound();
                  this.setScreen(5, 11);
                  checkSubState = false;
                  break;
               case 26:
                  if (subState == 54) {
                     this.setScreen(6, 52);
                  } else {
                     this.setScreen(6, 50);
                  }

                  checkSubState = false;
                  break;
               case 27:
                  this.setScreen(6, 54);
                  checkSubState = false;
                  break;
               case 59:
                  this.setScreen(6, 59);
                  break;
               default:
                  break;
               }
               break;
            case 10:
               // Sound prompt: the first entry enables sound, any other entry disables it, and the
               // splash starts next.
               if (menuCursor == 0) {
                  GameCanvas.setSoundEnabled(true);
               } else {
                  GameCanvas.setSoundEnabled(false);
               }

               this.setScreen(3, 70);
               checkSubState = false;
               break;
            default:
               break;
            }

            // Confirmation pages, where 23 means yes and 24 means no.
            if (checkSubState) {
               switch(subState) {
               case 34:
                  switch(menuItems[menuCursor]) {
                  case 23:
                     // On the reset confirmation, yes restores the default table, saves it and
                     // shows it; on the quit confirmation, yes stops the sound and ends the main
                     // loop, which exits the program.
                     if (showEndMenu) {
                        initHighscores();
                        saveData(false, true, false);
                        this.setScreen(4, 38);
                     } else {
                        GameCanvas.stopSound();
                        GameCanvas.setSoundEnabled(false);
                        this.gameLoopRunning = false;
                     }
                     break;
                  case 24:
                     // No returns to the table or to the main menu, clearing the flag that chose
                     // this confirmation.
                     if (showEndMenu) {
                        showEndMenu = false;
                        this.setScreen(4, 38);
                     } else {
                        showObjectMenu = false;
                        this.setScreen(4, 30);
                     }
                     break;
                  default:
                     break;
                  }
                  break;
               case 53:
                  switch(menuItems[menuCursor]) {
                  // In game, yes abandons play for the main menu after reloading the front-end
                  // graphics, and no goes back to the pause menu.
                  case 23:
                     GameCanvas.stopSound();
                     this.loadSplash(false);
                     this.setScreen(4, 30);
                     break;
                  case 24:
                     this.setScreen(6, 50);
                     break;
                  default:
                     break;
                  }
                  break;
               default:
                  break;
               }
            }
            break;
         }
         default:
            handled = false;
            break;
         }

         clearKeys();
         return handled;
      }

      // volume screen
      switch(keyCode) {
      case 1:
         this.decreaseVolume();
         break;
      case 2:
         this.increaseVolume();
         break;
      case 16:
         // Fire saves the volume to record 2 and returns to the sound page of the same screen
         // family.
         saveData(false, false, true);
         if (screenState == 6) {
            this.setScreen(6, 54);
         } else {
            this.setScreen(4, 35);
         }
         break;
      default:
         break;
      }

      // Every key counts as handled on the volume pages.
      return true;
   }

   /**
    * Soft keys on text pages 38 and 60. On page 60 before any upload, -7 runs submitScore on this
    * thread and builds the result text; elsewhere -7 moves on from the table. -6 skips the upload
    * or, on a table with no new row, asks whether to reset the table.
    */
   private final boolean handleSoftKeys(int keyCode) {
      boolean handled = true;
      switch(keyCode) {
      case -7:
         if (subState == 60 && scoreSubmitState == -1) {
            scoreSubmitState = 0;
            this.menuLoopRunning = true;
            // A render thread paints the connecting stage while the blocking post runs on this
            // thread.
            renderThread = new Thread(this);
            renderThread.start();
            submitScore();
            this.menuLoopRunning = false;
            renderThread = null;
            scoreSubmitState = 1;
            // Result 64 shows the rank text; otherwise the result code itself is passed as the
            // caption id.
            if (submitResult == 64) {
               textLines = GlyphText.wrapLines((byte)0, GlyphText.encodeText((byte)0, ("You are ranked " + rankPosition + " out of " + totalPlayers + ".").getBytes()), GameCanvas.screenWidth - 20);
            } else {
               textLines = GlyphText.getTextLines((byte)0, submitResult, GameCanvas.screenWidth - 20);
            }
         } else if (screenState == 4) {
            this.setScreen(4, 40);
         } else if (lastRankIndex == 0 && scoreSubmitState == -1 && highscoreUploadEnabled) {
            scoreSubmitState = -1;
            textLines = GlyphText.getTextLines((byte)0, 62, GameCanvas.screenWidth - 20);
            this.setScreen(6, 60);
         } else {
            this.setScreen(6, 18);
         }
         break;
      case -6:
         if (subState == 60 && scoreSubmitState == -1) {
            this.setScreen(6, 18);
         } else if (lastRankIndex == -1) {
            showEndMenu = true;
            this.setScreen(4, 34);
         }
         break;
      default:
         handled = false;
      }

      clearKeys();
      return handled;
   }

   /**
    * Keys on the main menu (30) and pause menu (50): 4 and 8 move the cursor and 16 acts on the
    * selected id; only fire clears the keys here, and other keys return false.
    */
   private final boolean handleMenuKey(int keyCode) {
      boolean handled = true;
      switch(keyCode) {
      case 4:
         prevMenuItem();
         break;
      case 8:
         nextMenuItem();
         break;
      case 16:
         switch(menuItems[menuCursor]) {
         // 15 starts a new game, 18 opens the info page of the current family, 19 opens the quit
         // confirmation, 21 the abandon confirmation, 22 resumes play and 34 opens options.
         case 15:
            GameCanvas.stopSound();
            this.setScreen(5, 11);
            break;
         case 18:
            if (screenState == 4) {
               this.setScreen(4, 33);
            } else {
               this.setScreen(6, 52);
            }
            break;
         case 19:
            showObjectMenu = true;
            this.setScreen(4, 34);
            break;
         case 21:
            this.setScreen(6, 53);
            showObjectMenu = false;
            break;
         case 22:
            paused = false;
            this.setScreen(5, 12);
            break;
         case 34:
            this.setScreen(4, 40);
         }

         clearKeys();
         break;
      default:
         handled = false;
      }

      return handled;
   }

   /**
    * Paged text lists: 4 and 8 move listCursor within 0..listMax and reload that page, and fire
    * returns to the info page. Pages 32 and 58 read menuListsA; every other page reads menuListsB.
    */
   private final boolean handleNavKey(int keyCode) {
      boolean handled = true;
      boolean changed = false;
      switch(keyCode) {
      case 4:
         if (listCursor != 0) {
            --listCursor;
            changed = true;
         }
         break;
      case 8:
         if (listCursor != listMax) {
            ++listCursor;
            changed = true;
         }
         break;
      case 16:
         if (screenState == 4) {
            this.setScreen(4, 33);
         } else {
            this.setScreen(6, 52);
         }

         clearKeys();
         break;
      default:
         handled = false;
      }

      if (changed) {
         if (subState != 32 && subState != 58) {
            menuLines = GlyphText.getTextLines((byte)0, menuListsB[listCursor][0], GameCanvas.screenWidth - 20);
            menuLabels[0] = GlyphText.labels[menuListsB[listCursor][0]];
            textLines = GlyphText.getTextLines((byte)2, menuListsB[listCursor][1], GameCanvas.screenWidth - 20);
            menuSelectedIndex = menuListsB[listCursor][1];
         } else {
            menuLines = GlyphText.getTextLines((byte)0, menuListsA[listCursor][0], GameCanvas.screenWidth - 20);
            menuLabels[0] = GlyphText.labels[menuListsA[listCursor][0]];
            textLines = GlyphText.getTextLines((byte)2, menuListsA[listCursor][1], GameCanvas.screenWidth - 20);
            menuSelectedIndex = menuListsA[listCursor][1];
         }
      }

      return handled;
   }

   /**
    * Reads lastKeyCode rather than keyState: digit key codes 48-57 come back unchanged, and every
    * other code, -5 included, gives -2.
    */
   private static byte readDigitKey() {
      switch(GameCanvas.lastKeyCode) {
      case -5:
         return -2;
      case 48:
         return 48;
      case 49:
         return 49;
      case 50:
         return 50;
      case 51:
         return 51;
      case 52:
         return 52;
      case 53:
         return 53;
      case 54:
         return 54;
      case 55:
         return 55;
      case 56:
         return 56;
      case 57:
         return 57;
      default:
         return -2;
      }
   }

   /**
    * Ends the main loop; run then destroys the MIDlet.
    */
   public final void requestExit() {
      this.gameLoopRunning = false;
   }

   /**
    * Acts only on the first start and only while visible. State 2 is set before the threads start,
    * so the render thread paints the load bar while the loader thread runs loadResources.
    */
   public final void startGame() {
      if (!initialized && !hidden) {
         this.setScreen(2, -1);
         renderThread = new Thread(this);
         renderThread.start();
         loadThread = new Thread(this);
         loadThread.start();
      }
   }

   /**
    * Lays out a menu with the cursor on the given entry. Front-end pages without showEndMenu sit
    * low, under the title art; other pages start near the middle. On a 176x208 screen the front
    * end gets top 122, height 56, five visible rows, and width 106 at left 35.
    */
   private static void showMenu(byte[] items, int cursor) {
      menuItems = items;
      menuCursor = (byte)cursor;
      if (screenState == 4 && !showEndMenu) {
         menuTop = GameCanvas.screenHeight - (GameCanvas.screenHeight >> 1) + 18;
      } else {
         menuTop = (GameCanvas.screenHeight >> 1) - 18;
      }

      menuWidth = GameCanvas.screenWidth - 70;
      menuHeight = GameCanvas.screenHeight - menuTop - 30;
      // The menu is never less than one row high.
      if (menuHeight < 10) {
         menuHeight = 10;
      }

      menuVisibleCount = (byte)(menuHeight / 10);
      if (menuItems.length * 10 > menuHeight) {
         menuVisibleCount = (byte)(menuHeight / 10);
      }

      menuLeft = (byte)((GameCanvas.screenWidth >> 1) - (menuWidth >> 1));
      menuScrollOffset = 0;
      if (menuItems.length > menuVisibleCount) {
         // Only lists longer than the visible rows get a spacing: 7 items in 5 rows give 56 / 3 =
         // 18.
         menuItemSpacing = (byte)(menuHeight / (menuItems.length - menuVisibleCount + 1));
      }

      menuLeft = (GameCanvas.screenWidth >> 1) - (menuWidth >> 1);
      menuScrollOffset = 0;
   }

   /**
    * Same layout as showMenu, but the cursor always starts at 0, showEndMenu is not consulted, and
    * menuVisibleCount changes only when the items overflow the height.
    */
   private static void showPlainMenu(byte[] items, int cursor) {
      menuItems = items;
      menuCursor = 0;
      if (screenState == 4) {
         menuTop = GameCanvas.screenHeight - (GameCanvas.screenHeight >> 1) + 18;
      } else {
         menuTop = (GameCanvas.screenHeight >> 1) - 18;
      }

      menuWidth = GameCanvas.screenWidth - 70;
      menuHeight = GameCanvas.screenHeight - menuTop - 30;
      if (menuHeight < 10) {
         menuHeight = 10;
      }

      if (menuItems.length * 10 > menuHeight) {
         menuVisibleCount = (byte)(menuHeight / 10);
      }

      menuLeft = (GameCanvas.screenWidth >> 1) - (menuWidth >> 1);
      menuScrollOffset = 0;
      if (menuItems.length > menuVisibleCount) {
         menuItemSpacing = (byte)(menuHeight / (menuItems.length - menuVisibleCount + 1));
      }

   }

   /**
    * Sets up a spiral wipe of blocks one tenth of the screen; 176x208 gives 17x20 px. The path
    * runs right, down, left and up, and each turn pulls one bound in by a block so it winds
    * inward. At game start (openingWipe) the steps are only counted here, so drawWipe can
    * unwind them. At game end the end-screen graphics load instead.
    */
   private void initWipe() {
      wipeX = 0;
      wipeY = 0;
      wipeBlockW = GameCanvas.screenWidth / 10;
      wipeBlockH = GameCanvas.screenHeight / 10;
      wipeMaxX = GameCanvas.screenWidth - wipeBlockW;
      wipeMaxY = GameCanvas.screenHeight - wipeBlockH;
      // Starts one block left of the screen, so the first turn, at the right edge, raises the left
      // bound to 0.
      wipeMinX = -wipeBlockW;
      wipeMinY = 0;
      wipeStepX = wipeBlockW;
      wipeStepY = 0;
      gameRunning = true;
      animationStep = 0;
      if (openingWipe) {
         // count the steps of the spiral wipe
         do {
            ++animationStep;
            // Turn rules shared with drawWipe: on passing a bound, the position snaps back to it,
            // the direction turns clockwise, and the bound on the opposite side moves in by one
            // block.
            if (wipeX > wipeMaxX) {
               wipeStepY = (byte)wipeBlockH;
               wipeStepX = 0;
               wipeX = wipeMaxX;
               wipeMinX += wipeBlockW;
            } else if (wipeX < wipeMinX) {
               wipeStepY = (byte)(-wipeBlockH);
               wipeStepX = 0;
               wipeX = wipeMinX;
               wipeMaxX -= wipeBlockW;
            } else if (wipeY > wipeMaxY) {
               wipeStepY = 0;
               wipeStepX = (byte)(-wipeBlockW);
               wipeY = wipeMaxY;
               wipeMinY += wipeBlockH;
            } else if (wipeY < wipeMinY) {
               wipeStepY = 0;
               wipeStepX = (byte)wipeBlockW;
               wipeY = wipeMinY;
               wipeMaxY -= wipeBlockH;
            }

            wipeX += wipeStepX;
            wipeY += wipeStepY;
         } while(wipeMaxX > wipeMinX);

         // The path is reset because drawWipe replays it from the start on every paint.
         wipeX = 0;
         wipeY = 0;
         wipeStepX = wipeBlockW;
         wipeStepY = 0;
         wipeMaxX = GameCanvas.screenWidth - wipeBlockW;
         wipeMaxY = GameCanvas.screenHeight - wipeBlockH;
         wipeMinX = -wipeBlockW;
         wipeMinY = 0;
      } else {
         menuLoaded = false;
         // Loads /pf9 into the tile sheet and sprite slot 1 while the render thread keeps
         // painting. menuLoaded tells drawWipe the load is done.
         this.menuLoopRunning = true;
         renderThread = new Thread(this);
         renderThread.start();
         SpriteAnimator.clearFrame(1);
         byte[][][] blocks = GlyphText.loadResourceBlocks("/pf9");
         GlyphText.drawImageStream(GameCanvas.sprites[0].getGraphics(), 0, 0, blocks[2][1], blocks[1][1], 5);
         SpriteAnimator.loadFrames(1, blocks[0][1]);
         System.gc();
         this.menuLoopRunning = false;
         renderThread = null;
         System.gc();
         menuLoaded = true;
      }
   }

   /**
    * Switches the screen family and page. State entry actions run only when the state changes, and
    * page setup only when sub differs and is not -1, so passing -1 keeps the page and a repeated
    * call does nothing. Page setups may call setScreen again, as new game (11) does to reach the
    * wipe.
    */
   public final void setScreen(int state, int sub) {
      boolean changed = false;
      if (screenState != state) {
         screenState = (byte)state;
         changed = true;
      }

      if (changed) {
         switch(screenState) {
         case 2:
            loadProgress = 0;
            break;
         case 3:
            this.playSound((byte)0, true);
            break;
         case 4:
            // Restarts the menu track only when another track is playing.
            if (GameCanvas.getCurrentSound() != 0) {
               this.playSound((byte)0, true);
            }

            paused = false;
            break;
         case 5:
            System.gc();
            break;
         case 6:
            paused = true;
            break;
         // State 8 stops both loops, which ends the program.
         case 8:
            GameCanvas.stopSound();
            this.gameLoopRunning = false;
            this.menuLoopRunning = false;
            break;
         // State 10, the sound prompt, ends the startup render thread and marks the game
         // initialized.
         case 10:
            this.menuLoopRunning = false;
            showMenu(menuTitle, 0);
            initialized = true;
            break;
         default:
            break;
         }
      }

      changed = false;
      if (subState != sub && sub != -1) {
         subState = (byte)sub;
         changed = true;
      }

      if (changed) {
         switch(subState) {
         case 11:
            // New game: loads level 0 behind the progress bar, resets the world, draws the whole
            // view and moves to the opening wipe. screenState is already 5, so the nested call
            // only sets up page 56.
            this.loadLevel(0);
            this.gameWorld.loadLevel((byte)0);
            GameWorld.resetGame();
            updateCamera(SpriteAnimator.playerX, SpriteAnimator.playerY);
            this.renderViewport();
            // -1 keeps drawWipe on the spiral until a closing wipe sets the timer.
            bustedTimer = -1;
            GameWorld.modeTicks = 0;
            openingWipe = true;
            this.gameWorld.spawnEntities();

            for(byte i = 0; i < GameWorld.entityTable.length; ++i) {
               GameWorld.entityTable[i][4] = -1;
            }

            if (GameCanvas.getCurrentSound() != 1) {
               this.playSound((byte)1, true);
            }

            this.setScreen(5, 56);
            return;
         case 12:
            if (GameCanvas.getCurrentSound() != 1) {
               this.playSound((byte)1, true);
            }

            gameRunning = true;
            paused = false;
            return;
         case 18:
            showMenu(menuSettings, 0);
            return;
         case 30:
            if (GameCanvas.getCurrentSound() != 0) {
               this.playSound((byte)0, true);
            }

            showPlainMenu(menuMain, 0);
            return;
         // Paged lists start on their first page, with its heading and text loaded.
         case 31:
         case 51:
            listMax = (byte)(menuListsB.length - 1);
            listCursor = 0;
            menuLines = GlyphText.getTextLines((byte)0, menuListsB[listCursor][0], GameCanvas.screenWidth - 20);
            menuLabels[0] = GlyphText.labels[menuListsB[listCursor][0]];
            textLines = GlyphText.getTextLines((byte)2, menuListsB[listCursor][1], GameCanvas.screenWidth - 20);
            menuSelectedIndex = menuListsB[listCursor][1];
            return;
         case 32:
         case 58:
            listMax = (byte)(menuListsA.length - 1);
            listCursor = 0;
            menuLines = GlyphText.getTextLines((byte)0, menuListsA[listCursor][0], GameCanvas.screenWidth - 20);
            menuLabels[0] = GlyphText.labels[menuListsA[listCursor][0]];
            textLines = GlyphText.getTextLines((byte)2, menuListsA[listCursor][1], GameCanvas.screenWidth - 20);
            menuSelectedIndex = menuListsA[listCursor][1];
            return;
         case 33:
            if (GameCanvas.getCurrentSound() != 0) {
               this.playSound((byte)0, true);
            }

            showMenu(menuMessage, 0);
            return;
         case 34:
         case 53:
            showMenu(menuDifficulty, 1);
            return;
         case 35:
         case 54:
            showMenu(menuGameA, 0);
            return;
         case 37:
            listMax = 0;
            listCursor = 0;
            menuLines = GlyphText.getTextLines((byte)0, menuPrompt[0], GameCanvas.screenWidth - 20);
            menuLabels[0] = GlyphText.labels[menuPrompt[0]];
            textLines = GlyphText.getTextLines((byte)2, menuPrompt[1], GameCanvas.screenWidth - 20);
            menuSelectedIndex = menuPrompt[1];
            return;
         case 38:
            // The table page clears showEndMenu and resets the upload stage.
            showEndMenu = false;
            scoreSubmitState = -1;
            return;
         case 39:
            codeEntered = false;
            // Code entry starts empty, with room for four digits.
            codeBuffer = new byte[4];
            codeLength = 0;
            return;
         case 40:
            if (referEnabled) {
               showMenu(menuOptionsOn, 0);
               return;
            }

            showMenu(menuOptionsOff, 0);
            break;
         case 41:
            // The name text starts empty on every visit.
            nameBuffer = new StringBuffer();
            nameBoxX = GameCanvas.screenWidth - 99 >> 1;
            // Centres the 99x44 keyboard horizontally. Vertically it sits 42 px lower than
            // centred. Example for height 208: 82 + 12 + 30 = 124.
            nameBoxY = (GameCanvas.screenHeight - 44 >> 1) + 12 + 30;
            return;
         case 42:
            showMenu(menuNameEntry, 0);
            return;
         case 50:
            showPlainMenu(menuScreenA, 0);
            return;
         case 52:
            if (GameCanvas.getCurrentSound() != 1) {
               this.playSound((byte)1, true);
            }

            showMenu(menuMessage, 0);
            return;
         case 56:
            this.initWipe();
            return;
         case 57:
            // Initials are asked for only when the score beats the fifth row; every letter starts
            // at 'A'.
            if (GameWorld.score > highscoreScores[4]) {
               nameEntryActive = true;
            }

            for(byte i = 0; i < 3; ++i) {
               nameLetters[i] = 65;
            }

            nameCharacter = 65;
            nameCursor = 0;
            return;
         case 70:
            // Splash page 70 prepares page 5 of menuListsB and rewraps its text to 126 px.
            GlyphText.refreshPage(0, GameCanvas.screenWidth - (GameCanvas.screenWidth >> 2) - 6, (GameCanvas.screenHeight >> 1) - 20 - 3, (byte)2);
            listMax = (byte)(menuListsB.length - 1);
            listCursor = 5;
            menuLines = GlyphText.getTextLines((byte)0, menuListsB[listCursor][0], GameCanvas.screenWidth - 20);
            menuLabels[0] = GlyphText.labels[menuListsB[listCursor][0]];
            textLines = GlyphText.getTextLines((byte)2, menuListsB[listCursor][1], GameCanvas.screenWidth - 20);
            menuSelectedIndex = menuListsB[listCursor][1];
            if (listCursor > 4) {
               textLines = GlyphText.getTextLines((byte)2, menuListsB[listCursor][1], 126);
            }

            menuSelectedIndex = menuListsB[listCursor][1];
            return;
         case 71:
            // The title page restarts the splash counter.
            splashTimer = 0;
            return;
         default:
            break;
         }
      }

   }

   /**
    * Draws a menu page: black background, the title art on front-end pages, an optional header
    * label with a rule under it, a cursor sprite on both sides of the selected row, and the items
    * clipped to the menu box. Volume pages 43 and 59 draw a bar instead of items.
    */
   private final void drawMenu(Graphics g, int headerLabel) {
      g.setColor(0);
      g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      int frame = 3;
      int sheet = 6;
      int animation = 3;
      // Cursor sprite: sheet 6 in game, sheet 0 on the prompt and front-end pages.
      if (screenState == 10 || showEndMenu) {
         sheet = 0;
         frame = 2;
         animation = 1;
      }

      if (screenState == 4 && !showEndMenu) {
         sheet = 0;
         animation = 1;
         frame = 2;

         try {
            Image title = Image.createImage("/crank.png");
            g.drawImage(title, (GameCanvas.screenWidth - title.getWidth()) / 2, 10, 0);
         } catch (IOException e) {
            e.printStackTrace();
         }

         this.gameWorld.drawAnimated(g, 0, 0, 1, 0, GameCanvas.centerX, 85);
         GameCanvas.resetClip(g);
         GlyphText.drawLabel(g, (byte)1, 0, GameCanvas.screenHeight - 26);
         GlyphText.drawLabel(g, (byte)1, 1, GameCanvas.screenHeight - 19);
         GlyphText.drawLetters(g, GlyphText.titles[2], (GameCanvas.screenWidth + 28 - GlyphText.titles[2].length() * 11) / 2, GameCanvas.screenHeight - 12);
      }

      if (subState != 43 && subState != 59) {
         int top = menuTop;
         g.setColor(0);
         g.fillRect(menuLeft, menuTop, menuWidth, menuHeight);
         if (headerLabel >= 0) {
            GlyphText.drawLabel(g, (byte)0, headerLabel, top);
            top += 10;
            g.setColor(16225309);
            g.fillRect(menuLeft, top + 1, menuWidth, 1);
            ++top;
         }

         // Keeps the selected row visible by shifting one row per paint: with 5 visible rows,
         // cursor 5 and offset 0, 5 > 4, so the offset becomes -1 and the cursor is drawn on row
         // 4.
         if (menuCursor > menuVisibleCount - menuScrollOffset - 1) {
            --menuScrollOffset;
         }

         if (menuCursor < -menuScrollOffset) {
            ++menuScrollOffset;
         }

         this.gameWorld.drawFrame(g, sheet, 0, animation, frame, menuLeft - 8, top + 6 + (menuCursor + menuScrollOffset) * 10, 0);
         this.gameWorld.drawFrame(g, sheet, 0, animation, frame, menuLeft + menuWidth + 8, top + 6 + (menuCursor + menuScrollOffset) * 10, 0);

         for(int i = 0; i < menuItems.length; ++i) {
            int itemY = top + (i + menuScrollOffset) * 10;
            // The first item on the sound pages is drawn as caption 13 or 14 to show the current
            // sound state.
            if (subState != 35 && subState != 54 || i != 0) {
               GlyphText.drawCaption(g, (byte)0, menuItems[i], GameCanvas.centerX, itemY, (byte)1, menuLeft, top, menuLeft + menuWidth, top + menuHeight);
            } else {
               GlyphText.drawCaption(g, (byte)0, 13 + (GameCanvas.isSoundEnabled() ? 1 : 0), GameCanvas.centerX, itemY, (byte)1, menuLeft, top, menuLeft + menuWidth, top + menuHeight);
            }
         }
         return;
      }

      // volume bar
      int barY = menuTop + 10;
      GlyphText.drawLabel(g, (byte)0, 59, barY);
      barY += 14;
      // The bar width rounds the volume up to tens: 75 gives (10 - 25 / 10) * 10 = 80, and 100
      // gives 100; the fill is 3 px narrower so it stays inside the frame.
      int barWidth = (10 - (100 - GameCanvas.volume) / 10) * 10;
      g.setColor(16225309);
      g.drawRect(GameCanvas.centerX - 50, barY, 100, 5);
      g.setColor(15975754);
      g.fillRect(GameCanvas.centerX - 50 + 2, barY + 2, barWidth - 3, 2);
   }

   /**
    * Centres the view on the given point and clamps it to the map: a 40-cell-wide map on a 176 px
    * screen allows camera x from 0 to 464. The upper clamp runs last, so a map narrower than the
    * screen gives a negative camera. The change since the previous call moves scrollDx and
    * scrollDy the opposite way, and SpriteAnimator gets the same camera.
    */
   public static void updateCamera(int x, int y) {
      cameraX = x - GameCanvas.centerX;
      cameraY = y - GameCanvas.centerY;
      cameraX = Math.max(cameraX, 0);
      cameraY = Math.max(cameraY, 0);
      cameraX = Math.min(cameraX, (mapWidth << 4) - GameCanvas.screenWidth);
      cameraY = Math.min(cameraY, (mapHeight << 4) - GameCanvas.screenHeight);
      // menuX is -1 only before the first call, when there is no previous position to compare.
      if (menuX != -1) {
         scrollDx += menuX - cameraX;
         scrollDy += menuY - cameraY;
      }

      menuX = cameraX;
      menuY = cameraY;
      SpriteAnimator.cameraX = cameraX;
      SpriteAnimator.cameraY = cameraY;
   }

   /**
    * Full redraw of the ring. The camera is snapped down to a cell boundary and the remainder
    * becomes the scroll: camera x 37 gives 32 and scrollDx -5. Every buffer is filled from the map
    * at the snapped position, then the camera is restored (32 - (-5) = 37) while prevCamera keeps
    * the snapped value.
    */
   private void renderViewport() {
      try {
         scrollDx = cameraX;
         scrollDy = cameraY;
         cameraX = cameraX >> 4 << 4;
         cameraY = cameraY >> 4 << 4;
         prevCameraX = cameraX;
         prevCameraY = cameraY;
         scrollDx = cameraX - scrollDx;
         scrollDy = cameraY - scrollDy;
         int mapX = cameraX >> 4;
         int mapY = cameraY >> 4;

         int buffer;
         for(int row = 0; row < tileRows; ++row) {
            // Buffer slot (row, col) holds map cells mapX + 4 * col to 4 * col + 3 across and mapY
            // + 4 * row to 4 * row + 3 down.
            for(int col = 0; col < tilesPerRow && (buffer = row * tilesPerRow + col) < tileCount; ++col) {
               for(int x = 0; x < 4; ++x) {
                  for(int y = 0; y < 4; ++y) {
                     int cell;
                     if ((cell = mapX + (col << 2) + x + (mapY + (row << 2) + y) * mapWidth) < tileMap.length) {
                        drawTile(tileGraphics[tileIndexes[buffer]], x, y, tileMap[cell] & 255);
                     }
                  }
               }
            }
         }

         cameraX -= scrollDx;
         cameraY -= scrollDy;
         SpriteAnimator.cameraX = cameraX;
         SpriteAnimator.cameraY = cameraY;
         this.repaint();
         this.serviceRepaints();
      } catch (Exception e) {
      }
   }

   /**
    * Draws one map tile into a ring buffer. It clips to the 16x16 cell and offsets the whole sheet
    * so the wanted tile lands in the clip. Sheet 0 has 11 tiles per row, so tile 25 comes from
    * column 3, row 2, at source (48, 32); bit 7 is dropped first.
    */
   private static void drawTile(Graphics g, int col, int row, int tile) {
      try {
         tile &= 127;
         GameCanvas.setClipRect(g, col << 4, row << 4, 16, 16);
         g.drawImage(GameCanvas.sprites[0], (col << 4) - (tile % 11 << 4), (row << 4) - (tile / 11 << 4), Graphics.TOP | Graphics.LEFT);
      } catch (Exception e) {
      }
   }

   /**
    * Draws every ring slot's image at the scroll offset: slot i goes to column i % tilesPerRow and
    * row i / tilesPerRow, 64 px apart.
    */
   private static void drawTileImages(Graphics g, int x, int y, int unused) {
      g.setColor(0);
      GameCanvas.resetClip(g);
      GameCanvas.setClipRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      int i = 0;

      try {
         while(i < tileImages.length) {
            g.drawImage(tileImages[tileIndexes[i] & 255], x + (i % tilesPerRow << 6), y + (i / tilesPerRow << 6), Graphics.TOP | Graphics.LEFT);
            ++i;
         }
      } catch (Exception e) {
      }
   }

   /**
    * Returns {encoding byte chosen by bit 7, tile number 0-127} for the cell containing the pixel;
    * an index outside the map is caught and leaves both values 0.
    */
   private static byte[] tileAt(int x, int y) {
      byte[] result = new byte[2];

      try {
         int cell = (x >> 4) + (y >> 4) * mapWidth;
         result[0] = tileEncodings[(tileMap[cell] & 128) >> 7];
         result[1] = (byte)(tileMap[cell] & 127);
      } catch (Exception e) {
      }

      return result;
   }

   /**
    * Points outside the map are blocked. Otherwise a point is blocked when its own tile, the tile
    * one pixel left or the tile one pixel up has a number above the level's limit. useThreshold
    * picks GameWorld.SHOT_TILE_LIMIT, otherwise WALK_TILE_LIMIT; at x or y 0 the missing neighbour
    * is the tile itself.
    */
   public static boolean isBlocked(int x, int y, boolean useThreshold) {
      if (x >= 0 && y >= 0 && x < mapWidth << 4 && y < mapHeight << 4) {
         byte[] here = tileAt(x, y);
         byte[] left = here;
         byte[] above = here;
         if (x > 0) {
            left = tileAt(x - 1, y);
         }

         if (y > 0) {
            above = tileAt(x, y - 1);
         }

         byte limit;
         if (useThreshold) {
            limit = GameWorld.SHOT_TILE_LIMIT[levelIndex];
         } else {
            limit = GameWorld.WALK_TILE_LIMIT[levelIndex];
         }

         return here[1] > limit || left[1] > limit || above[1] > limit;
      } else {
         return true;
      }
   }

   /**
    * Draws the play scene in layers, back to front: ring buffers, static objects, particles, world
    * sprites, effects, HUD, popups, score and time. During the wipe the particles and effects are
    * left out and the time shows 0; on page 11 nothing is drawn.
    */
   private final void drawGame(Graphics g) {
      try {
         if (subState == 56) {
            drawTileImages(g, scrollDx, scrollDy, 0);
            this.renderObjects(g);
            this.gameWorld.renderWorld(g, false);
            this.gameWorld.drawHud(g);
            GameWorld.drawPopups(g);
            GameWorld.drawScore(g);
            GameWorld.drawTime(g, 0, true, (byte)0, GameCanvas.screenWidth - 5, 10, (byte)2);
            return;
         }

         if (subState == 11) {
            return;
         }

         drawTileImages(g, scrollDx, scrollDy, 0);
         this.renderObjects(g);
         this.gameWorld.drawParticles(g);
         this.gameWorld.renderWorld(g, true);
         this.gameWorld.drawEffects(g, 6, 0);
         this.gameWorld.drawHud(g);
         GameWorld.drawPopups(g);
         GameWorld.drawScore(g);
         GameWorld.drawTime(g, GameWorld.frameCount / 10, true, (byte)0, GameCanvas.screenWidth - 5, 10, (byte)2);
         // When frameCount / 10 passes 120 times scoreScale (above 120 for scale 1, above 240 for
         // scale 2), scoreScale rises and the banner restarts.
         if (GameWorld.frameCount / 10 > 120 * GameWorld.scoreScale) {
            rampageActive = true;
            rampageTextX = 15 + GameCanvas.centerX - 2;
            rampageTextY = 0;
            rampageTextEndX = 15 + GameCanvas.centerX + 2;
            rampageTextEndY = GameCanvas.screenHeight;
            ++GameWorld.scoreScale;
         }

         // The label drops from the top and the number rises from the bottom in steps of up to 20
         // px, each step setting rampageTimer to 10. Once both are centred and the timer runs out,
         // the label moves left and the number right by 20 px per paint until one of them leaves
         // the screen.
         if (rampageActive) {
            if (rampageTextX < 0 || rampageTextEndX > GameCanvas.screenWidth) {
               rampageActive = false;
            }

            if (rampageTimer >= 0) {
               --rampageTimer;
            }

            if (rampageTextY < GameCanvas.centerY) {
               rampageTextY += GameCanvas.centerY - rampageTextY > 20 ? 20 : GameCanvas.centerY - rampageTextY;
               rampageTimer = 10;
            } else if (rampageTimer <= 0) {
               rampageTextX -= 20;
            }

            if (rampageTextEndY > GameCanvas.centerY) {
               rampageTextEndY -= rampageTextEndY - GameCanvas.centerY > 20 ? 20 : rampageTextEndY - GameCanvas.centerY;
               rampageTimer = 10;
            } else if (rampageTimer <= 0) {
               rampageTextEndX += 20;
            }

            GlyphText.drawLabel(g, (byte)0, 66, rampageTextY);
            GlyphText.drawLetters(g, String.valueOf(GameWorld.scoreScale), rampageTextEndX + 10, rampageTextEndY);
         }

         // modeTicks counts the paints left for the overlay image, one per paint.
         if (GameWorld.modeTicks > 0) {
            try {
               Image rampage = Image.createImage("/rampage.png");
               g.drawImage(rampage, (GameCanvas.screenWidth - rampage.getWidth()) / 2, (GameCanvas.screenHeight - rampage.getHeight()) / 2, 0);
               --GameWorld.modeTicks;
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

         if (!paused) {
            this.gameWorld.drawFrame(g, 6, 0, 3, 10, GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3, 0);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Draws a progress box from a style array laid out as in boxStyle: background, then bar, then
    * border. A centred 64x5 box at (88, 104) starts at (56, 102); with the inset flag, a fill of
    * 32 paints 29x2 px from (58, 104). A nonzero style[6] fills upward from the bottom instead.
    */
   public static void drawBox(Graphics g, int[] style, int x, int y, int fill) {
      int boxX = x;
      int boxY = y;

      try {
         if (style[7] == 2) {
            boxX = x - style[3];
         } else if (style[7] == 1) {
            boxX = x - (style[3] >> 1);
            boxY = y - (style[4] >> 1);
         }

         GameCanvas.setClipRect(g, boxX, boxY, style[3] + 1, style[4] + 1);
         g.setColor(style[0]);
         g.fillRect(boxX, boxY, style[3], style[4]);
         g.setColor(style[2]);
         int inset = 0;
         int shrink = 0;
         if (style[5] > 0) {
            inset = 2;
            shrink = 3;
         }

         if (style[6] == 0) {
            g.fillRect(boxX + inset, boxY + inset, fill - shrink, style[4] - shrink);
         } else {
            g.fillRect(boxX + inset, boxY + style[4] - fill + inset, style[3] - shrink, fill - shrink);
         }

         g.setColor(style[1]);
         g.drawRect(boxX, boxY, style[3], style[4]);
      } catch (Exception e) {
      }

   }

   /**
    * Drops both the pending and the held key, so one press acts only once.
    */
   public static void clearKeys() {
      GameCanvas.keyState = -1;
      GameCanvas.lastKeyState = -1;
   }

   /**
    * Writes the chosen data: record 1 holds the five unlock flags, record 0 the scores, then the
    * times, then 15 name bytes, and record 2 the volume. loadResources reads record 0 back as 20,
    * 20 and 15 bytes, so the two layouts must stay in step.
    */
   private static void saveData(boolean saveUnlocks, boolean saveHighscores, boolean saveVolume) {
      if (saveUnlocks) {
         byte[] unlocks = new byte[5];

         for(byte i = 0; i < 5; ++i) {
            unlocks[i] = levelUnlocked[i];
         }

         GlyphText.saveRecord(unlocks, 1);
      }

      if (saveHighscores) {
         byte[] names = new byte[15];

         for(byte i = 0; i < 5; ++i) {
            names[i * 3] = highscoreNames[i][0];
            names[i * 3 + 1] = highscoreNames[i][1];
            names[i * 3 + 2] = highscoreNames[i][2];
         }

         byte[] scores = GlyphText.intsToBytes(highscoreScores);
         byte[] times = GlyphText.intsToBytes(highscoreTimes);
         byte[] record = new byte[scores.length + times.length + names.length];

         for(int i = 0; i < scores.length; ++i) {
            record[i] = scores[i];
         }

         for(int i = 0; i < times.length; ++i) {
            record[scores.length + i] = times[i];
         }

         for(int i = 0; i < names.length; ++i) {
            record[scores.length + times.length + i] = names[i];
         }

         GlyphText.saveRecord(record, 0);
      }

      if (saveVolume) {
         GlyphText.saveRecord(GlyphText.intsToBytes(new int[]{GameCanvas.volume}), 2);
      }

   }

   /**
    * Startup load on the loader thread while the render thread paints the bar. It loads saved data
    * first, writing defaults for each missing record, then glyphs, sprite sheets, sounds,
    * front-end graphics and the scroll ring; finally the bar counts to 100.
    */
   private final void loadResources() {
      Runtime.getRuntime();

      try {
         try {
            byte[] unlocks;
            if ((unlocks = GlyphText.loadRecord(1)) != null) {
               for(byte i = 0; i < 5; ++i) {
                  levelUnlocked[i] = unlocks[i];
               }
            } else {
               for(byte i = 0; i < 5; ++i) {
                  levelUnlocked[i] = 0;
               }

               saveData(true, false, false);
            }

            byte[] record;
            if ((record = GlyphText.loadRecord(0)) != null) {
               byte[] scores = new byte[20];
               byte[] times = new byte[20];
               byte[] names = new byte[15];

               for(int i = 0; i < scores.length; ++i) {
                  scores[i] = record[i];
               }

               for(int i = 0; i < times.length; ++i) {
                  times[i] = record[scores.length + i];
               }

               for(int i = 0; i < names.length; ++i) {
                  names[i] = record[scores.length + times.length + i];
               }

               for(byte i = 0; i < 5; ++i) {
                  for(byte j = 0; j < 3; ++j) {
                     highscoreNames[i][j] = names[i * 3 + j];
                  }
               }

               highscoreScores = GlyphText.bytesToInts(scores);
               highscoreTimes = GlyphText.bytesToInts(times);
            } else {
               initHighscores();
               saveData(false, true, false);
            }

            byte[] volume;
            if ((volume = GlyphText.loadRecord(2)) != null) {
               // Only the first byte of the volume record is read back.
               GameCanvas.volume = volume[0];
            } else {
               saveData(false, false, true);
            }
         } catch (Exception e) {
         }

         GlyphText.init();
         loadProgress = 2;
         // Seven sheets; sheet 0 is a blank 176x160 image that tile sets are drawn into.
         GameCanvas.sprites = new Image[7];
         GameCanvas.sprites[0] = Image.createImage(176, 160);
         loadProgress += 2;
         // The first frameSizes row of each sheet keeps its width and height at indexes 2 and 3.
         GameCanvas.frameSizes = new short[7][1][4];
         loadProgress += 2;
         GameCanvas.frameSizes[0][0][2] = 176;
         GameCanvas.frameSizes[0][0][3] = 160;
         loadProgress += 2;
         GameCanvas.frameSizes[1][0][2] = 97;
         GameCanvas.frameSizes[1][0][3] = 68;
         loadProgress += 2;
         GameCanvas.frameSizes[2][0][2] = 97;
         GameCanvas.frameSizes[2][0][3] = 68;
         loadProgress += 2;
         GameCanvas.frameSizes[4][0][2] = 135;
         GameCanvas.frameSizes[4][0][3] = 120;
         loadProgress += 2;
         GameCanvas.frameSizes[5][0][2] = 108;
         GameCanvas.frameSizes[5][0][3] = 106;
         loadProgress += 2;
         GameCanvas.frameSizes[3][0][2] = 144;
         GameCanvas.frameSizes[3][0][3] = 180;
         loadProgress += 2;
         GameCanvas.frameSizes[6][0][2] = 109;
         GameCanvas.frameSizes[6][0][3] = 77;
         loadProgress += 2;
         // Each block of /pf2 carries one sound in its second element.
         byte[][][] sounds = GlyphText.loadResourceBlocks("/pf2");
         GameCanvas.allocateSounds(sounds.length);

         for(byte i = 0; i < sounds.length; ++i) {
            GameCanvas.setSoundData(sounds[i][1], i);
         }

         loadProgress += 2;
         System.gc();
         GameWorld.initArrays(5);
         loadSprites(7, 0, 3, 0, true);
         this.loadSplash(true);
         objectFrames = new byte[2][][];

         try {
            // off-screen 64x64 buffers covering the screen plus one spare row and column
            tilesPerRow = GameCanvas.screenWidth / 64 + 2;
            // A 176 px width gives 2 + 2 = 4 columns; a width that is a multiple of 64, such as
            // 128, needs one less (3). A 176x208 screen gets 4x5 = 20 buffers.
            if (GameCanvas.screenWidth % 64 == 0) {
               --tilesPerRow;
            }

            tileRows = GameCanvas.screenHeight / 64 + 2;
            if (GameCanvas.screenHeight % 64 == 0) {
               --tileRows;
            }

            tileCount = tilesPerRow * tileRows;
            tileImages = new Image[tileCount];
            tileIndexes = new byte[tileCount];
            tileGraphics = new Graphics[tileCount];

            for(int i = 0; i < tileCount; ++i) {
               tileIndexes[i] = (byte)i;
               tileImages[i] = Image.createImage(64, 64);
               tileGraphics[i] = tileImages[i].getGraphics();
            }
         } catch (Exception e) {
         }

         // The bar jumps to 55 and then counts up one percent every 5 ms, followed by a 100 ms
         // hold.
         loadProgress = 55;
         System.gc();

         for(int progress = loadProgress; progress <= 100; ++progress) {
            loadProgress = (byte)progress;

            try {
               Thread.sleep(5L);
            } catch (Exception e) {
            }
         }

         try {
            Thread.sleep(100L);
         } catch (Exception e) {
         }
      } catch (Exception e) {
      }

   }

   /**
    * Draws the main and pause menus like drawMenu, but without a header or volume bar: title art
    * outside state 6, the cursor sprites, and the items clipped to the menu box.
    */
   private final void drawMenuItems(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      int frame = 3;
      int sheet = 6;
      int animation = 3;
      if (screenState != 6) {
         frame = 2;
         animation = 1;
         sheet = 0;

         try {
            Image title = Image.createImage("/crank.png");
            g.drawImage(title, (GameCanvas.screenWidth - title.getWidth()) / 2, 10, 0);
         } catch (IOException e) {
            e.printStackTrace();
         }

         this.gameWorld.drawAnimated(g, 0, 0, 1, 0, GameCanvas.centerX, 85);
         GameCanvas.resetClip(g);
         GlyphText.drawLabel(g, (byte)1, 0, GameCanvas.screenHeight - 26);
         GlyphText.drawLabel(g, (byte)1, 1, GameCanvas.screenHeight - 19);
         GlyphText.drawLetters(g, GlyphText.titles[2], (GameCanvas.screenWidth + 28 - GlyphText.titles[2].length() * 11) / 2, GameCanvas.screenHeight - 12);
      }

      g.setColor(0);
      g.fillRect(menuLeft, menuTop, menuWidth, menuHeight);
      if (menuCursor > menuVisibleCount - menuScrollOffset - 1) {
         --menuScrollOffset;
      }

      if (menuCursor < -menuScrollOffset) {
         ++menuScrollOffset;
      }

      this.gameWorld.drawFrame(g, sheet, 0, animation, frame, menuLeft - 8, menuTop + 6 + (menuCursor + menuScrollOffset) * 10, 0);
      this.gameWorld.drawFrame(g, sheet, 0, animation, frame, menuLeft + menuWidth + 8, menuTop + 6 + (menuCursor + menuScrollOffset) * 10, 0);

      for(int i = 0; i < menuItems.length; ++i) {
         GlyphText.drawCaption(g, (byte)0, menuItems[i], GameCanvas.centerX, menuTop + (i + menuScrollOffset) * 10, (byte)1, menuLeft, menuTop, menuLeft + menuWidth, menuTop + menuHeight);
      }

   }

   /**
    * Draws one page of a paged list: markers when pages lie below or above, the heading centred at
    * 11 px per glyph, and the caption further down. In list A the gap under the heading depends on
    * the page.
    */
   private final void drawMenuList(Graphics g, int bottomMargin) {
      g.setColor(0);
      g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      if (listCursor < listMax) {
         if (screenState == 6) {
            this.gameWorld.drawFrame(g, 6, 0, 3, 10, GameCanvas.centerX, GameCanvas.screenHeight - 2, 0);
         } else {
            this.gameWorld.drawFrame(g, 0, 0, 1, 8, GameCanvas.centerX, GameCanvas.screenHeight - 3, 0);
         }
      }

      if (listCursor != 0) {
         if (screenState == 6) {
            this.gameWorld.drawFrame(g, 6, 0, 3, 11, GameCanvas.centerX, 2, 0);
         } else {
            this.gameWorld.drawFrame(g, 0, 0, 1, 9, GameCanvas.centerX, 3, 0);
         }
      }

      int y = GameCanvas.screenHeight - bottomMargin - 18;
      int spacing = 2;
      if (subState == 32 || subState == 58) {
         if (listCursor == 0) {
            spacing = 32;
         } else if (listCursor == 1) {
            spacing = 20;
         } else if (listCursor == 2) {
            spacing = 16;
         } else if (listCursor == 3) {
            spacing = 20;
         } else if (listCursor == 4) {
            spacing = 12;
         } else if (listCursor == 5) {
            spacing = 24;
         } else if (listCursor == 6) {
            spacing = 24;
         }
      }

      for(int i = 0; i < menuLines.length; ++i) {
         GlyphText.drawLetters(g, menuLabels[i], (GameCanvas.screenWidth - menuLabels[i].length() * 11) / 2, y);
      }

      // The caption starts two glyph rows plus the page's gap below the heading.
      int textY = y + 2 * (GlyphText.glyphAdvance((byte)0) + spacing);
      GlyphText.drawSlashLines(g, GlyphText.captions[menuSelectedIndex], 0, textY);

      for(int i = 0; i < textLines.length; ++i) {
         // On the first page of list A, the second text line is replaced with the version string.
         if ((subState == 32 || subState == 58) && listCursor == 0 && i == 1) {
            textLines[i] = GlyphText.encodeText((byte)1, ("V" + appVersion).getBytes());
         }
      }

   }

   /**
    * Text pages: the upload page 60 in three stages set by scoreSubmitState, otherwise the
    * high-score table.
    */
   private static void drawTextScreen(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      if (subState == 60) {
         // Stage 0 shows the connecting label once and moves to stage 1; handleSoftKeys also sets
         // stage 1 when the post returns.
         if (scoreSubmitState == 0) {
            GlyphText.drawLabel(g, (byte)0, 57, GameCanvas.centerY);
            scoreSubmitState = 1;
            return;
         }

         // Stage 1 shows the result lines, starting half the lines above centre (4 lines of 10 px
         // glyphs start 20 px up), with label 53 at the bottom.
         if (scoreSubmitState == 1) {
            int y = GameCanvas.centerY - (textLines.length >> 1) * GlyphText.glyphAdvance((byte)0);

            for(int i = 0; i < textLines.length; ++i) {
               GlyphText.drawFrame(g, (byte)0, 0, textLines[i], GameCanvas.centerX, y, (byte)1);
               y += GlyphText.glyphAdvance((byte)0) + 1;
            }

            GlyphText.drawLabel(g, (byte)0, 53, GameCanvas.screenHeight - GlyphText.glyphAdvance((byte)0));
            return;
         }

         // Stage -1 shows the prompt text with labels 23 and 24 at the bottom.
         int y = GameCanvas.centerY - (textLines.length >> 1) * GlyphText.glyphAdvance((byte)0);

         for(int i = 0; i < textLines.length; ++i) {
            GlyphText.drawFrame(g, (byte)0, 0, textLines[i], GameCanvas.centerX, y, (byte)1);
            y += GlyphText.glyphAdvance((byte)0) + 1;
         }

         GlyphText.drawLabel(g, (byte)0, 23, GameCanvas.screenHeight - GlyphText.glyphAdvance((byte)0));
         GlyphText.drawLabel(g, (byte)0, 24, GameCanvas.screenHeight - GlyphText.glyphAdvance((byte)0));
         return;
      }

      // Label 67 appears only when no row is new, matching the -6 action in handleSoftKeys.
      if (lastRankIndex == -1) {
         GlyphText.drawLetters(g, GlyphText.labels[67], 0, GameCanvas.screenHeight - GlyphText.glyphAdvance((byte)0));
      }

      GlyphText.drawLetters(g, GlyphText.labels[53], GameCanvas.screenWidth - GlyphText.labels[53].length() * 11, GameCanvas.screenHeight - GlyphText.glyphAdvance((byte)0));
      GlyphText.drawLabel(g, (byte)0, 5, 15);

      // Rows are 30 px tall from y 35. Times show as minutes:seconds with the seconds padded, so
      // 75 gives 1:15 and 64 gives 1:04.
      for(int i = 0; i < 5; ++i) {
         g.setColor(16225309);
         g.drawRect(7, 35 + i * 30, GameCanvas.screenWidth - 15, 30);
         GlyphText.drawLetters(g, String.valueOf(i + 1), 15, 35 + i * 30 + 15 - (GlyphText.glyphAdvance((byte)0) >> 1));
         if (lastRankIndex == i) {
            // the newest entry blinks
            if (frameCounter % 10 - 4 > 0) {
               GlyphText.drawFrame(g, (byte)0, 0, GlyphText.encodeText((byte)0, new byte[]{highscoreNames[i][0], highscoreNames[i][1], highscoreNames[i][2]}), 30, 35 + i * 30 + 15 - (GlyphText.glyphAdvance((byte)0) >> 1), (byte)0);
               GlyphText.drawFrame(g, (byte)0, 0, GlyphText.encodeText((byte)0, String.valueOf(highscoreScores[i]).getBytes()), GameCanvas.screenWidth - 20, 35 + i * 30 - 7 + 15 - (GlyphText.glyphAdvance((byte)0) >> 1), (byte)2);
               GlyphText.drawFrame(g, (byte)0, 0, GlyphText.encodeText((byte)0, (highscoreTimes[i] / 60 + ":" + (highscoreTimes[i] % 60 < 10 ? "0" : "") + highscoreTimes[i] % 60).getBytes()), GameCanvas.screenWidth - 20, 35 + i * 30 + 7 + 15 - (GlyphText.glyphAdvance((byte)0) >> 1), (byte)2);
            }
         } else {
            GlyphText.drawFrame(g, (byte)0, 0, GlyphText.encodeText((byte)0, new byte[]{highscoreNames[i][0], highscoreNames[i][1], highscoreNames[i][2]}), 30, 35 + i * 30 + 15 - (GlyphText.glyphAdvance((byte)0) >> 1), (byte)0);
            GlyphText.drawFrame(g, (byte)0, 0, GlyphText.encodeText((byte)0, String.valueOf(highscoreScores[i]).getBytes()), GameCanvas.screenWidth - 20, 35 + i * 30 - 7 + 15 - (GlyphText.glyphAdvance((byte)0) >> 1), (byte)2);
            GlyphText.drawFrame(g, (byte)0, 0, GlyphText.encodeText((byte)0, (highscoreTimes[i] / 60 + ":" + (highscoreTimes[i] % 60 < 10 ? "0" : "") + highscoreTimes[i] % 60).getBytes()), GameCanvas.screenWidth - 20, 35 + i * 30 + 7 + 15 - (GlyphText.glyphAdvance((byte)0) >> 1), (byte)2);
         }
      }
   }

   /**
    * Reads a count byte, then that many four-byte records, into objectFrames[set], so a count of 2
    * uses 9 bytes; a short array is caught, keeping the rows read so far.
    */
   private static final void loadObjectFrames(int set, byte[] data) {
      int pos = 0;

      try {
         ++pos;
         int count = data[0] & 255;
         objectFrames[set] = new byte[count][4];

         for(int i = 0; i < count; ++i) {
            for(int j = 0; j < 4; ++j) {
               objectFrames[set][i][j] = data[pos++];
            }
         }
      } catch (Exception e) {
      }

   }

   /**
    * Draws the level objects that touch the view. A position is cell times 16 plus the nibble
    * offsets: cells (3, 2) with offset byte 88 give (48 + 5, 32 + 8) = (53, 40). Type 1 draws a
    * fixed frame from objectFrames out of sheet set + 1. Type 2 draws an animation from sheet 5 on
    * level 0 and sheet 2 otherwise, with a quarter-screen margin in its visibility test.
    */
   private final void renderObjects(Graphics g) {
      try {
         if (levelObjects != null) {
            for(int i = 0; i < levelObjects.length; ++i) {
               int objX = ((levelObjects[i][0] & 255) << 4) + ((levelObjects[i][2] & 240) >> 4);
               int objY = ((levelObjects[i][1] & 255) << 4) + (levelObjects[i][2] & 15);
               int type = (levelObjects[i][3] & 240) >> 4;
               int set = levelObjects[i][3] & 15;
               byte frame = levelObjects[i][4];
               if (type == 1) {
                  int frameWidth = objectFrames[set][frame][2] & 255;
                  int frameHeight = objectFrames[set][frame][3] & 255;
                  if (objX + frameWidth >= cameraX && objX <= cameraX + GameCanvas.screenWidth && objY + frameHeight >= cameraY && objY <= cameraY + GameCanvas.screenHeight) {
                     int screenX = objX - cameraX;
                     int screenY = objY - cameraY;
                     int sheet = set + 1;
                     // The frame source adds the sheet's base offset from frameSizes[sheet][0].
                     int sourceX = (objectFrames[set][frame][0] & 255) + (GameCanvas.frameSizes[sheet][0][0] & 255);
                     int sourceY = (objectFrames[set][frame][1] & 255) + (GameCanvas.frameSizes[sheet][0][1] & 255);
                     GameCanvas.setClipRect(g, screenX, screenY, frameWidth, frameHeight);
                     g.drawImage(GameCanvas.sprites[sheet], screenX - sourceX, screenY - sourceY, Graphics.TOP | Graphics.LEFT);
                  }
               } else if (type == 2) {
                  int marginX = GameCanvas.screenWidth >> 2;
                  int marginY = GameCanvas.screenHeight >> 2;
                  if (objX + marginX >= cameraX && objX - marginX <= cameraX + GameCanvas.screenWidth && objY + marginY >= cameraY && objY - marginY <= cameraY + GameCanvas.screenHeight) {
                     int screenX = objX - cameraX;
                     int screenY = objY - cameraY;
                     if (levelIndex == 0) {
                        this.gameWorld.drawAnimated(g, 5, 0, set, frame, screenX, screenY);
                     } else {
                        this.gameWorld.drawAnimated(g, 2, 0, set, frame, screenX, screenY);
                     }
                  }
               }
            }
         }
      } catch (Exception e) {
      }

   }

   /**
    * Moves down, wrapping from the last item to the first and scrolling back to the top.
    */
   private static void nextMenuItem() {
      ++menuCursor;
      if (menuCursor > menuItems.length - 1) {
         menuScrollOffset = 0;
         menuCursor = 0;
      }

   }

   /**
    * Moves up, wrapping to the last item and scrolling so it is visible: 7 items in 5 rows give
    * offset -2, which draws item 6 on row 4.
    */
   private static void prevMenuItem() {
      --menuCursor;
      if (menuCursor < 0) {
         if (menuVisibleCount > menuItems.length) {
            menuScrollOffset = 0;
         } else {
            menuScrollOffset = (byte)(menuVisibleCount - menuItems.length);
         }

         menuCursor = (byte)(menuItems.length - 1);
      }

   }

   /**
    * Three modes. Opening: each paint lowers animationStep by 6, draws the game and replays the
    * spiral from its start for animationStep + 1 blocks, so the black area shrinks by six blocks
    * per paint; below -6, play begins. End image: busted or game-over art for bustedTimer paints,
    * then page 57. Otherwise the closing spiral goes on six blocks per paint without resetting,
    * and sets bustedTimer to 20 once the bounds cross.
    */
   private final void drawWipe(Graphics g) {
      if (openingWipe) {
         animationStep -= 6;
         if (animationStep < -6) {
            this.setScreen(5, 12);
            return;
         }

         this.drawGame(g);
         GameCanvas.resetClip(g);

         for(int i = 0; i < animationStep + 1; ++i) {
            if (wipeX > wipeMaxX) {
               wipeStepY = (byte)wipeBlockH;
               wipeStepX = 0;
               wipeX = wipeMaxX;
               wipeMinX += wipeBlockW;
            } else if (wipeX < wipeMinX) {
               wipeStepY = (byte)(-wipeBlockH);
               wipeStepX = 0;
               wipeX = wipeMinX;
               wipeMaxX -= wipeBlockW;
            } else if (wipeY > wipeMaxY) {
               wipeStepY = 0;
               wipeStepX = (byte)(-wipeBlockW);
               wipeY = wipeMaxY;
               wipeMinY += wipeBlockH;
            } else if (wipeY < wipeMinY) {
               wipeStepY = 0;
               wipeStepX = (byte)wipeBlockW;
               wipeY = wipeMinY;
               wipeMaxY -= wipeBlockH;
            }

            g.setColor(0);
            g.fillRect(wipeX, wipeY, wipeBlockW, wipeBlockH);
            wipeX += wipeStepX;
            wipeY += wipeStepY;
         }

         // Resets the path, so the next paint replays the spiral from its start.
         wipeX = 0;
         wipeY = 0;
         wipeStepX = wipeBlockW;
         wipeStepY = 0;
         wipeMaxX = GameCanvas.screenWidth - wipeBlockW;
         wipeMaxY = GameCanvas.screenHeight - wipeBlockH;
         wipeMinX = -wipeBlockW;
         wipeMinY = 0;
      } else if (menuLoaded && bustedTimer >= 0) {
         g.setColor(0);
         g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         if (bustedTimer > 0) {
            if (bustedMode) {
               try {
                  Image busted = Image.createImage("/busted.png");
                  g.drawImage(busted, (GameCanvas.screenWidth - busted.getWidth()) / 2, (GameCanvas.screenHeight - busted.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
               } catch (IOException e) {
                  e.printStackTrace();
               }
            } else {
               try {
                  Image gameOver = Image.createImage("/gameover.png");
                  g.drawImage(gameOver, (GameCanvas.screenWidth - gameOver.getWidth()) / 2, (GameCanvas.screenHeight - gameOver.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
               } catch (IOException e) {
                  e.printStackTrace();
               }
            }

            GameCanvas.resetClip(g);
            --bustedTimer;
         } else {
            this.setScreen(6, 57);
         }

      } else {
         // While initWipe's load runs, the render thread's paints reach this branch, so the
         // closing spiral advances during the load.
         for(int i = 0; i < 6; ++i) {
            if (wipeMaxX < wipeMinX) {
               bustedTimer = 20;
            }

            if (wipeX > wipeMaxX) {
               wipeStepY = (byte)wipeBlockH;
               wipeStepX = 0;
               wipeX = wipeMaxX;
               wipeMinX += wipeBlockW;
            } else if (wipeX < wipeMinX) {
               wipeStepY = (byte)(-wipeBlockH);
               wipeStepX = 0;
               wipeX = wipeMinX;
               wipeMaxX -= wipeBlockW;
            } else if (wipeY > wipeMaxY) {
               wipeStepY = 0;
               wipeStepX = (byte)(-wipeBlockW);
               wipeY = wipeMaxY;
               wipeMinY += wipeBlockH;
            } else if (wipeY < wipeMinY) {
               wipeStepY = 0;
               wipeStepX = (byte)wipeBlockW;
               wipeY = wipeMinY;
               wipeMaxY -= wipeBlockH;
            }

            g.setColor(0);
            g.fillRect(wipeX, wipeY, wipeBlockW, wipeBlockH);
            wipeX += wipeStepX;
            wipeY += wipeStepY;
         }

      }
   }

   /**
    * Shows the final score and, when initials are wanted, three letter slots 15 px apart: the slot
    * being chosen blinks its candidate letter, and the other slots show their stored letters.
    */
   private static void drawScore(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      int score = GameWorld.score;
      GlyphText.drawLabel(g, (byte)0, 10, GameCanvas.centerY - 20);
      GlyphText.drawFrame(g, (byte)0, 0, GlyphText.encodeText((byte)0, String.valueOf(score).getBytes()), GameCanvas.centerX, GameCanvas.centerY, (byte)1);
      if (nameEntryActive) {
         if (frameCounter % 10 - 4 > 0) {
            GlyphText.drawLabel(g, (byte)0, 11, 10);
         }

         for(byte i = -1; i < 2; ++i) {
            if (i + 1 == nameCursor) {
               if (frameCounter % 10 - 4 > 0) {
                  GlyphText.drawFrame(g, (byte)0, 0, GlyphText.encodeText((byte)0, new byte[]{nameCharacter}), GameCanvas.centerX + i * 15, GameCanvas.screenHeight - 40, (byte)1);
               }
            } else {
               GlyphText.drawFrame(g, (byte)0, 0, GlyphText.encodeText((byte)0, new byte[]{nameLetters[i + 1]}), GameCanvas.centerX + i * 15, GameCanvas.screenHeight - 40, (byte)1);
            }
         }
      }

   }

   /**
    * Page 41. In keyboard mode it draws a 9-column grid of 11 px keys with the delete key below
    * the last column, a box around the selected key, and the typed text. Otherwise it draws a
    * prompt label chosen by nameMode and the text so far.
    */
   private static void drawNameEntry(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      GlyphText.drawLabel(g, (byte)0, 26, GameCanvas.screenHeight - GlyphText.glyphAdvance((byte)0));
      GlyphText.drawLabel(g, (byte)0, 53, GameCanvas.screenHeight - GlyphText.glyphAdvance((byte)0));
      if (nameMode && nameTyping) {
         GlyphText.drawLabel(g, (byte)0, 51, GameCanvas.centerY - 40);
         g.setColor(16225309);
         g.drawRect(38, GameCanvas.centerY - 10, GameCanvas.screenWidth - 80 + 4, 20);
         byte row = 0;
         byte col = 0;
         byte[] glyph = new byte[1];

         for(int i = 0; i < 37; ++i) {
            int keyX;
            int keyY;
            if (i != 36) {
               keyX = nameBoxX + col * 11;
               keyY = nameBoxY + row * 11;
            } else {
               // The delete key sits 88, 44 from the grid origin, under column 8 and below row 3.
               keyX = nameBoxX + 88;
               keyY = nameBoxY + 44;
            }

            if (i == nameCursorIndex) {
               g.setColor(16225309);
               g.drawRect(keyX + 1, keyY + 4, 10, 10);
            }

            if (i != 36) {
               // Same index-to-character rule that run uses when a key is typed.
               glyph[0] = (byte)(i < 26 ? i + 65 : i + 22);
               GlyphText.drawFrame(g, (byte)0, 0, GlyphText.encodeText((byte)0, glyph), keyX + 6, keyY + 3, (byte)1);
            } else {
               GlyphText.drawFrame(g, (byte)0, 0, GlyphText.encodeText((byte)0, "<".getBytes()), keyX + 6, keyY + 3, (byte)1);
            }

            if ((col = col < 8 ? (byte)(col + 1) : (byte)0) == 0) {
               ++row;
            }
         }

         if (nameBuffer.length() > 0) {
            byte[] text = GlyphText.encodeText((byte)0, nameBuffer.toString().getBytes());
            int overflow;
            // Long text shifts left so its end stays visible: a 120 px text in a 96 px field (176
            // - 80) is drawn starting 24 px left of x 40.
            if ((overflow = GlyphText.measureText(text, (byte)0) - (GameCanvas.screenWidth - 80)) < 0) {
               overflow = 0;
            }

            GlyphText.drawGlyphRun(g, (byte)0, text, 40 - overflow, GameCanvas.centerY - (GlyphText.glyphAdvance((byte)0) >> 1), 0, 40, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         }
         return;
      }

      if (nameMode) {
         GlyphText.drawLabel(g, (byte)0, 52, GameCanvas.centerY - 40);
      } else {
         GlyphText.drawLabel(g, (byte)0, 56, GameCanvas.centerY - 40);
      }

      g.setColor(16225309);
      g.drawRect(38, GameCanvas.centerY - 10, GameCanvas.screenWidth - 80 + 4, 20);
      if (nameBuffer.length() > 0) {
         byte[] text = GlyphText.encodeText((byte)0, nameBuffer.toString().getBytes());
         int overflow;
         if ((overflow = GlyphText.measureText(text, (byte)0) - (GameCanvas.screenWidth - 80)) < 0) {
            overflow = 0;
         }

         GlyphText.drawGlyphRun(g, (byte)0, text, 40 - overflow, GameCanvas.centerY - (GlyphText.glyphAdvance((byte)0) >> 1), 0, 40, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      }

   }

   /**
    * Shows the load bar: sets inMenuFrame and starts a render thread that repaints while the
    * caller blocks; stopRender must follow.
    */
   private final void beginLoad() {
      inMenuFrame = true;
      this.menuLoopRunning = true;
      loadProgress = 0;
      renderThread = new Thread(this);
      renderThread.start();
   }

   /**
    * Ends the load bar; the render thread leaves its loop at its next check.
    */
   private final void stopRender() {
      inMenuFrame = false;
      this.menuLoopRunning = false;
      renderThread = null;
      System.gc();
   }

   /**
    * Loads a level behind the load bar: the shared sprites once, then level sprites, object
    * frames, tiles drawn into sheet 0, and the map file, before placing the camera and filling the
    * ring. Resource numbers follow the level: level 1 reads /pf16, /pf15, /pf26, /pf22 and /pf4.
    */
   public final void loadLevel(int level) {
      try {
         this.beginLoad();
         levelIndex = level;
         if (!levelLoaded) {
            for(int i = 1; i < SpriteAnimator.frameCounts.length; ++i) {
               SpriteAnimator.clearFrame(i);
            }

            loadSprites(12, 0, 3, 0, true);
            levelLoaded = true;
            loadProgress += 2;
            System.gc();
         }

         SpriteAnimator.clearFrame(1);
         SpriteAnimator.clearFrame(2);
         int resource = 14 + (level << 1);
         switch(level) {
         case 0:
            loadSprites(resource, 1, 4, 0, true);
            break;
         case 1:
            loadSprites(resource, 1, 4, 0, true);
            loadSprites(resource, 2, 5, 2, true);
            break;
         case 2:
            loadSprites(resource, 1, 4, 0, true);
            loadSprites(resource, 2, 5, 2, true);
            break;
         default:
            break;
         }

         loadProgress += 2;
         System.gc();

         for(int i = 4; i < objectFrames.length; ++i) {
            objectFrames[i] = null;
         }

         System.gc();
         loadSprites(13 + (level << 1), 0, 1, 0, false);
         // Level 0 replaces sheet 2 with a separate PNG.
         if (level == 0) {
            try {
               Image objects = Image.createImage("/object.png");
               GameCanvas.sprites[2] = objects;
               loadProgress += 2;
               System.gc();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

         resource = 25 + level;
         if (level == 0) {
            loadSprites(resource, 4, 5, 0, true);
         } else {
            loadSprites(resource, 4, 2, 0, true);
         }

         loadProgress += 2;
         System.gc();
         SpriteAnimator.clearFrame(3);
         loadSprites(21 + level, 3, 6, 0, true);
         loadProgress += 2;
         System.gc();
         byte[][][] blocks = GlyphText.loadResourceBlocks("/pf" + (level + 3));
         GlyphText.drawImageStream(GameCanvas.sprites[0].getGraphics(), 0, 0, blocks[1][1], blocks[0][1], 4);
         System.gc();
         loadProgress += 2;
         System.gc();
         // map file: width, height, two tile encodings, width*height cells, then object records of 5 bytes
         InputStream in = this.getClass().getResourceAsStream("map" + level + ".dat");
         ++loadProgress;
         // Sizes are single unsigned bytes, so a map has at most 255 cells per side, and likewise
         // a level has at most 255 objects.
         mapWidth = in.read() & 255;
         mapHeight = in.read() & 255;
         loadProgress += 2;
         tileEncodings = new byte[2];
         tileEncodings[0] = (byte)in.read();
         tileEncodings[1] = (byte)in.read();
         loadProgress += 2;
         int cells = mapWidth * mapHeight;
         tileMap = new byte[cells];
         loadProgress += 2;

         for(int i = 0; i < cells; ++i) {
            tileMap[i] = (byte)in.read();
         }

         loadProgress += 2;
         int objectCount;
         levelObjects = new byte[objectCount = (byte)in.read() & 255][5];

         for(int i = 0; i < objectCount; ++i) {
            for(int j = 0; j < 5; ++j) {
               levelObjects[i][j] = (byte)in.read();
            }
         }

         loadProgress += 2;
         in.close();
         System.gc();
         // The camera is placed from SpriteAnimator.playerX/Y after the game world's loadLevel,
         // clamped to the new map size. renderViewport then needs both the map and the camera, so
         // this order matters.
         this.gameWorld.loadLevel((byte)level);
         updateCamera(SpriteAnimator.playerX, SpriteAnimator.playerY);
         this.renderViewport();
         loadProgress += 2;

         // Counts the bar up to 100, as loadResources does.
         for(int progress = loadProgress; progress <= 100; ++progress) {
            loadProgress = (byte)progress;

            try {
               Thread.sleep(5L);
            } catch (Exception e) {
            }
         }

         try {
            Thread.sleep(100L);
         } catch (Exception e) {
         }

         this.stopRender();
      } catch (Exception e) {
      }

   }

   /**
    * Loads /pf<resource>: block + 1 holds image bytes decoded into sprites[imageIndex], and block
    * holds frame data for SpriteAnimator slot (when animated) or objectFrames set (when not). Adds
    * 2 to the progress.
    */
   private static final void loadSprites(int resource, int slot, int imageIndex, int block, boolean animated) {
      byte[][][] blocks = GlyphText.loadResourceBlocks("/pf" + resource);
      GameCanvas.sprites[imageIndex] = Image.createImage(blocks[block + 1][1], 0, blocks[block + 1][1].length);
      if (animated) {
         SpriteAnimator.loadFrames(slot, blocks[block][1]);
      } else {
         loadObjectFrames(slot, blocks[block][1]);
      }

      loadProgress += 2;
      System.gc();
   }

   /**
    * Loads the front-end graphics from /pf8: clears the animation slots from 1 up, draws its tiles
    * into sheet 0 and loads the frames of slot 1. At startup it runs inside the loadResources bar;
    * otherwise it shows its own.
    */
   private void loadSplash(boolean duringStartup) {
      if (!duringStartup) {
         this.beginLoad();
      }

      for(int i = 1; i < SpriteAnimator.frameCounts.length; ++i) {
         SpriteAnimator.clearFrame(i);
      }

      byte[][][] blocks = GlyphText.loadResourceBlocks("/pf8");
      GlyphText.drawImageStream(GameCanvas.sprites[0].getGraphics(), 0, 0, blocks[2][1], blocks[1][1], 4);
      SpriteAnimator.loadFrames(1, blocks[0][1]);
      System.gc();
      loadProgress += 2;
      if (!duringStartup) {
         for(int progress = loadProgress; progress <= 100; ++progress) {
            loadProgress = (byte)progress;

            try {
               Thread.sleep(5L);
            } catch (Exception e) {
            }
         }

         try {
            Thread.sleep(100L);
         } catch (Exception e) {
         }

         this.stopRender();
      }

   }

   /**
    * Blocking upload of the newest entry, reached only from the prompt offered when lastRankIndex
    * is 0. submitResult becomes 64 on success, with rank and total read as two 4-byte values after
    * the status byte. It becomes 63 for a nonzero status or a response too short to read, and 65
    * with no response.
    */
   private static void submitScore() {
      int pos = 0;
      byte[] request = new byte[16];
      int result = -1;

      try {
         // header, three name letters, then score and time as little-endian ints
         request[pos++] = 0;
         request[pos++] = 0;
         request[pos++] = 0;
         request[pos++] = 0;
         request[pos++] = 3;

         for(int i = 0; i < 3; ++i) {
            request[pos++] = highscoreNames[lastRankIndex][i];
         }

         // Low byte first: a score of 1000 goes out as 0xE8, 0x03, 0, 0.
         request[8] = (byte)highscoreScores[lastRankIndex];
         request[9] = (byte)(highscoreScores[lastRankIndex] >> 8);
         request[10] = (byte)(highscoreScores[lastRankIndex] >> 16);
         request[11] = (byte)(highscoreScores[lastRankIndex] >>> 24);
         request[12] = (byte)highscoreTimes[lastRankIndex];
         request[13] = (byte)(highscoreTimes[lastRankIndex] >> 8);
         request[14] = (byte)(highscoreTimes[lastRankIndex] >> 16);
         request[15] = (byte)(highscoreTimes[lastRankIndex] >>> 24);
         byte[] response;
         if ((response = GlyphText.httpPost(serverUrl, request)) != null) {
            int index = 0;
            byte status = response[index++];
            if (status == 0) {
               result = 64;
               byte[] word = new byte[4];

               for(int i = 0; i < 4; ++i) {
                  word[i] = response[index++];
               }

               rankPosition = GlyphText.bytesToInts(word)[0];

               for(int i = 0; i < 4; ++i) {
                  word[i] = response[index++];
               }

               totalPlayers = GlyphText.bytesToInts(word)[0];
            } else {
               result = 63;
            }
         } else {
            result = 65;
         }
      } catch (Exception e) {
         result = 63;
      }

      submitResult = (byte)result;
   }

   /**
    * Default table: fixed three-letter names, scores 1000, 850, 700, 550, 400 and times 24, 20,
    * 16, 12, 8.
    */
   private static void initHighscores() {
      highscoreNames[0][0] = 68;
      highscoreNames[0][1] = 65;
      highscoreNames[0][2] = 71;
      highscoreNames[1][0] = 77;
      highscoreNames[1][1] = 83;
      highscoreNames[1][2] = 83;
      highscoreNames[2][0] = 79;
      highscoreNames[2][1] = 68;
      highscoreNames[2][2] = 68;
      highscoreNames[3][0] = 80;
      highscoreNames[3][1] = 73;
      highscoreNames[3][2] = 88;
      highscoreNames[4][0] = 65;
      highscoreNames[4][1] = 80;
      highscoreNames[4][2] = 76;

      for(byte i = 0; i < 5; ++i) {
         highscoreScores[i] = 1000 - i * 150;
         highscoreTimes[i] = 24 - (i << 2);
      }

   }
}
