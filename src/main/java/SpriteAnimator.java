import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * High‑level helper responsible for loading sprite data, rendering
 * animated frames and managing short‑lived visual effects.
 * <p>
 * All heavy lifting is done with primitive byte/index based arrays to
 * keep J2ME‑era memory footprints small.
 */
public class SpriteAnimator {

/**********************  VARIABLES  **********************/
	
	// this class is the link between the graphics files and your GameCanvas subclass
	
	// graphics files
	public static byte[][]    spriteParts		 	= null; // source rectangles of the sprites inside an image (6 bytes each)
	/**
	 * Each of these graphics arrays is indexed by sprite set id, and its slot must be allocated
	 * before loadFrames fills it.
	 */
	public static byte[][]    frameHeaders		 	= null; // per animation set: frame count and parts parameter
	public static byte[][][]  frameParts 			= null; // contain the 'parts' of a given frame
	public static byte[][]    frameDurations 		= null; // time each frame is shown for in animations
	public static byte[][]    frameCounts 			= null; // the number of frames in an animation
	public static Image[]     images 				= null; // hold image files for this game
	
	// sprite drawing vars
	public static byte 		  playerFrame 				= 0;
	public static byte 		  playerTicks 				= 0;
	/**
	 * Indexed by sprite set, then by animation set. Values are bytes, so counts above 127 wrap
	 * negative.
	 */
	public static byte[][]    frameIndex		= null; // current frame of animation
	public static byte[][]    frameTicks		= null; // current 'tick' of a frames duration
	public static byte		  playerAnimation	= -1;
	public static byte		  playerState	= -1;
	public static byte		  playerFacing		= 2;
	public static int		  playerX	= -1;
	public static int	 	  playerY	= -1;
	public static int	 	  stateTicks		= 0;
	
	// sprite effects
	public static boolean     loopAnimation = false;
	/**
	 * The arrays start as zeros, not -1, so no slot counts as free until clearEffects has run.
	 */
	private static byte[]     slotActive = new byte[4]; // if sprite is on (value != -1)
	private static byte[]     slotLayer = new byte[4];
	private static int[]      slotX = new int[4];
	private static int[]      slotY = new int[4];
	private static byte[]     slotFrame = new byte[4];
	private static short[]    slotTicks = new short[4];
	
	// screen size & relative placement
	public static int 		  cameraX 		  = 0;
	public static int 		  cameraY 		  = 0;
	public static int		  screenWidth     = 0;
	public static int		  screenHeight    = 0;
	
	// misc
	public static int 		  worldWidth = 0;
	public static int 		  worldHeight = 0;
	public static Random      random = null;

/**********************  INITITALIZERS  **********************/
	
	// constructor
	public SpriteAnimator() 
	{
		// init screen size
		screenWidth     = GameCanvas.screenWidth;
		screenHeight    = GameCanvas.screenHeight;
		
		// init random number generator
		random 			= new Random();
	}
	
	// clear up memory used by a sprite set
	protected final static void clearFrame(int i)
	{
		// Only the parsed data and image are released. The frameCounts, frameIndex and frameTicks
		// entries for the set stay in place.
		spriteParts[i] = null;
		frameParts[i] = null;
		frameHeaders[i] = null;
		frameDurations[i] = null;
		images[i] = null;
		
		// removed the contents above and call the gc
		System.gc();
	}
	
	// used to start a sprite effect
	protected static void startEffect(byte id, byte frame, int x, int y) // id of sprite set, frameID, x & y
	{
		// look for an empty slot to play the effect in
		for (int i = 0; i < slotActive.length; i++)
		{
			// if empty, play effect in slot
			if (slotActive[i] == -1)
			{
				// the effect always uses sprite set 3, animation 5
				slotActive[i] = 3;
				slotLayer[i] = 5;
				slotFrame[i] = 0;
				slotTicks[i] = 0;
				slotX[i] = x;
				slotY[i] = y;
				
				// When all four slots are busy, the request is dropped.
				break;
			}
		}
	}
	
	protected static void clearEffects() // resets sprite effects array
	{
		for (int i = 0; i < slotActive.length; i++)
		{
			slotActive[i] = -1;
		}
	}

	public static boolean isPointInRect(int px, int py, int left, int top, int right, int bottom)
	{
		// Bounds are inclusive, so a point on any edge counts as inside.
		if(px >= left && px <= right && py >= top && py <= bottom) 
		{
			return true;
		} 
		else 
		{
			return false;
		}
	}

	public static boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) 
	{
		// Bounds are inclusive, so rectangles that only share an edge count as overlapping.
		if(right1 >= left2 && right2 >= left1 && bottom1 >= top2 && bottom2 >= top1) 
		{
			return true;
		} else {
			return false;
		}
	}

	// load all sprite data for a sprite set
	protected final static void loadFrames(int spriteIndex, byte[] data) // dataID, dataToLoad
	{
		int pos = 0;

		try
		{
			// number of animation sets (walking, jumping, etc)
			pos++;
			
			// Empty or null data throws here, and the catch below leaves every array for this set
			// untouched.
			int totalAnimationSets = data[0] & 255;
			
			// init header and counts array
			frameHeaders[spriteIndex] = new byte[totalAnimationSets<<1];
			// The first pass fills frameCounts, so the second pass can call sumFrameCounts to
			// place each frame in the flat frameDurations and frameParts arrays.
			frameCounts[spriteIndex] = new byte[totalAnimationSets];
			frameIndex[spriteIndex] = new byte[totalAnimationSets];
			frameTicks[spriteIndex] = new byte[totalAnimationSets];
			
			// loop twice, initializing and parsing data, calculate required array sizes first
			for (int k = 0; k < 2; k++)
			{
				// skip number of animation sets (walking, jumping, etc) byte
				pos = 1;
				
				// after the first run initialize start and duration arrays
				if ( k == 1 )
				{
					// allocate duration and parts arrays for all frames of the set
					int totalFrames = sumFrameCounts(spriteIndex, -1, true);
					// For example, frame counts {3, 4} give 7 slots, and animation set 1 starts at
					// slot 3.
					frameDurations[spriteIndex] = new byte[totalFrames];
					frameParts[spriteIndex] = new byte[totalFrames][];
				}

				// loop through animation sets
				for (int i = 0; i < totalAnimationSets; i++)
				{
					// total number of frames in an animation
					int totalFrames = data[pos++];
					frameHeaders[spriteIndex][i<<1] = (byte) (totalFrames);
					
					// parts parameter: lower 6 bits are the number of parts in a frame, upper bits are flags
					int partsParameter = data[pos++];
					frameHeaders[spriteIndex][(i<<1)+1] = (byte) (partsParameter);
					// For example, 0x42 gives 2 parts with flip bytes, and 0x83 gives 3 parts of 3
					// bytes each with every duration set to 1.
					int totalParts = partsParameter & 0x3F;
					
					// count == number or frames, used to calculate the array sizes, set in first run only 
					if (k == 0)
					{
						frameCounts[spriteIndex][i] = (byte)totalFrames;
					}
					
					// get sum of all of the frames up to the current animation set, used to get index in frameParts above
					int frameSum = sumFrameCounts(spriteIndex, i, false);

					// loop through the total number of frames for the current animation
					for (int j = 0; j < totalFrames; j++)
					{
						// second run, parse the data, after init arrays
						if (k == 1)
						{
							// init frameParts array that holds each frame's parts
							frameParts[spriteIndex][sumFrameCounts(spriteIndex, i, false)+j] = new byte[(totalParts<<2)];
						}

						// each frame stores its own duration byte unless bit 0x80 is set, then the duration is 1
						if ((partsParameter & 0x80) == 0)
						{
							if (k == 1) // second run
							{
								frameDurations[spriteIndex][frameSum+j] = data[pos++];		
							}
							else 
							{
								// first run, skip the duration byte to keep the byte stream aligned
								pos++;
							}
						} 
						else 
						{
							if (k == 1) // second run
							{
								frameDurations[spriteIndex][(frameSum+j)] = 1;
							}
						}

						// loop through the total number of parts for the current frame
						for (int m = 0; m < totalParts; m++)
						{
							// bit 0x40 set: each part starts with an extra flip byte (4 bytes per part instead of 3)
							if ((partsParameter & 0x40) == 0x40)
							{
								if ( k == 1 ) // second run, parse the data
								{
									// flip flags, sprite ID, x offset, y offset
									frameParts[spriteIndex][frameSum+j][(m<<2)+0] = data[pos++];
									frameParts[spriteIndex][frameSum+j][(m<<2)+1] = data[pos++];
									frameParts[spriteIndex][frameSum+j][(m<<2)+2] = data[pos++];
									frameParts[spriteIndex][frameSum+j][(m<<2)+3] = data[pos++];
								}
								else
								{
									pos += 4;
								}
							} 
							else 
							{
								if ( k == 1 ) // second run, parse the data
								{
									// sprite ID, x offset, y offset
									frameParts[spriteIndex][frameSum+j][(m<<2)+0] = data[pos++];
									frameParts[spriteIndex][frameSum+j][(m<<2)+1] = data[pos++];
									frameParts[spriteIndex][frameSum+j][(m<<2)+2] = data[pos++];
								}
								else
								{
									pos += 3;
								}
							}
						}
					}
				}
			}

			// total number of sprite headers to read next
			int total = data[pos++] & 0xFF;
			

			spriteParts[spriteIndex] = new byte[total*6];

			// load headers
			for (int i = 0; i < total; i++)
			{
				// source x (2 bytes), source y (2 bytes), width, height
				for (int j = 0; j < 6; j++)
				{
					// Source x and y are stored low byte first. For example, 0x20, 0x01 decodes to
					// 32 + 256 = 288.
					spriteParts[spriteIndex][(i*6) + j] = data[pos++];
				}
			}
		}
		catch (Exception e)
		{	
			// ignore malformed sprite data
		}
	}

	public final void drawFrame(Graphics g, int imageIndex, int frameW, int spriteIndex, int animSet, int x, int y, int frame)
	{
		// Always draws through drawImageRegion using the shared sprites image, never through
		// images[spriteIndex].
		drawFramePart(g, imageIndex, frameW, spriteIndex, animSet, x, y, frame, true);
	}
	
	private static void drawFramePart(Graphics g, int imageIndex, int frameW, int spriteIndex, int animSet, int x, int y, int frameIndex, boolean useSharedImage)
	{
		try
		{
			// number of parts in given frame
			int totalParts = frameHeaders[spriteIndex][(animSet<<1)+1] & 0x3F;
			int byteOffset = 0;
			boolean flipX = false;
			boolean flipY = false;
			boolean hasFlip = (frameHeaders[spriteIndex][(animSet<<1)+1] & 0x40) == 0x40;

			// go through each part of frame
			for (int j = 0; j < totalParts; j++)
			{
				// init 
				byteOffset = 0;
				flipX = false;
				flipY = false;

				// has flip value
				if ( hasFlip )
				{
					// check if frame is flipped horizontally
					if ((frameParts[spriteIndex][sumFrameCounts(spriteIndex, animSet, false)+frameIndex][j<<2] & 1) == 1)
					{
						flipX = true;
					}

					// A flip byte shifts the sprite id and the x and y offsets one byte later
					// within the part's 4-byte slot.
					byteOffset++;
					
					// check if frame is flipped vertically
					if ((frameParts[spriteIndex][sumFrameCounts(spriteIndex, animSet, false)+frameIndex][(j<<2)] & 2) == 2)
					{
						flipY = true;
					}
				}
				
				// check sprite index
				int spriteHeaderIndex = frameParts[spriteIndex][sumFrameCounts(spriteIndex, animSet, false)+frameIndex][(j<<2) + byteOffset++] & 0xFF;
				
				// prevent overflow bug
				if (((spriteHeaderIndex*6)) > spriteParts[spriteIndex].length-1)
				{
					continue;
				}
				
				// get x & y values, relative position to parent frame
				int partXOffset = frameParts[spriteIndex][sumFrameCounts(spriteIndex, animSet, false)+frameIndex][(j<<2) + byteOffset++];
				int partYOffset = frameParts[spriteIndex][sumFrameCounts(spriteIndex, animSet, false)+frameIndex][(j<<2) + byteOffset];

				// get sprite source rectangle
				int partSourceX = ((spriteParts[spriteIndex][(spriteHeaderIndex*6) ] & 0xFF) + ((spriteParts[spriteIndex][(spriteHeaderIndex*6) + 1] & 0xFF) << 8));
				int partSourceY = ((spriteParts[spriteIndex][(spriteHeaderIndex*6) + 2] & 0xFF) + ((spriteParts[spriteIndex][(spriteHeaderIndex*6) + 3] & 0xFF) << 8));
				int partWidth = spriteParts[spriteIndex][(spriteHeaderIndex*6) + 4] & 0xFF;
				int partHeight =  spriteParts[spriteIndex][(spriteHeaderIndex*6) + 5] & 0xFF;
				
				if (!useSharedImage)
				{
					// draw from the sprite set's own image
					GameCanvas.drawImageAt(g, images[spriteIndex], x - partXOffset, y - partYOffset, partSourceX, partSourceY, partWidth, partHeight, flipX, flipY);
				}
				else
				{
					// draw from the shared sprite image selected by imageIndex
					GameCanvas.drawImageRegion(g, GameCanvas.sprites[imageIndex], imageIndex, frameW, (x - partXOffset), (y - partYOffset), partSourceX, partSourceY, partWidth, partHeight, flipX, flipY);
				}
			}
		}
		catch (Exception e)
		{
			// ignore missing or corrupt sprite data
		}
	}
	
	protected final void drawEffects(Graphics g, int offsetX, int offsetY)
	{
		// loop through sprite effects slots
		for (int i = 0; i < slotActive.length; i++)
		{
			// if slot has a sprite in it, render it
			if (slotActive[i] != -1)
			{
				// call the sprite drawing method, passing in the slot values
				drawFrame(g, 6, 0, slotActive[i], slotLayer[i], 
						slotX[i] - cameraX, slotY[i] - cameraY, slotFrame[i]);
				
				// process active slots animation
				slotTicks[i]++;
				// The frame advances once ticks reach the duration stored for this frame.
				if (slotTicks[i] >= frameDurations[slotActive[i]][sumFrameCounts(slotActive[i], slotLayer[i], false)+slotFrame[i]])
				{
					slotFrame[i]++;
					slotTicks[i] = 0;
					
					// Effects play once. After the last frame the slot is freed rather than
					// looped.
					if (slotFrame[i] >= frameHeaders[slotActive[i]][slotLayer[i]<<1])
					{
						slotActive[i] = -1;
					}
				}
			}
		}
	}
	
	public final void drawAnimated(Graphics g, int imageIndex, int frameW, int spriteIndex, int layerIndex, int x, int y)
	{	
		try
		{
			// Draws first and advances afterwards, so the new frame appears on the next call.
			drawFrame(g, imageIndex, frameW, spriteIndex, layerIndex, x, y, frameIndex[spriteIndex][layerIndex] );

			frameTicks[spriteIndex][layerIndex]++;
			if (frameTicks[spriteIndex][layerIndex] == frameDurations[spriteIndex][sumFrameCounts(spriteIndex, layerIndex, false)+frameIndex[spriteIndex][layerIndex]])
			{
				frameIndex[spriteIndex][layerIndex]++;
				frameTicks[spriteIndex][layerIndex] = 0;

				if (frameIndex[spriteIndex][layerIndex] == frameHeaders[spriteIndex][layerIndex<<1])
				{
					// Animations loop back to their first frame.
					frameIndex[spriteIndex][layerIndex] = 0;
				}
			}
		} 
		catch ( Exception e )
		{
			// null exception if loading empty frame (empty idle animation, no idle animation, etc)
		}
	}
	
	/**
	 * For example, counts {3, 4, 2} give 7 for layer 2 and 9 with all set. An out-of-range sprite
	 * set gives 0.
	 */
	public static final int sumFrameCounts(int spriteIndex, int layer, boolean all)
	{
		int sum = 0;

		if (spriteIndex < frameCounts.length)
		{
			// sum the frame counts of preceding animation sets
			if (all)
			{
				// sum over all animation sets
				layer = frameCounts[spriteIndex].length;
			}

			// go through preceding frame counts
			for (int i = 0; i < layer; i++)
			{
				// sum them up
				sum += frameCounts[spriteIndex][i];
			}
		}
		
		return sum;
	}
}
