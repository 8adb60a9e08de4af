/*
 * Runs a top-down play session. It holds a player moved by key codes, pickups that respawn,
 * enemies steered by per-level distance layers, shots, floating score popups and a HUD.
 * handleKeyCode only sets the player state and facing. Each update tick then applies movement,
 * edge wrapping between levels, pickups, health drain or healing, enemy decisions, shot flight and
 * item animation, and rebuilds the y-sorted draw list that renderWorld walks. initArrays must run
 * before the first buildDrawList, and loadLevel must run before enemies route, because it parses
 * nodeMap<level>.dat into the layers and exit tiles that buildDirectionMap and routeDirection
 * depend on. The shared state lives in parallel static arrays indexed by slot.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends SpriteAnimator
{
  /**
   * Style array passed to CrankCanvas.drawBox for the health bar. healthBlinkStyle differs only in
   * its third entry, so drawHud swaps the two to make the bar flash.
   */
  private static int[] healthBarStyle = new int[] 
  {
    0x00003333,
    0x002d727e,
    0x0058b0c8,
    0x00000032,
    0x00000005,
    0x00000001,
    0x00000000,
    0x00000000,
  }; 

  private static int[] healthBlinkStyle = new int[] 
  {
    0x00003333,
    0x002d727e,
    0x00fafafa,
    0x00000032,
    0x00000005,
    0x00000001,
    0x00000000,
    0x00000000,
  }; 
  
  /**
   * Style for the energy bar. energyBlinkStyle differs from it only in the third entry, which
   * drawHud shows on blink frames.
   */
  private static int[] energyBarStyle = new int[] 
  {
    0x00991111,
    0x00cc1111,
    0x00ff1111,
    0x00000032,
    0x00000005,
    0x00000001,
    0x00000000,
    0x00000000,
  }; 
  
  private static int[] energyBlinkStyle = new int[] 
  {
    0x00991111,
    0x00cc1111,
    0x00fafafa,
    0x00000032,
    0x00000005,
    0x00000001,
    0x00000000,
    0x00000000,
  };
  
  /**
   * Two-bit masks for the four direction slots packed into each dirMap byte: slot k is 3 shifted
   * left by 2k bits. getDirection shifts the masked value right by the same 2k.
   */
  private static short[] masks = new short[]
  {
    3,
    12,
    48,
    192,
  };
  
//spawn tiles per level, x/y pairs
  private static byte[][] spawn = new byte[][]
  {
    new byte[]{1,17,17, 1,34,17},
    new byte[]{18,14,30, 18,6,4},
    new byte[]{13,14,20, 4,3,17},
    new byte[]{2,6,30, 7,32,34},
  };
  
  /**
   * Indexed by item type (column 1 of entityTable). On pickup, multipliers[type] * scoreScale * 10
   * becomes the respawn countdown. For example, 20 * 1 * 10 gives 200 ticks. The twelve entries
   * cover item types 0 to 11.
   */
  private static short[] multipliers = new short[]
  {
    20,
    20,
    20,
    20,
    20,
    20,
    20,
    20,
    20,
    20,
    20,
    20,
  };
  
  public static final byte[] WALK_TILE_LIMIT = new byte[]{4, 2, 1, 3};
  public static final byte[] SHOT_TILE_LIMIT = new byte[]{74, 59, 60, 20};
  
  /**
   * Running score. It grows through addScore, by multiplying with scoreScale and scoreMultiplier,
   * and through the health-band bonus in update, which multiplies with scoreMultiplier only.
   */
  public static int score = 0;
  /**
   * Set by loadLevel to 3 on level 2, 2 on level 1 and 1 elsewhere. It scales every score gain and
   * the value shown in popups.
   */
  private static byte scoreMultiplier = 1;
  
  /**
   * Incremented at the end of each update that does not throw. It paces the 10-tick score bonus
   * and the HUD border flash.
   */
  public static int frameCount = 0;
  /**
   * Counts health-bar draws since the last blink frame. A blink style needs it above 1, so the
   * blink appears at most every third drawHud call.
   */
  private static byte barBlinkTimer = 0;
  /**
   * Ticks spent in player states 0 or 1. Once it passes the idle threshold, update drops health by
   * 1 and clears it.
   */
  private static byte idleTicks = 0;
  /**
   * Ticks spent in states 2 or 4, with a slower drain threshold than idleTicks.
   */
  private static byte activeTicks = 0;
  
  /**
   * Health value seen by the previous drawHud. Comparing it with the current value picks the HUD
   * animation.
   */
  private static byte lastHealth = 0;
//health is rising towards stats[2]
  private static boolean healAnimating = false;
  
  /**
   * Counts normal energy-bar frames. When blinking applies, a blink frame is drawn once this
   * exceeds 1.
   */
  private static byte energyBlinkTimer = 0;
  
  /**
   * Set to 5 when an item of type 0 is collected. Each blink-style energy frame decrements it, so
   * the bar flashes even at full energy.
   */
  private static byte alertTicks = 0;
//frames until the draw list is rebuilt
  private static byte redrawCounter = 2;
  
  /**
   * Columns 4 to 7 change at run time. Column 4 becomes a countdown when the item is collected,
   * and updateObjects counts it back to -1 to restore the item. Items of type 7 to 11 are ignored
   * while the matching CrankCanvas.levelUnlocked entry is 0.
   */
  public static short[][] entityTable = new short[][]
  {
//level, item, x, y, respawn timer (-1 = present), frame, ticks, animation
    new short[] {0, 6, 11, 11, -1, 0, 0, 14},
    new short[] {0, 6, 24, 23, -1, 0, 0, 14},
    new short[] {0, 1, 29, 4, -1, 0, 0, 13},
    new short[] {0, 1, 33, 35, -1, 0, 0, 13},
    new short[] {0, 1, 11, 24, -1, 0, 0, 13},
    new short[] {0, 5, 2, 35, -1, 0, 0, 12},
    new short[] {0, 5, 24, 11, -1, 0, 0, 12},

    new short[] {1, 11, 2, 4, -1, 0, 0, 14},
    new short[] {1, 11, 33, 4, -1, 0, 0, 14},
    new short[] {1, 4, 12, 13, -1, 0, 0, 14},
    new short[] {1, 4, 33, 18, -1, 0, 0, 14},
    new short[] {1, 4, 2, 35, -1, 0, 0, 14},
    new short[] {1, 8, 13, 35, -1, 0, 0, 12},
    new short[] {1, 8, 2, 22, -1, 0, 0, 12},
    new short[] {1, 10, 19, 18, -1, 0, 0, 13},
    new short[] {1, 10, 21, 35, -1, 0, 0, 13},

    new short[] {2, 9, 33, 35, -1, 0, 0, 16},
    new short[] {2, 7, 18, 4, -1, 0, 0, 15},
    new short[] {2, 2, 33, 10, -1, 0, 0, 13},
    new short[] {2, 2, 17, 35, -1, 0, 0, 13},
    new short[] {2, 0, 33, 4, -1, 0, 0, 12},
    new short[] {2, 0, 33, 25, -1, 0, 0, 12},
    new short[] {2, 0, 2, 35, -1, 0, 0, 12},

    new short[] {3, 1, 11, 13, -1, 0, 0, 13},
    new short[] {3, 1, 6, 28, -1, 0, 0, 13},
    new short[] {3, 1, 2, 4, -1, 0, 0, 13},
    new short[] {3, 0, 33, 6, -1, 0, 0, 12},
  };
  
//energy, health, health target
  private static byte[] stats = new byte[3];
//index of the current tile
  private static int current = 0;
//player movement locked
  private static boolean moved = false;
    
//player start tile per level
  private static short[][] spawns = new short[][]
  {
    {7,7},
  };
  
//current level
  private static byte currentLevel = 0; 
//draw list: kind, index, sort y
  private static short[][] entityOrder = null;
//exit tiles
  private static short[] exits = null;
//distance layers read from the node map
  private static byte[][] maps = null;

  /**
   * One array per distance layer, holding a 2-bit step code per tile packed four tiles to a byte.
   * Code 0 means the tile above, 1 below, 2 left and 3 right. Tiles with no lower neighbour also
   * read as 0.
   */
  private static byte[][] dirMap = null;
    
  /**
   * Sixty enemy slots. Pixel positions start at a tile centre (tile * 16 + 8), and moveNode steps
   * 4 pixels, so an unobstructed node returns to a centre every four steps. updateNodes makes
   * decisions only there.
   */
  private static int[][] nodes = new int[60][7];
//x, y, tile, wait timer, target tile, lost-sight counter, state timer
  
  private static byte[][] nodeInfo = new byte[60][9];
//type, dir, state, level, sprite, animation, frame, ticks, fire cooldown
  
  private static int[][] particles = new int[40][3];
//x, y
  
  private static byte[][] particleInfo = new byte[40][2];
//type, direction

  private static boolean[] particleStatus = new boolean[40];

  /**
   * Next write slot in a 40-entry ring. Once all slots are live, spawnParticle overwrites the
   * oldest shot.
   */
  private static byte particleIndex = 0;
  
  /**
   * Three-slot ring of encoded popup strings. A null entry is free and is skipped by drawPopups.
   */
  private static byte[][] popupTexts = new byte[3][];
  /**
   * Screen position fixed when the popup is created (world position minus camera), so the popup
   * does not follow later camera moves.
   */
  private static int[][] popupPositions = new int[3][2];
  /**
   * Vertical offset that drawPopups lowers by 2 per call. The popup is freed once the offset drops
   * below -8, after five draws at 0, -2, -4, -6 and -8.
   */
  private static int[] popupOffsets = new int[3];
  private static byte popupIndex = 0;

  /**
   * Either 0 or 1, set by setDifficulty, and used as a shift amount. In mode 1 the player step
   * doubles, player frame durations halve, node frame durations double, and the drain thresholds
   * shrink.
   */
  public static byte difficulty = 0;

  /**
   * Set to 12 on entering difficulty 1. It is set to 0 on leaving it and by loadLevel.
   */
  static public byte modeTicks = 0;
  
  /**
   * Scales score gains, popup values, item respawn timers and enemy-shot energy damage. resetGame
   * sets it to 0, which makes all of these zero until it is assigned.
   */
  static public byte scoreScale = 0;
  
  /**
   * Does no setup. initArrays, resetGame and loadLevel prepare the static state.
   */
  public GameWorld()
  {

  }

  /**
   * Codes 1, 2, 4 and 8 face the player left, right, up and down (facings 2, 3, 0, 1). They enter
   * walking state 2 only when the half tile ahead is free, or when pushPlayer can slide the player
   * around the obstacle. Facing changes even when no move starts. The actual step happens in
   * update. While moved is set during a pickup animation, the direction and fire keys do nothing.
   * The method returns false only for codes it does not list.
   */
  public final boolean handleKeyCode(int key)
  {    
    boolean consumed = true;
    switch(key)
    {
    // Hands control to screen 6 with argument 50 on the game manager.
    case -7:
      CrankMIDlet.gameManager.setScreen(6, 50);
    break;
    case 1:      
      if(!moved)
      {
      // Tests 8 pixels ahead, half a tile, the same distance update tests before stepping.
      if(!CrankCanvas.isBlocked(playerX - 8, playerY, false))
      {
        setState((byte)2);      
      }        
      else if(pushPlayer(2))
      {
        setState((byte)2);
      }   
        // The facing is 0 up, 1 down, 2 left, 3 right. It turns even when no
        // move happens.
        playerFacing = 2;
      }      
    break;    
    case 2:      
      if(!moved)
      {
      if(!CrankCanvas.isBlocked(playerX + 8, playerY, false))
      {
        setState((byte)2);      
      }          
      else if(pushPlayer(3))
      {
        setState((byte)2);      
      }  
       playerFacing = 3;
      }
    break;    
    case 4:      
      if(!moved)
      {
      if(!CrankCanvas.isBlocked(playerX, playerY - 8, false))
      {
        setState((byte)2);      
      }          
      else if(pushPlayer(0))
      {
        setState((byte)2);      
      }    
        playerFacing = 0; 
      }      
    break;    
    case 8:      
      if(!moved)
      {
      if(!CrankCanvas.isBlocked(playerX, playerY + 8, false))
      {
        setState((byte)2);       
      }        
      else if(pushPlayer(1))
      {
        setState((byte)2);       
      }  
       playerFacing = 1;
      }
    break;    
    // Requests state 0. setState turns this into idle state 1 when the player is walking or idle
    // and ignores it otherwise.
    case -1:
      setState((byte)0);
    break;    
    // Fires: enters shooting state 4, launches a type 0 shot from the player along the facing
    // direction, then clears the canvas key state.
    case 16:    
      if(!moved)
      {
        setState((byte)4);  
        spawnParticle(playerX, playerY, playerFacing, (byte)0);
        CrankCanvas.clearKeys();  
      }
    break;    
    // These codes count as handled but trigger nothing.
    case -6:
    case 64:
    case 128:
    break;
    default:
      consumed = false;
    break;    
    }    
    return consumed;
  }    
  
  /**
   * Marks every slot free (type 0) and then places the fixed roster. spawnNode takes the first
   * free slot, so the 31 calls fill slots 0 to 30 in order. The arguments are type, tile x, tile
   * y, direction, state and level. There are eight nodes each on levels 0 and 1, six on level 2
   * and nine on level 3.
   */
  public final void spawnEntities()
  {
    for(int i = 0; i < 60; i++)
    {
      nodeInfo[i][0] = 0; 
    }
    spawnNode((byte)2, 2, 4, (byte)2, (byte)1, (byte)0);
    spawnNode((byte)2, 23, 28, (byte)2, (byte)1, (byte)0);
    spawnNode((byte)2, 3, 4, (byte)3, (byte)1, (byte)0);
    spawnNode((byte)2, 24, 28, (byte)3, (byte)1, (byte)0);
    spawnNode((byte)2, 2, 5, (byte)1, (byte)1, (byte)0);
    spawnNode((byte)2, 23, 29, (byte)1, (byte)1, (byte)0);
    spawnNode((byte)1, 9, 28, (byte)2, (byte)2, (byte)0);
    spawnNode((byte)1, 19, 31, (byte)2, (byte)2, (byte)0);
    spawnNode((byte)1, 2, 4, (byte)3, (byte)1, (byte)1);
    spawnNode((byte)1, 33, 4, (byte)2, (byte)1, (byte)1);
    spawnNode((byte)1, 15, 23, (byte)2, (byte)2, (byte)1);
    spawnNode((byte)1, 25, 26, (byte)2, (byte)2, (byte)1);
    spawnNode((byte)5, 2, 4, (byte)3, (byte)1, (byte)1);
    spawnNode((byte)5, 33, 18, (byte)2, (byte)1, (byte)1);
    spawnNode((byte)5, 15, 23, (byte)3, (byte)1, (byte)1);
    spawnNode((byte)5, 25, 26, (byte)2, (byte)1, (byte)1);
    spawnNode((byte)1, 8, 24, (byte)3, (byte)1, (byte)2);
    spawnNode((byte)1, 27, 31, (byte)2, (byte)2, (byte)2);
    spawnNode((byte)3, 12, 7, (byte)3, (byte)2, (byte)2);
    spawnNode((byte)3, 2, 31, (byte)2, (byte)2, (byte)2);
    spawnNode((byte)4, 2, 35, (byte)3, (byte)1, (byte)2);
    spawnNode((byte)4, 27, 5, (byte)2, (byte)1, (byte)2);
    spawnNode((byte)1, 2, 4, (byte)3, (byte)1, (byte)3);
    spawnNode((byte)1, 12, 9, (byte)2, (byte)2, (byte)3);
    spawnNode((byte)1, 23, 13, (byte)3, (byte)1, (byte)3);
    spawnNode((byte)1, 31, 24, (byte)2, (byte)2, (byte)3);
    spawnNode((byte)1, 15, 34, (byte)3, (byte)1, (byte)3);
    spawnNode((byte)1, 32, 35, (byte)2, (byte)2, (byte)3);
    spawnNode((byte)1, 32, 6, (byte)2, (byte)2, (byte)3);
    spawnNode((byte)1, 20, 7, (byte)3, (byte)1, (byte)3);
    spawnNode((byte)1, 23, 28, (byte)2, (byte)2, (byte)3);
  }
  
  /**
   * Encodes the text with GlyphText and stores it in the ring. The slot index wraps from 2 back to
   * 0, so a fourth popup replaces the first even if it is still visible.
   */
  private static void addPopup(String str, int x, int y)
  {
    popupTexts[popupIndex] = GlyphText.encodeText((byte)0, str.getBytes());
    popupPositions[popupIndex][0] = x;
    popupPositions[popupIndex][1] = y;
    popupOffsets[popupIndex] = 0;
    if(popupIndex == 2)
    popupIndex = 0;
    else
    popupIndex++;
  }
  
  /**
   * World size comes from the map size in tiles times 16 (shift left 4). Parsing must precede
   * buildDirectionMap, which reads maps. Any exception silently skips the remaining steps.
   */
  public final void loadLevel(byte level)
  {
    try
    {
    currentLevel = level;
    // With 2 here, the next buildDrawList increments to 3 and rebuilds at once for the new level.
    redrawCounter = 2;
    worldWidth = CrankCanvas.mapWidth << 4;
    worldHeight = CrankCanvas.mapHeight << 4;
    parseMap(loadResource("nodeMap" + level + ".dat"));
    buildDirectionMap();
    // Row-major tile index of the player. For example, pixel (120, 72) is column 7, row 4, giving
    // 4 * mapWidth + 7. Node routing and catch tests compare against it.
    current = (playerY >> 4) * CrankCanvas.mapWidth + (playerX >> 4); 
    clearParticles();
    modeTicks = 0;
    clearEffects();
    if(level == 2)
    scoreMultiplier = 3;
    else if(level == 1)
    scoreMultiplier = 2;
    else
    scoreMultiplier = 1;
    
    // On levels 1 and 2, every type 3 node belonging to the level is moved to a random spawn pair,
    // set to chasing state 2 with direction -1.
    if(currentLevel == 2 || currentLevel == 1)
    {
//move type 3 nodes to a random spawn point
    for(int i = 0; i < nodes.length; i++)
    {
      if(nodeInfo[i][0] != 3 || nodeInfo[i][3] != currentLevel)
      continue;
      // Turns a random value into an even offset 0, 2 or 4 into the six-entry row. For example, a
      // remainder of -5 becomes 5, halves to 2 and doubles to 4, selecting the pair at entries 4
      // and 5.
      int index = Math.abs(random.nextInt()%spawn[currentLevel].length)>>1;
      index <<= 1;
      initNode(i, (byte)3, spawn[currentLevel][index+0], spawn[currentLevel][index+1], (byte)-1, (byte)2, currentLevel);
    } 
    }
    }
    catch(Exception exc)
    {
      
    }
  }

  /**
   * Request 0 becomes 1 when the current state is 1 or 2. In any other state, a request of 0
   * leaves the state unchanged.
   */
  private static void setState(byte state)
  {
    if(state == 0)
    {
    switch(playerState)
    {
      case 1:
      case 2:
        state = 1;
      break;
    }
    }
          
    if(state == 0);
    else
    {
      boolean allow =  true;
      // States 3 and 4 can only be left for state 1, so their animations play through. stateTicks
      // resets only when the state changes.
      switch(playerState)
      {
      case 3:
      case 4:
      allow = (state == 1);
      break;
      }
      if(allow)  
      {
        if(state != playerState)
        {
          stateTicks = 0;
          playerState = state;
        }
      }
    }
  }
 
  /**
   * Advances the world one tick. The order matters: player movement and edge wrapping come first,
   * then current is recomputed, and pickups, enemy catches and routing all compare against that
   * tile. An exception anywhere aborts the rest of the tick, including the frameCount increment.
   */
  public final void update()
  {
    try
    {
    // With both energy and health at zero, it switches to screen 6 with argument 56 and bustedMode
    // off. The rest of this tick still runs.
    if(stats[0] <= 0 && stats[1] <= 0)
    {
      CrankCanvas.bustedMode = false;
      CrankCanvas.openingWipe = false;
      CrankMIDlet.gameManager.setScreen(6, 56);
    }
    
    // Empty energy with some health left enters difficulty 1. Mode 1 ends once energy and health
    // are both above zero again.
    if(difficulty == 0 && stats[0] <= 0 && stats[1] > 0)
    {
      setDifficulty((byte)1);
    }
    else if(difficulty == 1)
    {
      if(stats[0] > 0 && stats[1] > 0)
      setDifficulty((byte)0);
    }
    
    // Reset every tick. Only pickup state 3 sets moved, which blocks input, and stops the
    // animation from looping.
    loopAnimation = true;
    moved = false;
    switch(playerState)
    {
    case 0:
      setMoveDirection((byte)0);
    break;
    case 1:
      setMoveDirection((byte)0);
    break;
    // Walking uses animation base 4 plus facing. The free test is always 8 pixels ahead, while the
    // step is 8 << difficulty, so 16 pixels in mode 1.
    case 2:
      setMoveDirection((byte)4);
      if(!moved)
      {
      if(playerFacing == 2)
      {
        if(!CrankCanvas.isBlocked(playerX - 8, playerY, false))
        playerX -= 8 << difficulty;
      }
      else if(playerFacing == 3)
      {
        if(!CrankCanvas.isBlocked(playerX + 8, playerY, false))
        playerX += 8 << difficulty;
      }
      else if(playerFacing == 0)
      {
        if(!CrankCanvas.isBlocked(playerX, playerY - 8, false))
        playerY -= 8 << difficulty;
      }
      else if(playerFacing == 1)
      {
        if(!CrankCanvas.isBlocked(playerX, playerY + 8, false))
        playerY += 8 << difficulty;
      }
      }
    break;
    // Pickup state: animation base 12 holds its last frame, and moved blocks movement and fire
    // keys until the animation ends.
    case 3:
      setMoveDirection((byte)12);
      moved = true;
      loopAnimation = false;
    break;
    // Shooting uses animation base 8 plus facing.
    case 4:
      setMoveDirection((byte)8);
    break;
    }
    
    // Only the listed levels wrap at these edges. The player is moved to the opposite side and
    // loadLevel is called.
    if(playerX < 16)
    {
      switch(currentLevel)
      {
        case 0:
          playerX = 35 * 16;
          CrankMIDlet.gameManager.loadLevel(2);
        break;
        case 3:
          playerX = 35 * 16;
          CrankMIDlet.gameManager.loadLevel(0);
        break;
      }
    }
    else if(playerX > (worldWidth - 16))
    {
      switch(currentLevel)
      {
        case 0:
          playerX = 16; 
          CrankMIDlet.gameManager.loadLevel(3);
        break;
        case 2:
          playerX = 16;
          CrankMIDlet.gameManager.loadLevel(0);
        break;
      }
    }
    else if(playerY > (worldHeight - 16))
    {
      switch(currentLevel)
      {
        case 1:
          playerY = 4 * 16;
          CrankMIDlet.gameManager.loadLevel(0);
        break;
      }
    }
    else if(playerY < 64)
    {
      switch(currentLevel)
      {
        case 0:
          playerY = 37 * 16;
          CrankMIDlet.gameManager.loadLevel(1);
        break;
      }
    }
    
    // Recomputed because a wrap may have moved the player and loaded another level.
    current = (playerY >> 4) * CrankCanvas.mapWidth + (playerX >> 4);
    
    int x = playerX >> 4, y = playerY >> 4, e = 0;
    
    // Looks for a present item (column 4 equal to -1) on this level at the player's tile, skipping
    // locked types. If the loop runs out, e equals the table length and is turned into -1.
    for(e = 0; e < entityTable.length; e++)
    {
     if(entityTable[e][1] == 7 && CrankCanvas.levelUnlocked[0] == 0)
      continue;
     if(entityTable[e][1] == 8 && CrankCanvas.levelUnlocked[1] == 0)
      continue;
     if(entityTable[e][1] == 9 && CrankCanvas.levelUnlocked[2] == 0)
      continue;
     if(entityTable[e][1] == 10 && CrankCanvas.levelUnlocked[3] == 0)
      continue;
     if(entityTable[e][1] == 11 && CrankCanvas.levelUnlocked[4] == 0)
      continue;
      if(entityTable[e][0] == currentLevel && entityTable[e][4] == -1 && entityTable[e][2] == x && entityTable[e][3] == y)
      break;
    }
    if(e == entityTable.length)
    e = -1;
    
    if(e != -1)
    {
      boolean popup = true;
      int score = -1;
      // The collected item disappears until this countdown returns to -1 in updateObjects.
      entityTable[e][4] = (short)(multipliers[entityTable[e][1]] * scoreScale * 10);
      // Type 0 refills 70 energy and triggers the energy alert, with no pickup animation. Every
      // other listed type raises the health target by its amount and scores the same number.
      switch(entityTable[e][1])
      {
        case 0:
          alertTicks = 5;
          adjustEnergy((byte)70);
          popup = false;
          score = 50;
        break;
        case 1:
          setHealthTarget((byte)30); 
          score = 30;
        break;
        case 2:
          setHealthTarget((byte)60); 
          score = 60;
        break;  
        case 4:
          setHealthTarget((byte)20); 
          score = 20;
        break;  
        case 5:
          setHealthTarget((byte)40); 
          score = 40;
        break;  
        case 6:
          setHealthTarget((byte)50); 
          score = 50;
        break;  
        case 7:
          setHealthTarget((byte)80); 
          score = 80;
        break;  
        case 8:
          setHealthTarget((byte)20); 
          score = 20;
        break;
        case 9:
          setHealthTarget((byte)100); 
          score = 100;
        break;  
        case 10:
          setHealthTarget((byte)45); 
          score = 45;
        break;  
        case 11:
          setHealthTarget((byte)25); 
          score = 25;
        break;  
      }
      // addScore and the popup use the same product. For example, score 30 with scoreScale 1 on
      // level 1 (multiplier 2) adds 60 and shows "+60".
      if(score != -1)
      {
      //show score popup
        addScore(score);
        addPopup("+" + score * scoreScale * scoreMultiplier, playerX - cameraX, playerY - cameraY);
      }
      // Starts the pickup animation right away, and sets moved so later code in this tick treats
      // input as locked.
      if(popup)
      {
        setState((byte)3);
        setMoveDirection((byte)12);
        moved = true;
      }
    }
    
    CrankCanvas.updateCamera(playerX, playerY);

    // frameDurations[0] is indexed by the first frame of the animation (sumFrameCounts) plus the
    // current frame. frameHeaders[0][animation * 2] is the frame count.
    playerTicks++;

    // Its own try, so a bad animation index only skips the frame advance, not the rest of the
    // tick.
    try
    {
    if(playerAnimation >= 0)
    {
    if(playerFrame >= 0)
    {
    // The frame advances once playerTicks reaches its duration, which is halved when difficulty is 1.
    if(playerTicks >= frameDurations[0][sumFrameCounts(0, playerAnimation, false) + playerFrame] >> difficulty)
    {
      playerFrame++;
      playerTicks = 0;
      if(playerFrame >= frameHeaders[0][playerAnimation << 1])
      {
        // At the end of the sequence the animation loops, or holds the last frame while loopAnimation is
        // false in state 3. States 3 and 4 fall back to 1 after one pass.
        playerFrame = (loopAnimation ? (byte)0 : (byte)(frameHeaders[0][playerAnimation << 1] - 1));
        switch(playerState)
        {
          case 3:
            setState((byte)1);
          break;
          case 4:
            setState((byte)1);
          break;
        }
      }
    }
    }
    }
    }
    catch(Exception exc)
    {
    
    }
    stateTicks++;
    
    // Runs after current is updated, so chasing and catch tests use the player's new tile.
    updateNodes();
    
    // Every tenth frame adds a bonus by health band: above 75 gives 7, above 50 gives 5, above 25
    // gives 3, otherwise 1, each times scoreMultiplier. For example, health 60 on level 2 adds 15.
    if((frameCount) % 10 == 0)
    {
    if(stats[1] > 75)
    score += 7 * scoreMultiplier;
    else if(stats[1] > 50)
    score += 5 * scoreMultiplier;
    else if(stats[1] > 25)
    score += 3 * scoreMultiplier;
    else
    score += 1 * scoreMultiplier;
    }
    
    updateParticles();

    switch(playerState)
    {
    case 0:
    case 1:
      idleTicks++;
    break;
    
    case 2:
    case 4:
      activeTicks++;
    break;
    }
    // Without healing, health drops 1 when idleTicks exceeds 1 >> difficulty or activeTicks
    // exceeds 5 >> difficulty. Idle in mode 0 drains every second tick and in mode 1 every tick.
    // Walking or shooting drains every sixth tick, or every third in mode 1.
    if(!healAnimating)
    {
//health drains over time
    if(idleTicks > (1 >> difficulty))
    {
    stats[1]--;
    idleTicks = 0;
    }
    else if(activeTicks > (5 >> difficulty))
    {
    stats[1]--;
    activeTicks = 0;
    }   
    }
    else
    {
    // Healing adds 2 per tick and stops once health reaches stats[2]. An odd gap ends one above
    // the target: from 41 toward 70 it goes 43, 45, ... 69, 71.
    if(stats[1] < stats[2])
    {
    stats[1] += 2;
    }
    else
    healAnimating = false;
    }
    // Keeps health within 0 to 100 after drain or healing.
    if(stats[1] > 100)
    stats[1] = 100;
    if(stats[1] < 0)
    stats[1] = 0;
    
    // Empty health drains energy by 1 each tick, which eventually meets the game-over test at the
    // top of update.
    if(stats[1] == 0)
    {
      adjustEnergy((byte)-1);
    }

    updateObjects();
    
    buildDrawList();
    
    frameCount++;

    }
    catch(Exception exc)
    {
    
    }
  }

  /**
   * Draws the current player frame at its screen position (world minus camera). It draws nothing
   * when the animation is -1, and drawing errors are swallowed.
   */
  private void drawPlayer(Graphics g)
  {

    int dx = playerX - cameraX;
    int dy = playerY - cameraY;
    
    try
    {

    if(playerAnimation == -1)
    return;

    drawFrame(g, 3, 0, 0, playerAnimation, dx, dy, playerFrame);
      
  }
  catch(Exception e)
  {
    
  }
    
  }
  
  /**
   * A slot is drawn if it is used and either sits on the current level with state below 4, or is
   * in hit state 4 with an odd nodes[i][6]. That makes a hit node blink while its counter rises.
   * The culling box is 24 pixels wide and 46 tall, above the foot point. Type 1 uses animation
   * index plus 16.
   */
  private void drawNode(Graphics g, int i)
  {
    GameCanvas.resetClip(g);
    if(nodeInfo[i][0] != 0 && ((nodeInfo[i][3] == currentLevel && nodeInfo[i][2] < 4) || (nodeInfo[i][2] == 4 && (nodes[i][6] & 0x01) == 1)))
    {
      if(rectsOverlap(nodes[i][0] - 12, nodes[i][1] - 46, nodes[i][0] + 12, nodes[i][1], cameraX, cameraY, cameraX + screenWidth, cameraY + screenHeight) == false)
      return;
    }
    else
    {
      return;
    }
    
    if(nodeInfo[i][0] == 1)    
    {
        drawFrame(g, 3, 0, nodeInfo[i][4], nodeInfo[i][5] + 16, nodes[i][0] - cameraX, nodes[i][1] - cameraY, nodeInfo[i][6]);   
    }
    else if(nodeInfo[i][0] == 3 || nodeInfo[i][0] == 2)
    {
        drawFrame(g, 4, 0, nodeInfo[i][4], nodeInfo[i][5], nodes[i][0] - cameraX, nodes[i][1] - cameraY, nodeInfo[i][6]);   
    }
    else
    {
        drawFrame(g, 5, 0, nodeInfo[i][4], nodeInfo[i][5], nodes[i][0] - cameraX, nodes[i][1] - cameraY, nodeInfo[i][6]);   
    }
  }
  
  /**
   * With t set, draws in sorted draw-list order up to the -1 kind marker, so lower sprites overlap
   * higher ones. Otherwise draws every node, then every item, then the player, unsorted. drawNode
   * and drawObject do their own visibility filtering either way.
   */
  public final void renderWorld(Graphics g, boolean t)
  {
    if(t)
    {
    for(int i = 0; i < entityOrder.length; i++)
    {
      if(entityOrder[i][0] == -1)
      break;
        switch(entityOrder[i][0])
        {
        case 0:
          drawNode(g, entityOrder[i][1]);
        break;
        case 1:
          drawObject(g, entityOrder[i][1]);
        break;
        case 2:
          drawPlayer(g);
        break;
        }      
    }
    }
    else
    {
    for(int i = 0; i < nodes.length; i++)
    {
      drawNode(g, i);
    }
    for(int i = 0; i < entityTable.length; i++)
    {
      drawObject(g, i);
    }
    drawPlayer(g);
    }
  }

  /**
   * The counter runs 0, 1, 2 and rebuilds when incremented past 2, so the list is rebuilt on every
   * third call. Nodes are keyed by pixel y, items by their tile row * 16 (the tile's top edge) and
   * the player by playerY. Items already collected are still listed, and drawObject skips them. A
   * kind of -1 after the player row ends the list.
   */
  private void buildDrawList()
  {
    if(++redrawCounter > 2)
    {
    redrawCounter = 0;
    int p = 0;
    for(int i = 0; i < nodes.length; i++)
    {
      if(nodeInfo[i][3] != currentLevel || nodeInfo[i][0] == 0)
      continue;
      
      entityOrder[p][0] = 0;
      entityOrder[p][1] = (short)i;
      entityOrder[p][2] = (short)nodes[i][1];
      p++;
    }
    for(int i = 0; i < entityTable.length; i++)
    {
      if(entityTable[i][0] != currentLevel)
      continue;
      
      entityOrder[p][0] = 1;
      entityOrder[p][1] = (short)i;
      entityOrder[p][2] = (short)(entityTable[i][3] << 4);
      p++;
    }
    entityOrder[p][0] = 2;
    entityOrder[p][1] = -1;
    entityOrder[p][2] = (short)playerY;
    entityOrder[p + 1][0] = -1;
    // Sorts rows 0 to p inclusive, covering the player row but not the terminator.
    sortDrawList(0, p);
}
  }
  
//quicksort of the draw list by y
  private void sortDrawList(int start, int end)
  {
    
    // Hoare-partition quicksort on column 2 that swaps whole rows. It recurses on the left part
    // and loops on the right part instead of making a second recursive call. Rows with equal y can
    // end up in either order.
    while(true)
    {
    
    int left = start;
    int right = end;

    // The middle row's key is the pivot. Both scans stop at keys equal to it, so each scan halts
    // within the range.
    int middle = (start + end) >> 1;
    short pivot = entityOrder[middle][2];
    
    while(left <= right)
    {
            while(entityOrder[left][2] < pivot)
            {
                    left++;
            }

            while(pivot < entityOrder[right][2])
            {
                    right--;
            }
            if(left <= right)
            {
                    short[] temp = entityOrder[left];
                    entityOrder[left] = entityOrder[right];
                    entityOrder[right] = temp;
                    left++;
                    right--;
            }
    }
    if(start < right)
    {
    sortDrawList(start, right);
    }
    if(left >= end)
    break;
    start = left;
    }
  }  
  
  /**
   * For each live shot, draws a sprite with animation 6 plus direction and a 2-by-2 black dot.
   * Both are offset per direction, and left and right share the same offsets. Shots whose point 16
   * pixels above lies off screen are skipped.
   */
  public final void drawParticles(Graphics g)
  {
    int offsetX = 0, spriteOffsetY = 0, dotOffsetY = 0;
    
    GameCanvas.resetClip(g);
    for(int i = 0; i < 40; i++)
    {
      if(particleStatus[i] == false)
      continue;
      switch(particleInfo[i][1])
      {
      case 0:
        offsetX = 4;
        spriteOffsetY = -30;
        dotOffsetY = -8;
      break;
      case 1:
        offsetX = 4;
        spriteOffsetY = -9;
        dotOffsetY = 14;
      break;
      case 2:
      case 3:
        offsetX = 0;
        spriteOffsetY = -37;    
        dotOffsetY = 0;
      break;
      }
      if(isPointInRect(particles[i][0], particles[i][1] - 16, cameraX, cameraY, cameraX + screenWidth, cameraY + screenHeight) == false)
      continue;
        drawFrame(g, 6, 0, 3, 6 + particleInfo[i][1], particles[i][0] - cameraX + offsetX, particles[i][1] - cameraY + spriteOffsetY, 0);
        GameCanvas.resetClip(g);
        g.setColor(0);
        g.fillRect(particles[i][0] - cameraX - 1 + offsetX, particles[i][1] - cameraY - 1 + dotOffsetY, 2, 2);
    }
  }

  /**
   * Applies the same lock filter as update, and draws only present items on the current level.
   * Items are drawn at their tile centre (tile * 16 + 8), culled with a box 24 wide and 34 tall
   * above that point.
   */
  private void drawObject(Graphics g, int e)
  {
    
    int ax = 0;
    int ay = 0;
    if(entityTable[e][1] == 7 && CrankCanvas.levelUnlocked[0] == 0)
    return;
    if(entityTable[e][1] == 8 && CrankCanvas.levelUnlocked[1] == 0)
    return;
    if(entityTable[e][1] == 9 && CrankCanvas.levelUnlocked[2] == 0)
    return;
    if(entityTable[e][1] == 10 && CrankCanvas.levelUnlocked[3] == 0)
    return;
    if(entityTable[e][1] == 11 && CrankCanvas.levelUnlocked[4] == 0)
    return;
    
    if(entityTable[e][0] != currentLevel || entityTable[e][4] != -1)
    return;

    ax = (entityTable[e][2]<<4)+8;
    ay = (entityTable[e][3]<<4)+8;
    
    if(rectsOverlap(ax - 12, ay - 34, ax + 12, ay, cameraX, cameraY, cameraX + screenWidth, cameraY + screenHeight) == false)
    return;

      drawFrame(g, 6, 0, 3, entityTable[e][7], ax - cameraX, ay - cameraY, entityTable[e][5]);
  }

  /**
   * Formats seconds as minutes and two-digit seconds; for example, 125 becomes "2:05".
   */
  public final static void drawTime(Graphics g, int gameTime, boolean cpub, byte lang, int x, int y, byte align)
  {
    GameCanvas.resetClip(g);
    GlyphText.drawFrame(g, (byte)0, 0, GlyphText.encodeText((byte)0, (gameTime / 60 + ":" + (gameTime % 60 < 10 ? "0" : "") + gameTime % 60).getBytes()), x, y, align);
  }
  
  /**
   * Pads the score with leading zeros to at least six characters; for example, 4210 becomes
   * "004210".
   */
  public static void drawScore(Graphics g)
  {
    StringBuffer buf = new StringBuffer().append(score);
    while(buf.length() < 6)
    buf.insert(0, '0');
    GlyphText.drawFrame(g, (byte)0, 0, GlyphText.encodeText((byte)0, buf.toString().getBytes()), screenWidth - 5, 0, (byte)2);
  }
  
  /**
   * Clears a 24-pixel black strip for the bars. In difficulty 1 it draws a 4-pixel border in a
   * colour chosen from frameCount's low bits, and omits it whenever bit 2 is set. Over each eight
   * frames, frames 0 and 1 use 0xff1111, frame 2 uses 0x991111, frame 3 uses 0xcc1111, and frames
   * 4 to 7 show no border.
   */
  public final void drawHud(Graphics g)
  {
    GameCanvas.resetClip(g);
    g.setColor(0x00000000);
    g.fillRect(0, 0, screenWidth, 24); 

    if(difficulty == 1)
    {
      boolean flag = false;
        if((frameCount & 4) == 4)
        {
        flag = true;
        }
        else if((frameCount & 3) == 3)
        {
          g.setColor(0x00cc1111);
        }
        else if((frameCount & 2) == 2)
        {
          g.setColor(0x00991111);
        }
        else
        {
          g.setColor(0x00ff1111);
        }
      if(flag == false)
      {
      //flashing border
      g.fillRect(0, 24, 4, screenHeight - 24);
      g.fillRect(screenWidth - 4, 24, 4, screenHeight - 24);
      
      g.fillRect(4, 24, screenWidth - 8, 4);
      g.fillRect(4, screenHeight - 4, screenWidth - 8, 4);
      }
    }
    
    // The energy bar blinks below 40 or during an alert, showing two frames of energyBarStyle and
    // then one of energyBlinkStyle.
    if((stats[0] >= 40 && alertTicks <= 0) || energyBlinkTimer <= 1)
    {
      // Bar length is the stat halved (shift right 1), so 0 to 100 maps to 0 to 50.
      CrankCanvas.drawBox(g, energyBarStyle, 30, 5, stats[0] >> 1);
      energyBlinkTimer++;
    }
    else
    {
      CrankCanvas.drawBox(g, energyBlinkStyle, 30, 5, stats[0] >> 1);
      energyBlinkTimer = 0;
      alertTicks--;
    }
    
    // Below 40, health shows healthBlinkStyle on every third frame.
    if(stats[1] < 40 && barBlinkTimer > 1)
    {
      CrankCanvas.drawBox(g, healthBlinkStyle, 30, 13, stats[1] >> 1);
      barBlinkTimer = 0;
    }
    else
    {
      CrankCanvas.drawBox(g, healthBarStyle, 30, 13, stats[1] >> 1);
      barBlinkTimer++;
    }
 
    // Animation 2 is shown when health rose since the last HUD draw or in difficulty 1. Otherwise
    // animation 0 is shown when the previous health was 0, and 1 in every other case.
    if(lastHealth >= stats[1] && difficulty != 1)
    {
      if(lastHealth <= 0)
      {
        drawAnimated(g, 6, 0, 3, 0, 15, 15);
      }
      else
      {
      drawAnimated(g, 6, 0, 3, 1, 15, 15);
      }
    }
    else
    {
      drawAnimated(g, 6, 0, 3, 2, 15, 15);
    }
    
    lastHealth = stats[1];
  }
  
  /**
   * Draws each live popup at its stored position plus its offset, then moves it 2 pixels further
   * up.
   */
  public static void drawPopups(Graphics g)
  {
    for(int i = 0; i < popupTexts.length; i++)
    {
      if(popupTexts[i] == null)
      continue;
        GlyphText.drawFrame(g, (byte)0, 0, popupTexts[i], popupPositions[i][0], popupPositions[i][1] + popupOffsets[i], (byte)1);
      popupOffsets[i] -= 2;
      
      if(popupOffsets[i] < -8)
      {
        popupTexts[i] = null;
      }
    }
  }
  
  /**
   * For each slot, the fire cooldown counts down even for free slots and slots on other levels.
   * The rest runs only for nodes on the current level. New decisions are made only at tile centres
   * (both pixel coordinates 8 modulo 16) or in states above 2, and otherwise the node keeps
   * stepping. States are 1 patrol, 2 chase, 3 just fired, 4 hit and 5 awaiting respawn. Each slot
   * has its own try, so one failure skips only that node.
   */
  private void updateNodes()
  {
    int destCol, destRow;
    for(int i = 0; i < nodes.length; i++)
    {
    try
    {
      if(nodeInfo[i][8] > 0)
      nodeInfo[i][8]--;
      if(nodeInfo[i][0] == 0 || nodeInfo[i][3] != currentLevel)
      continue;
      if(nodes[i][3] > 0)
      nodes[i][3]--;
      //a new move is only chosen on a tile centre
      if(((nodes[i][0] & 0xf) == 8 && (nodes[i][1] & 0xf) == 8) || nodeInfo[i][2] > 2)
      {
      switch(nodeInfo[i][2])
      {
        case 1:
          // Types 1 and 3 start chasing when the player is in a clear straight line or along a
          // clear L-shaped path, and the lost-sight counter restarts. Type 2 never leaves patrol
          // on its own and stands still. It changes state only when shot.
          if((nodeInfo[i][0] == 1 || nodeInfo[i][0] == 3) && (directionToPlayer(i, false) != -1 || pathDirection(nodes[i][0], nodes[i][1], playerX, playerY) != -1))
          {
            nodes[i][5] = 0;
            nodeInfo[i][2] = 2;
          }
          else if(nodeInfo[i][0] != 2)
          {
          // Follows the route toward the target tile. Types other than 3 look two tiles ahead and
          // type 3 looks one. Types 4 and 5 never stop for the player.
          if(nodes[i][2] != nodes[i][4] && nodes[i][4] != -1)
          {
            nodeInfo[i][1] = routeDirection(nodes[i][2], nodes[i][4]);

            int next = neighbour(nodes[i][2], nodeInfo[i][1]);
            int ahead = next;
            if(nodeInfo[i][0] != 3)
            ahead = neighbour(next, nodeInfo[i][1]);
            // There are only 60 slots, so the 100 guard in targetCheck never applies and this just
            // asks whether the look-ahead tile is the player's. The timer set here only switches
            // to the standing animation. The node stays on its centre and decides again next tick.
            if(nodeInfo[i][0] != 5 && nodeInfo[i][0] != 4 && targetCheck(i, ahead) != -1)
            {
              nodes[i][3] = 4;
            }
            else
            {
              // The tile index is advanced before the first 4-pixel step, and the else branch
              // below finishes the other three steps of the tile.
              nodes[i][2] = next;
              moveNode(i);
            }
          }
          else
          {
            //pick a random destination in a quadrant chosen from position and heading
            int q1 = (nodes[i][0] > worldWidth >> 1 ? 1 : 0), q2 = (nodes[i][1] > worldHeight >> 1 ? 1 : 0), destHalfX = q1, destHalfY = q2;
            switch(nodeInfo[i][1])
            {
            case 0:
              if(q2 == 1)
              destHalfY = 0;
              else
              destHalfX = (q1 > 0 ? 0 : 1);
            break;
            case 1:
              if(q2 != 0)
              destHalfX = (q1 > 0 ? 0 : 1);
              else
              destHalfY = 1;
            break;
            case 2:
              if(q1 == 1)
              destHalfX = 0;
              else
              destHalfY = (q2 > 0 ? 0 : 1);
            break;
            case 3:
              if(q1 == 0)
              destHalfX = 1;
              else
              destHalfY = (q2 > 0 ? 0 : 1);
            break;
            }
            // Up to ten random tiles in the chosen quarter. The column comes from the left half
            // and is mirrored when the right half is wanted: with mapWidth 36, 0 to 17 becomes 35
            // to 18. Tiles whose layer-0 distance is 255 are rejected.
            for(int z = 0; z < 10; z++)
            {
              destCol = Math.abs(random.nextInt()) % (CrankCanvas.mapWidth >> 1);
              destCol = (destHalfX > 0 ? (CrankCanvas.mapWidth - 1) - destCol : destCol);
              destRow = Math.abs(random.nextInt()) % (CrankCanvas.mapHeight >> 1);
              destRow = (destHalfY > 0 ? (CrankCanvas.mapHeight - 1) - destRow : destRow);
              nodes[i][4] = destRow * CrankCanvas.mapWidth + destCol;
              if((maps[0][nodes[i][4]] & 0xff) != 255)
              break;
            }
            // After ten rejections the node shows the standing animation for 4 ticks.
            if((maps[0][nodes[i][4]] & 0xff) == 255)
            {
              nodes[i][3] = 4;
            }
          }
          }
        break;
        case 2:
        {
          int distance = 0;
          // Chasers other than type 2 give up and return to patrol after more than ten consecutive
          // decisions without sight or an L-path.
          if(nodeInfo[i][0] != 2 && nodes[i][5] > 10)
          {
            nodeInfo[i][2] = 1;
            break;
          }
          nodeInfo[i][1] = directionToPlayer(i, false);
          boolean inSight = nodeInfo[i][1] != -1;
          // Distance in whole tiles along the axis of sight. It is used only for the firing range
          // checks.
          if(inSight)
          {
            if(nodeInfo[i][1] != 0 && nodeInfo[i][1] != 1)
            distance = Math.abs(nodes[i][0] - playerX) / 16;
            else
            distance = Math.abs(nodes[i][1] - playerY) / 16;
          }
          // Direction priority is straight line, then L-shaped path, then routeDirection toward
          // the player's tile. Only the last counts as lost sight.
          if(nodeInfo[i][1] == -1)
          nodeInfo[i][1] = pathDirection(nodes[i][0], nodes[i][1], playerX, playerY);
          else
          nodes[i][5] = 0;
          if(nodeInfo[i][1] == -1)
          {
            nodeInfo[i][1] = routeDirection(nodes[i][2], current);
            nodes[i][5]++;
          }
          else
          nodes[i][5] = 0;

          int next = neighbour(nodes[i][2], nodeInfo[i][1]);
          int ahead = next;
          if(nodeInfo[i][0] != 3)
          ahead = neighbour(next, nodeInfo[i][1]);
          // When neither the next nor the look-ahead tile holds the player, the node steps once
          // its wait timer has run out. Otherwise the player is caught: type 3 ends the game with
          // bustedMode set, and every type pauses 4 ticks.
          if(targetCheck(i, ahead) == -1 && targetCheck(i, next) == -1)
          {
            if(nodes[i][3] <= 0)
            {
              nodes[i][2] = next;
              moveNode(i);
            }
          }
          else
          {
            if(nodeInfo[i][0] == 3)
            {
              CrankCanvas.bustedMode = true;
              CrankCanvas.openingWipe = false;
              CrankMIDlet.gameManager.setScreen(6, 56);
            }
            nodes[i][3] = 4;
          }
          
          directionToPlayer(i, false);
          
          // Fires only with the player in straight-line sight and cooldown at 0. Types 1 and 2
          // need fewer than 7 tiles and type 3 fewer than 4. The shot type equals the node type.
          if(nodeInfo[i][0] == 1)
          {
          if(inSight && distance < 7 && nodeInfo[i][8] == 0)
          {
            nodeInfo[i][2] = 3;
            spawnParticle(nodes[i][0], nodes[i][1], nodeInfo[i][1], (byte)1);
          }
          }
          else if(nodeInfo[i][0] == 2)
          {
          if(inSight && distance < 7 && nodeInfo[i][8] == 0)
          {
            nodeInfo[i][2] = 3;
            spawnParticle(nodes[i][0], nodes[i][1], nodeInfo[i][1], (byte)2);
          }
          }
          else if(nodeInfo[i][0] == 3)
          {
          if(inSight && distance < 4 && nodeInfo[i][8] == 0)
          {
            nodeInfo[i][2] = 3;
            spawnParticle(nodes[i][0], nodes[i][1], nodeInfo[i][1], (byte)3);
          }
          }
        }
        break;
        // Firing lasts one decision. The node goes back to chasing with a cooldown of 14, 17 or 25
        // ticks by type.
        case 3:
          nodeInfo[i][2] = 2;
          if(nodeInfo[i][0] == 1)
          {
            nodeInfo[i][8] = 14;
          }
          else if(nodeInfo[i][0] == 2)
          {
            nodeInfo[i][8] = 17;
          }
          else if(nodeInfo[i][0] == 3)
          {
            nodeInfo[i][8] = 25;
          }
        break;
        // Counts nodes[i][6] up to 6, while drawNode blinks the node on odd values. Then it enters
        // state 5 with 250 ticks during which the node is hidden.
        case 4:
          nodes[i][6]++;
          if(nodes[i][6] > 5)
          {
            nodeInfo[i][2] = 5;
            nodes[i][6] = 250;
          }
        break;
        case 5:          
          nodes[i][6]--;
          if(nodes[i][6] > 0)
          break;
              // Picks a random spawn pair as in loadLevel. Some level and pair combinations force
              // a starting direction, and the rest keep the old one.
              int t = Math.abs(random.nextInt()%spawn[currentLevel].length)>>1;
              t <<= 1;

              byte r = nodeInfo[i][1]; 
              if(currentLevel == 0)
              {
                if(t == 0)
                r = (byte)3;
                else if(t == 2)
                r = (byte)1;
                else if(t == 4)
                r = (byte)2;
              }
              else if(currentLevel == 2)
              {
                if(t == 0)
                r = (byte)2;
              }
              else if(currentLevel == 1)
              {
                if(t == 0)
                r = (byte)0;
              }
              else if(currentLevel == 3)
              {
                if(t == 0)
                r = (byte)3;
              }
          
              // Type 2 always respawns chasing. Other types randomly respawn patrolling (1) or
              // chasing (2).
              if(nodeInfo[i][0] != 2)
              {
              initNode(i, nodeInfo[i][0], spawn[currentLevel][t+0], spawn[currentLevel][t+1], r, (Math.abs(random.nextInt()%2) == 1 ? (byte)1 : (byte)2), currentLevel);
              }
              else
              {
              initNode(i, nodeInfo[i][0], spawn[currentLevel][t+0], spawn[currentLevel][t+1], r, (byte)2, currentLevel);
              }
        break;
      }
      }
      else
      {
        // Between tile centres, patrolling and chasing nodes finish the current tile move.
        moveNode(i);
      }
    
    // Animation base 8 is used while firing, 0 when hit, in state 0 or waiting, and 4 when
    // walking. Patrolling type 2 and every type 4 or 5 use 0. setNodeAnim adds the direction.
    if(nodeInfo[i][0] != 4 && nodeInfo[i][0] != 5)
    {    
      if(nodeInfo[i][2] == 3)
      {
        setNodeAnim(i, (byte)8);
      }
      else if(nodeInfo[i][2] == 4 || nodeInfo[i][2] == 0 || nodes[i][3] > 0)
      {
        setNodeAnim(i, (byte)0);
      }
      else if(nodeInfo[i][0] != 2 || nodeInfo[i][2] != 1)
      {
        setNodeAnim(i, (byte)4);
      }
      else
      setNodeAnim(i, (byte)0);
    }
    else
    setNodeAnim(i, (byte)0);
    
    nodeInfo[i][7]++;
    
    // Node frame durations are shifted left by difficulty, so nodes animate at half speed in mode
    // 1 while the player animates at double speed.
    if(nodeInfo[i][7] >= frameDurations[nodeInfo[i][4]][sumFrameCounts(nodeInfo[i][4], nodeInfo[i][5], false) + nodeInfo[i][6]] << difficulty)
    {
      nodeInfo[i][6]++;
      nodeInfo[i][7] = 0;
    }
    
    if(nodeInfo[i][6] >= frameHeaders[nodeInfo[i][4]][nodeInfo[i][5] << 1])
    {
      nodeInfo[i][6] = 0;
    }
    }
    catch(Exception exc)
    {
    
    }
    }
    }
  
  /**
   * The first pass handles hits and removal for each live shot, and the second moves the survivors
   * 10 pixels in their direction. A shot removed in the first pass does not move.
   */
  private void updateParticles()
  {
    for(int i = 0; i < 40; i++)
    {
      if(particleStatus[i] == false)
      continue;
      // Shot and target boxes are compared in screen space. A shot is 8 by 8 around its point, and
      // a node or the player is 16 by 16.
      int x = particles[i][0] - cameraX - 4;
      int y = particles[i][1] - cameraY - 4;
      
      if(particleInfo[i][0] == 0)
      {
      // A player shot (type 0) checks nodes on this level in states 0 to 2 and stops at the first
      // one it hits.
      for(int a = 0; a < nodes.length; a++)
      {
          int nx = nodes[a][0] - cameraX - 8;
          int ny = nodes[a][1] - cameraY - 8;
          if(nodeInfo[a][0] == 0 || nodeInfo[a][3] != currentLevel)
          continue;
          else if(nodeInfo[a][2] > 2)
          continue;
          if(rectsOverlap(x, y, x + 8, y + 8, nx, ny, nx + 16, ny + 16))
          {
          particleStatus[i] = false;
          // Hitting type 3 ends the game. Hitting type 4 or 5 costs 50 points and spawns a type 3
          // chaser: at tile (34, 17) on level 2 from level 2, or at (17, 36) on level 1 from any
          // other level. Nothing spawns if no slot is free.
          if(nodeInfo[a][0] == 3)
          {
            CrankCanvas.bustedMode = true;
            CrankCanvas.openingWipe = false;
            CrankMIDlet.gameManager.setScreen(6, 56);
          }
          else if(nodeInfo[a][0] == 4 || nodeInfo[a][0] == 5)
          {
            if(currentLevel == 2)
            {
              spawnNode((byte)3, 34, 17, (byte)2, (byte)2, (byte)2);
            }
            else
            {
              spawnNode((byte)3, 17, 36, (byte)0, (byte)2, (byte)1);
            }
              nodeInfo[a][2] = 4;
              setHealthTarget((byte)8); 
              addScore(-50);
              addPopup(String.valueOf(-50 * scoreMultiplier * scoreScale), nodes[a][0] - cameraX, nodes[a][1] - cameraY);
          }
          else if(nodeInfo[a][0] == 2)
          {
            // Shooting a patrolling type 2 sets every type 2 node on the level to chasing. Every
            // hit gives health +8 and puts the node in hit state 4.
            if(nodeInfo[a][2] == 1)
            {
            for(int m = 0; m < nodes.length; m++)
            {
             if(nodeInfo[m][0] == 2 && nodeInfo[m][3] == currentLevel)
             {
                nodeInfo[m][2] = 2;  
             }
            }
            }
            nodeInfo[a][2] = 4;
            setHealthTarget((byte)8);
            addScore(50);
            addPopup("+" + 50 * scoreMultiplier * scoreScale, nodes[a][0] - cameraX, nodes[a][1] - cameraY);
          }
          else
          {
            nodeInfo[a][2] = 4;  
            setHealthTarget((byte)8);
            addScore(100);
            addPopup("+" + 100 * scoreMultiplier * scoreScale, nodes[a][0] - cameraX, nodes[a][1] - cameraY);
          }
          break;
          } 
        } 
      }
      else
      {
        // Enemy shots hit a 16-by-16 box around the player, costing 6 * scoreScale energy and
        // starting an effect 23 pixels above the player.
        int px = playerX - cameraX - 8;
        int py = playerY - cameraY - 8;
        
        if(rectsOverlap(x, y, x + 8, y + 8, px, py, px + 16, py + 16))
        {
          particleStatus[i] = false;
          adjustEnergy((byte)(-6 * scoreScale));
          startEffect((byte)3, (byte)5, playerX, playerY - 23);
        }
      }
      // Shots leave when their box no longer overlaps the view, or when their point is in a tile
      // isBlocked reports with the flag true.
      if(rectsOverlap(particles[i][0] - 4, particles[i][1] - 16, particles[i][0] + 8, particles[i][1] + 8, cameraX, cameraY, cameraX + screenWidth, cameraY + screenHeight) == false)
      {
        particleStatus[i] = false;
      }
      
      if(CrankCanvas.isBlocked(particles[i][0], particles[i][1], true))
      particleStatus[i] = false;
    }
    for(int i = 0; i < 40; i++)
    {
      if(particleStatus[i] == false)
      continue;      
      switch(particleInfo[i][1])
      {
        case 0:
          particles[i][1] -= 10;
        break;
        case 1:
          particles[i][1] += 10;
        break;
        case 2:
          particles[i][0] -= 10;
        break;
        case 3:
          particles[i][0] += 10;
        break;
      }
    }
  }
  
  /**
   * Respawn countdowns tick for items on every level, so an item can reappear while the player is
   * away. Animation advances only for present items on this level that overlap the view, and it
   * does not scale with difficulty.
   */
  private void updateObjects()
  {
    for(int e = 0; e < entityTable.length; e++)
    {
      if(entityTable[e][4] != -1)
      entityTable[e][4]--;
      if(entityTable[e][0] != currentLevel || entityTable[e][4] != -1)
      continue;
      int ax = (entityTable[e][2]<<4)+8;
      int ay = (entityTable[e][3]<<4)+8;
      if(rectsOverlap(ax - 12, ay - 34, ax + 12, ay, cameraX, cameraY, cameraX + screenWidth, cameraY + screenHeight) == false)
      continue;
    //item animation
      entityTable[e][6]++;
      if(entityTable[e][6] >= frameDurations[3][sumFrameCounts(3, entityTable[e][7], false) + entityTable[e][5]])
      {
        entityTable[e][5]++;
        entityTable[e][6] = 0;
      }
      if(entityTable[e][5] >= frameHeaders[3][entityTable[e][7] << 1])
      {
        entityTable[e][5] = 0;
      }
    }
  }
  
  /**
   * Negative points lower the score by the same scaled amount.
   */
  private static void addScore(int points)
  {
    score += points * scoreScale * scoreMultiplier;
  }
  
  /**
   * The target is capped at 100; for example, health 95 plus 8 gives 100.
   */
  private static void setHealthTarget(byte amount)  
  {
//health rises towards current health plus amount
    int n = stats[1] + amount;
    if(n > 100)
    n = 100;
    stats[2] = (byte)n;
    healAnimating = true;
  }
  
  /**
   * The remainder lies in -3 to 3, and the absolute value gives 0 to 3.
   */
  private static byte randomDirection()
  {
    return (byte)Math.abs(random.nextInt() % 4);
  }

  /**
   * Steps 4 pixels if that point is free. Otherwise the node picks a random direction without
   * moving this tick. Any direction outside 0 to 3 does nothing.
   */
  private void moveNode(int i)
  {
    switch(nodeInfo[i][1])
    {
    case 0:
      if(!CrankCanvas.isBlocked(nodes[i][0], nodes[i][1] - 4, false))
      nodes[i][1] -= 4;
      else nodeInfo[i][1] = randomDirection();
    break;
    case 1:
      if(!CrankCanvas.isBlocked(nodes[i][0], nodes[i][1] + 4, false))
      nodes[i][1] += 4;
      else nodeInfo[i][1] = randomDirection();
    break;
    case 2:
      if(!CrankCanvas.isBlocked(nodes[i][0] - 4, nodes[i][1], false))
      nodes[i][0] -= 4;
      else nodeInfo[i][1] = randomDirection();
    break;
    case 3:
      if(!CrankCanvas.isBlocked(nodes[i][0] + 4, nodes[i][1], false))
      nodes[i][0] += 4;
      else nodeInfo[i][1] = randomDirection();
    break;
    }
  }
  
  /**
   * Uses the first slot with type 0 and returns its index, or -1 when all 60 slots are taken.
   */
  private int spawnNode(byte type, int dx, int dy, byte dir, byte state, byte level)
  {
    for(int i = 0; i < nodes.length; i++)
    {
      if(nodeInfo[i][0] != 0)
      continue;
      initNode(i, type, dx, dy, dir, state, level);
      return i;
    }
    return -1;
  }
  
  /**
   * Converts tile coordinates to the tile's centre pixel and its row-major index, and clears the
   * route target. The wait timer, lost-sight counter and fire cooldown keep their previous values.
   * Type picks the sprite set: 1 uses 0, 2 and 3 use 1, 4 and 5 use 2. The animation starts as the
   * direction itself, which is the standing base 0 plus direction.
   */
  private static void initNode(int i, byte type, int dx, int dy, byte dir, byte state, byte level)
  {
    nodes[i][0] = (dx<<4)+8;
    nodes[i][1] = (dy<<4)+8;
    nodes[i][2] = dy * CrankCanvas.mapWidth + dx;
    nodes[i][4] = -1;
    nodeInfo[i][1] = dir;
    nodeInfo[i][0] = type;
    nodeInfo[i][3] = level;
    nodeInfo[i][6] = 0;
    nodeInfo[i][7] = 0;
    nodeInfo[i][2] = state;
    nodes[i][6] = 0;
    if(nodeInfo[i][0] == 1)
    {
      nodeInfo[i][4] = 0;
    }
    else if(nodeInfo[i][0] == 2)
    {
      nodeInfo[i][4] = 1;
    }
    else if(nodeInfo[i][0] == 3)
    {
      nodeInfo[i][4] = 1;
    }
    else if(nodeInfo[i][0] == 4)
    {
      nodeInfo[i][4] = 2;
    }
    else if(nodeInfo[i][0] == 5)
    {
      nodeInfo[i][4] = 2;
    }
    nodeInfo[i][5] = nodeInfo[i][1];
  }
  
  /**
   * Starts the shot 16 pixels ahead when facing up, left or right, and at the shooter's point when
   * facing down. It writes over whatever shot held the ring slot.
   */
  private static void spawnParticle(int dx, int dy, byte direction, byte type)
  {
    int x1 = 0, y1 = 0;
    
    if(direction == 0)
    {
      y1 = -16;
    }
    else if(direction == 2)
    {
      x1 = -16;
    }
    else if(direction == 3)
    {
      x1 = 16;
    }
        
    particleStatus[particleIndex] = true;
    particles[particleIndex][0] = dx + x1;
    particles[particleIndex][1] = dy + y1;
    particleInfo[particleIndex][0] = type;
    particleInfo[particleIndex][1] = direction;
    if(particleIndex == 39)
    particleIndex = 0;
    else
    particleIndex++;
  }
  
//calculates the neighbour cell, as a map index   
  private static int neighbour(int index, int direction)
  {
    // Indices are plain row-major arithmetic, so stepping left from column 0 gives the last tile
    // of the row above.
    switch(direction)
    {
    case 0:
      return index - CrankCanvas.mapWidth;
    case 1:
      return index + CrankCanvas.mapWidth;
    case 2:
      return index - 1;
    case 3:
      return index + 1;
    }
    return -1;
  }

//returns the direction to the player
  private byte directionToPlayer(int i, boolean debug)
  {
    return direction(nodes[i][0], nodes[i][1], playerX, playerY, false);
  }
  
//direction of a clear straight line from (x1, y1) to the centre of the tile holding (x2, y2), or -1
  private static byte direction(int x1, int y1, int x2, int y2, boolean flag)
  {
    // Clears the sign bit and snaps the target to its tile centre: x2 = 37 becomes 37 + 8 - 5 =
    // 40. Only a source sharing that exact column or row pixel gets a direction. Each tile is
    // tested in 16-pixel steps up to the target, and the target tile itself is tested too.
    // Identical points return 1.
    x1 = x1 & 0x7fffffff;
    x2 = x2 & 0x7fffffff;
    y1 = y1 & 0x7fffffff;
    y2 = y2 & 0x7fffffff;
    x2 += 8-(x2 % 16);
    y2 += 8-(y2 % 16);

    if(x2 == x1)
    {
      int step = (y2 < y1 ? -16 : 16), pos = y1;
      if(step > 0)
      {
        while(pos < y2)
        {
          pos += 16;
          if(CrankCanvas.isBlocked(x1, pos, flag))
          return -1;
        }
        return 1;
      }
      while(pos > y2)
      {
        pos -= 16;
        if(CrankCanvas.isBlocked(x1, pos, flag))
        return -1;
      }
      return 0;
    }
    else if(y2 == y1)
    {
      int step = (x2 < x1 ? -16 : 16), pos = x1;
      if(step > 0)
      {
        while(pos < x2)
        {
          pos += 16;
          if(CrankCanvas.isBlocked(pos, y1, flag))
          return -1;
        }
        return 3;
      }
      while(pos > x2)
      {
        pos -= 16;
        if(CrankCanvas.isBlocked(pos, y1, flag))
        return -1;
      }
      return 2;
    }    
    return -1;
  }

  /**
   * Tries an L-shaped route, horizontal then vertical, and returns the direction of the first leg.
   * Failing that, it tries vertical then horizontal. It returns -1 when neither route is clear.
   */
  private byte pathDirection(int x1, int y1, int x2, int y2)
  {
    if(direction(x1, y1, x2, y1, false) != -1 && direction(x2, y1, x2, y2, false) != -1)
    {
      if(x2 < x1)
      {
        return 2;
      }
      else
      return 3;
    }
    else if(direction(x1, y1, x1, y2, false) != -1 && direction(x1, y2, x2, y2, false) != -1)
    {
      if(y2 < y1)
      {
        return 0;
      }
      else
      return 1;
    }  
    return -1;
  }
  
  /**
   * Picks the layer where p2 has the lowest distance, then walks downhill links from p2 toward
   * that layer's exit. The chain runs downhill, so meeting p1 on it means p2 is uphill of p1, and
   * stepping to the tile walked just before p1 moves toward p2. If the walk ends at the exit, or
   * is skipped because the player stands on it, the node takes p1's own downhill step.
   */
  private byte routeDirection(int p1, int p2)
  {
    int layer = 0, tile = -1, lowest = 255;

      for(int p = 0; p < maps.length; p++)
      {
        if((maps[p][p2] & 0xff) < lowest)
        {
          layer = p;
          lowest = maps[p][p2] & 0xff;
        }
      }
      tile = p2;
      if(current != exits[layer])
      {
        // The walk ends only when a step lands exactly on exits[layer]. It relies on the downhill
        // chain from p2 reaching that exit.
        do
        { 
          int prev = tile;
          tile = getDirection(layer, tile);
          
          if(tile == p1)
          {
            return tileDirection(p1, prev);
          }
        
        }
        while(tile != exits[layer]);
      }
      tile = getDirection(layer, p1);
    return tileDirection(p1, tile);
  }
  
  /**
   * Picks byte dest / 4, masks slot dest & 3 and shifts right by twice the slot, giving the stored
   * code. For example, dest 13 reads byte 3 with mask 12 and shift 2. The code is then turned into
   * the neighbouring tile index.
   */
  private static int getDirection(int index, int dest)
  {
    switch((dirMap[index][dest >> 2] & masks[dest & 3]) >> ((dest & 3) << 1))
    {
    case 0:
      return dest - CrankCanvas.mapWidth;
    case 1:
      return dest + CrankCanvas.mapWidth;
    case 2:
      return dest - 1;
    case 3:
      return dest + 1;
    }
    return 0;
  }
  
  /**
   * Returns 100 when target is the player's tile, otherwise -1.
   */
  private static int targetCheck(int value, int target)
  {
    if(value != 100 && current == target)
    {
      return 100;
    }
    return -1;
  }
  
  /**
   * Probes nine offsets, from -4 to 4 half tiles, across the move direction, one full tile ahead,
   * and keeps the free offset with the smallest magnitude. Scanning upward with a strict
   * comparison means the negative side (left or up) wins ties. For a nonzero offset the player
   * shifts 8 pixels toward that side. It returns true whenever any probe was free.
   */
  private static boolean pushPlayer(int direction)
  {
  
  int offsetY = 0;
  int offsetX = 0;
  int closestMove = 999;
  
  switch (direction)
  {
  case 0:
    offsetY = -16;
  break;
  case 1:
    offsetY = 16;
  break;
  case 2:
    offsetX = -16;
  break;
  case 3:
    offsetX = 16;
  break;
  }
  
  for(int u = -4; u < 5; u++)
  {    
    boolean collision = false;
    if(offsetX == 0)
    {
      collision = CrankCanvas.isBlocked(playerX + offsetX + ((u * 16) >> 1), playerY + offsetY, false);
    }
    else
    {
      collision = CrankCanvas.isBlocked(playerX + offsetX, playerY + offsetY + ((u * 16) >> 1), false);
    }    
    if(!collision)
    {
      if(Math.abs(u) < Math.abs(closestMove))
      {
        closestMove = u;
      }
    }
  }
  
  if(closestMove != 999)
  {
    if(offsetX == 0 && closestMove < 0)
    {
      playerX -= 8;
    }  
    else if(offsetX == 0 && closestMove > 0)
    {
      playerX += 8;
    }
    else if(closestMove < 0)
    {
      playerY -= 8;
    }
    else
    {
      playerY += 8;
    }
    
    return true;
  }
  
  return false;
  }
  
  /**
   * For each tile, records the first strictly lower neighbour, checking up, down, left, then
   * right, with row and column guards at the map edges. Each layer needs length / 4 + 1 bytes. For
   * example, tile 13 uses bits 2 and 3 of byte 3.
   */
  private static void buildDirectionMap()
  {
    int p = 0;
    dirMap = new byte[maps.length][];
    for(int i = 0; i < maps.length; i++)
    {
      dirMap[i] = new byte[(maps[i].length >> 2)+1];
      for(int t = 0; t < maps[i].length; t++)
      {
      int v1 = maps[i][t] & 0xff;
      p = t >> 2;
      if(t >= CrankCanvas.mapWidth && (maps[i][t - CrankCanvas.mapWidth] & 0xff) < v1)
      {
        dirMap[i][p] |= 0 << ((t & 3) << 1);
      }
      else if(t < CrankCanvas.mapWidth * (CrankCanvas.mapHeight - 1) && (maps[i][t + CrankCanvas.mapWidth] & 0xff) < v1)
      {
        dirMap[i][p] |= 1 << ((t & 3) << 1);
      }
      else if((t % CrankCanvas.mapWidth) > 0 && (maps[i][t - 1] & 0xff) < v1)
      {
        dirMap[i][p] |= 2 << ((t & 3) << 1);
      }
      else if((t % CrankCanvas.mapWidth) < CrankCanvas.mapWidth -1 &&(maps[i][t + 1] & 0xff) < v1)
      {
        dirMap[i][p] |= 3 << ((t & 3) << 1);
      }
      }
    }
  }
  
  /**
   * Maps the index difference to a direction. p2 one row above p1 gives 0, below gives 1, left
   * gives 2, right gives 3. Any other difference gives -1.
   */
  private static byte tileDirection(int p1, int p2)
  {
    try
    {
    int value = p1 - p2;
    if(value == CrankCanvas.mapWidth)
    {
      return 0;
    }
    else if(value == -CrankCanvas.mapWidth)
    {
      return 1;
    }
    if(value == 1)
    {
      return 2;
    }
    else if(value == -1)
    {
      return 3;
    }
    }
    catch(Exception e)
    {
      return -1;
    }
    return -1;
  }

  /**
   * Animation index is base plus facing, with base 0 idle, 4 walk, 8 shoot and 12 pickup. Frame
   * and ticks restart only when the index changes.
   */
  private static void setMoveDirection(byte direction)
  {
    byte newAnimation = (byte)(direction+playerFacing);
    if(newAnimation != playerAnimation)
    {
      playerFrame = 0;
      playerTicks = 0;
    }  
    playerAnimation = newAnimation;
  }
  
  private static void setDifficulty(byte v)
  {
    if(v == 0)
    {
      difficulty = 0;
      modeTicks = 0;
    }
    else
    {
      difficulty = 1;
      modeTicks = 12;
    }
  }
  
  /**
   * Same scheme for a node, using its direction. Frame and ticks restart only when the animation
   * index changes.
   */
  private static void setNodeAnim(int i, byte base)
  {
    byte newAnimation = (byte)(base+nodeInfo[i][1]);
    if(newAnimation != nodeInfo[i][5])
    {
      nodeInfo[i][6] = 0;
      nodeInfo[i][7] = 0;
    }
    nodeInfo[i][5] = newAnimation;
  }
  
  /**
   * Places the player at the centre of the start tile: (7, 7) becomes pixel (120, 120). It refills
   * energy and health, and clears counters, score and popups. Nodes, items and the loaded level
   * are left as they are.
   */
  public static void resetGame()
  {
    playerX = (spawns[currentLevel][0] << 4)+8;
    playerY = (spawns[currentLevel][1] << 4)+8;
    playerFacing = 1;
    playerAnimation = 1;
    playerState = 1;
    stats[0] = 100;
    stats[1] = 100;
    stats[2] = stats[1];
    frameCount = 0;
    score = 0;
    idleTicks = 0;
    activeTicks = 0;
    playerFrame = 0;
    difficulty = 0;
    scoreScale = 0;
    alertTicks = 0;
    redrawCounter = 2;
    
//clear score popups
    for(int i = 0; i < popupTexts.length; i++)
    {
      popupTexts[i] = null;
    }
  }
  
  private static void clearParticles()
  {
    for(int i = 0; i < 40; i++)
    {
      particleStatus[i] = false;
    }
  }
  
  /**
   * The sum is computed in int and clamped to 0 to 100 before it is kept, so the byte field holds
   * an in-range value.
   */
  private static void adjustEnergy(byte amount)  
  {   
    int newTarget = stats[0] + amount;    
    stats[0] += amount;
    if(newTarget > 100)
    {
      stats[0] = 100;
    }
    else if(newTarget < 0)
    {
      stats[0] = 0;
    }
  }  

  /**
   * Reads the resource one byte at a time into a 20480-byte buffer. Any failure returns null,
   * including a missing resource or one larger than the buffer. The returned array keeps the
   * buffer's full length, with zeros after the data.
   */
  private byte[] loadResource(String src)
  {
    byte[] output = new byte[20 * 1024];
    int offset = 0;
    try
    {
      InputStream in = getClass().getResourceAsStream(src);
      int c;
      while((c = in.read()) != -1)
      {
        output[offset++] = (byte)c;
      }
      in.close();
      byte[] trim = new byte[output.length];
      for(int i = 0; i < offset; i++)
      {
        trim[i] = output[i];
      }
      return trim;
    }
    catch(Exception exc)
    {
    }
    return null;
  }
  
  /**
   * The layout is a layer count byte, a 16-bit little-endian layer size, one 16-bit little-endian
   * exit tile per layer, then the layers back to back. For example, header bytes 2, 0x10, 0x05
   * give two layers of 0x0510 = 1296 tiles. Errors are swallowed. A failure in the header leaves
   * maps and exits as they were, while a later failure leaves them partly filled.
   */
  private static void parseMap(byte[] data)
  {
    try
    {
    int pos = 0;
    int layerCount = data[pos++];
    int layerSize = (data[pos++] & 0xff);
    layerSize += ((data[pos++] & 0xff) << 8);      
    maps = new byte[layerCount][layerSize];
    exits = new short[layerCount];
    for(int e = 0; e < layerCount; e++)
    {
      short q = (short)(data[pos+(e << 1)] & 0xff);
      q += ((data[pos+1+(e << 1)] & 0xff) << 8);
      exits[e] = q;
    }
    pos += layerCount << 1;
    for(int z = 0; z < layerCount; z++)
    {
      for(int i = 0; i < layerSize; i++)
      {
        maps[z][i] = data[pos + z * layerSize + i];
      }
    }
    }
    catch(Exception exc)
    {
    }
  }
  
  /**
   * Sizes the draw list with one row per node and item plus one. It allocates five-entry sprite
   * tables in the animator and advances the loading progress by 2. It must run before update or
   * renderWorld touches entityOrder.
   */
  public static void initArrays(int mode)
  {
    try
    {
    entityOrder = new short[nodes.length + entityTable.length + 1][3];
    spriteParts = new byte[5][];
    frameHeaders = new byte[5][];
    frameParts = new byte[5][][];
    frameDurations = new byte[5][];
    frameCounts = new byte[5][];
    frameIndex = new byte[5][];
    frameTicks = new byte[5][];
    images = new Image[5];    
    CrankCanvas.loadProgress += 2;
    }
    catch(Exception exc)
    {
    }
  }
  
}
