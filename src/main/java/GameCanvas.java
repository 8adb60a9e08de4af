/*
 * Holds the shared canvas state for a full-screen game: screen size and centre, key input that
 * tracks double taps, sprite blitting through the clip or through transformed regions, and a
 * single looping sound player. All state is static, so every subclass instance and helper such as
 * SpriteAnimator read the same screen size, sprites, frame offsets and volume. The constructor
 * must run before the drawing helpers, because resetClip uses screenWidth and screenHeight. A
 * sound table must be allocated through allocateSounds before setSoundData or playSound are used.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class GameCanvas
  extends Canvas
{
  private static String[] mimeTypes = {"audio/midi", "audio/wav", "audio/mp3", "audio/x-tone-seq" };
  private static byte currentSound = -1;
  private static boolean soundEnabled = false;
  /**
   * Volume runs from 20 to 100 in steps of 10, starting at 60.
   */
  static short volume = 60;
  
  // music players	
  private static Player player = null;

  // sound and volume
  private static byte[][] soundData = null;
  private static VolumeControl volumeControl = null;

  // input
  static int keyState = -1;
  /**
   * Set to -1 on any key release, so a non-negative value means a key is still held.
   */
  static int lastKeyState = -1;
  static int lastKeyCode = -1;
  static long keyTime = -1L;
  private static long firstPressTime = -1;
  private static long secondPressTime = -1;
  private static int firstKey = -1;
  private static int secondKey = -1;
  /**
   * Once a double tap is detected, further presses of the same key within 300 ms of it are
   * swallowed.
   */
  private static boolean doubleTapped = false;
  private static long doubleTapTime = -1;

  // image processing

  static short[][][] frameSizes = null;
  
  // sprites
  static Image[] sprites = null;
  
  // screen size
  static int screenWidth = 0;
  static int screenHeight = 0;
  
  // center screen
  static int centerX = 0;
  static int centerY = 0;
  

  public GameCanvas()
  {
    setFullScreenMode(true);
    
    // set screen size values
    screenWidth = getWidth();
    screenHeight = getHeight();
    
    // set center value
    centerX = screenWidth >> 1;
    // A right shift by one halves the size, so a 240 by 320 screen gives a centre of 120, 160.
    centerY = screenHeight >> 1;
  }

  public void keyPressed(int code)
  {
    // Game actions are mapped first; the raw key-code switch below then overrides them, so keypad
    // digits give fixed values whatever the device maps them to. Unmatched keys leave keyState at
    // its previous value.
    switch (getGameAction(code))
    {
      case Canvas.LEFT:
        keyState = 1;
        break;

      case Canvas.RIGHT:
        keyState = 2;
        break;

      case Canvas.UP:
        keyState = 4;
        break;

      case Canvas.DOWN:
        keyState = 8;
        break;

      case Canvas.FIRE:
        keyState = 16;
        break;
    }

    switch (code)
    {
      case Canvas.KEY_NUM2:
        keyState = 4;
        break;

      case Canvas.KEY_NUM8:
        keyState = 8;
        break;

      case Canvas.KEY_NUM4:
        keyState = 1;
        break;

      case Canvas.KEY_NUM6:
        keyState = 2;
        break;

      case Canvas.KEY_NUM5:
        keyState = 16;
        break;

      case Canvas.KEY_NUM7:
        keyState = 32;
        break;

      case Canvas.KEY_NUM9:
        keyState = 0;
        break;

      case Canvas.KEY_NUM1:
        keyState = 0;
        break;

      case Canvas.KEY_NUM3:
        keyState = 0;
        break;

      // The codes -6 and -7 have no game action, so they are stored unchanged.
      case -7:
        keyState = -7;
        break;

      case -6:
        keyState = -6;
        break;

      // '*', '0' and '#' map to 64, 128 and 1024.
      case Canvas.KEY_STAR:
        keyState = 64;
        break;

      case Canvas.KEY_NUM0:
        keyState = 128;
        break;

      case Canvas.KEY_POUND:
        keyState = 1024;
        break;
    }

    lastKeyState = keyState;
    lastKeyCode = code;
    // A pending first press older than 350 ms of keyTime is discarded, so it cannot pair with this
    // one.
    if (firstPressTime != -1)
    {
      if (keyTime - firstPressTime > 350)
      {
        firstPressTime = -1;
        secondPressTime = -1;
      }
    }
    if (doubleTapTime != -1)
    {
      if (keyTime - doubleTapTime > 300)
      {
        doubleTapTime = -1;
        doubleTapped = false;
        firstPressTime = -1;
        secondPressTime = -1;
      }
      else if (keyState == secondKey)
      {
        keyState = 0;
        lastKeyState = 0;
        return;
      }
    }
    // The press fills the second slot if a first press is pending, otherwise it starts a new pair.
    if (firstPressTime != -1)
    {
      secondPressTime = keyTime;
      secondKey = keyState;
    }
    else
    {
      firstPressTime = keyTime;
      firstKey = keyState;
    }

    // With first press at 1000 and second at 1200 on the same key, the gap is 200, which is under
    // 350, so a double tap is recorded at 1200 and both slots are cleared.
    if (!doubleTapped && (secondPressTime != -1) && (firstPressTime != -1) && (secondKey == firstKey) && (secondPressTime - firstPressTime < 350))
    {
      doubleTapped = true;
      doubleTapTime = secondPressTime;
      firstPressTime = -1;
      secondPressTime = -1;
    }
  }

  public void keyReleased(int code)
  {
    lastKeyState = -1;
  }

  public void paint(Graphics g){
  }

  public static final void drawImageRegion(Graphics g, Image img, int imageIndex, int frameW, int x_dest, int y_dest, int x_src, int y_src, int width, int height, boolean flipX, boolean flipY)
  {
	  // get frame axis
	  int frameX = frameSizes[imageIndex][frameW][0] & 0xFF;
	  int frameY = frameSizes[imageIndex][frameW][1] & 0xFF;
	  	  
      if (flipX || flipY)
      {
          int tran = 0;

          // The clip is widened to the whole screen because drawRegion cuts out the source
          // rectangle itself, and a clip left by an earlier unflipped draw would crop it.
          resetClip(g);

          if (flipX)
          {
              tran = Sprite.TRANS_MIRROR;
          }
          else
          {
              // The frame offset is applied only on an axis that is not flipped.
              x_src -= frameX;
          }
          
          if ( flipY )
          {
            tran = tran | Sprite.TRANS_MIRROR_ROT180;
          }
          else
          {
              y_src -= frameY;
          }

          g.drawRegion(img, x_src, y_src, width, height, tran, x_dest, y_dest, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
    	// set the clip value - usually for the frames encompassed in sprites
        setClipRect(g, x_dest, y_dest, width, height);
        // The whole image is drawn shifted so the source region lands on the destination, and the
        // clip hides the rest. For example, x_dest 50, x_src 20 and frameX 4 draw the image at 26.
        g.drawImage(img, x_dest-x_src-frameX, y_dest-y_src-frameY, Graphics.LEFT | Graphics.TOP);
      }
  }

  public static final void drawImageAt(Graphics g, Image img, int x_dest, int y_dest, int x_src, int y_src, int width, int height, boolean flipX, boolean flipY)
  {
      if (flipX || flipY)
      {
          int tran = 0;

          resetClip(g);

          if (flipX)
          {
              tran = Sprite.TRANS_MIRROR;
          }
          if ( flipY )
          {
            tran = tran | Sprite.TRANS_MIRROR_ROT180;
          }

          g.drawRegion(img, x_src, y_src, width, height, tran, x_dest, y_dest, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        setClipRect(g, x_dest, y_dest, width, height);
        g.drawImage(img, x_dest-x_src, y_dest-y_src, Graphics.LEFT | Graphics.TOP);
      }
  }

  // Graphics methods

  public static final void setClipRect(Graphics g, int x, int y, int width, int height)
  {
    g.setClip(x, y, width, height);
  }

  public static final void resetClip(Graphics g)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  //sounds
  protected static void allocateSounds(int number_of_sounds)
  {
    soundData = new byte[number_of_sounds][];
  }

  public static void setSoundData(byte[] data, int loc)
  {
    try
    {
      // If the table is unallocated or loc is out of range, the exception is swallowed and the
      // data is dropped.
      soundData[loc] = data;
    }
    catch (Exception e)
    {
    }
  }

  public final void playSound(byte soundId, boolean useSound)
  {
	if (soundEnabled && soundId < soundData.length) 
	{
	  // Only one Player exists at a time, so any current one is closed first.
	  stopSound();
	  
	  if (soundData[soundId] != null)
	  {  
	    try {
	      currentSound = soundId;
		  
	      ByteArrayInputStream bais = new ByteArrayInputStream(soundData[soundId]);
		  
	      // The data is always played as MIDI, the first MIME type.
	      player = Manager.createPlayer(bais, mimeTypes[0]);
	      player.realize();
	      player.prefetch();
	    
	      // set volume on the volume control
	      volumeControl = (VolumeControl) player.getControl("VolumeControl");
	      volumeControl.setLevel(volume);
	      // A loop count of -1 makes the Player repeat until it is closed.
	      player.setLoopCount(-1);
	      player.start();		  
	    }
	    catch ( Exception e )
	    {
	      // If any setup step fails, the half-built player is closed and no sound is reported as
	      // current.
	      stopSound();
	      currentSound = -1;
	    }
	  }
	}
  }

  public static void stopSound()
  {
    // if currently playing music
    if (player == null)
    {	
      return;
    }
	
    try {
      player.close();
      // These are cleared only if close succeeds; if it throws, the player reference is kept.
      player = null;
      currentSound = -1;
    }
    catch ( Exception e)
    {
        
    }	
  }

  public static byte getCurrentSound()
  {
    return currentSound;
  }

  public final void increaseVolume()
  {
    // The level stops at 100; from 60 it takes four increases to get there.
    if (volume != 100)
    {
      volume += 10;
      applyVolume();
    }
  }

  private static void applyVolume()
  {
    // If nothing is playing, the new volume is only stored; playSound applies it to the next
    // player it creates.
    if (currentSound == -1 || player == null) return;
  
    // set volume on the volume control
    volumeControl = (VolumeControl) player.getControl("VolumeControl");
    volumeControl.setLevel(volume);
  }

  public final void decreaseVolume()
  {
    if (volume != 20)
    {
      volume -= 10;
      applyVolume();
    }
  }

  public static void setSoundEnabled(boolean enabled)
  {
    soundEnabled = enabled;
  }

  public static boolean isSoundEnabled()
  {
    return soundEnabled;
  }
}
