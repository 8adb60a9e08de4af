/*
 * Renders game text in two ways and carries small I/O helpers beside it. init reads a packed glyph
 * table and font sheets into static arrays. encodeText turns strings into glyph IDs of one set,
 * wrapLines splits those IDs into lines that fit a pixel width, and drawGlyphRun draws each glyph
 * by clipping the whole sheet to one cell. drawLetters and drawAccentedSmall draw strings straight
 * from two fixed-grid letter images, choosing the cell per character. The rest reads and writes
 * record-store slots, decodes a bit-packed palette image in strips through shared static bit
 * cursors, and posts bytes over HTTP to read back a length-prefixed reply; init must run before
 * the text drawing and encoding methods, since they read the tables and images it fills.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GlyphText {
   private static byte[][] charMap = null;      // [glyphSet][charCode] -> glyph ID
   private static byte[][][] glyphs = null;     // [glyphSet][glyphID] -> {srcX, srcY, srcW|srcH}
   private static byte[][] glyphInfo = null;     // [glyphSet] -> {[0] font metric, [1] glyph spacing, ...}
   private static byte[] spaceGlyph = null;      // [glyphSet] -> space glyph ID

   /**
    * Encoded text entries, one glyph-ID array per entry, built by init from three text files.
    * textSetA is encoded with glyph set 0, textSetB and textSetC with set 1, and getTextLines
    * picks among them.
    */
   private static byte[][] textSetA = null;
   private static byte[][] textSetB = null;
   private static byte[][] textSetC = null;
   
   private static Image[] fontImages = null;     // [glyphSet] -> font sheet image
   
   /**
    * Bit cursor into the pixel data. drawImageStream resets it to 24 and decodeRow advances it
    * across strips, so strips must be decoded in order.
    */
   private static int bitPosition = 0;
   /**
    * Count of pixels decoded so far for the current image; decodeRow stops once it reaches width
    * times height.
    */
   private static int pixelIndex = 0;
   /**
    * Array that readBits reads from. Each caller points it at the right array before reading and
    * clears it afterwards.
    */
   private static byte[] bitBuffer = null;
   /**
    * Length and progress of the current HTTP reply, reset at the start of each httpPost call.
    */
   private static int responseLength = 0;
   private static int bytesReceived = 0;
   /**
    * labels holds the raw strings of the first text file and is drawn by drawLabel and
    * drawCaption; captions and titles are taken from TextResources in init.
    */
   public static String[] labels = null;
   public static  String[] captions = null;
   public static  String[] titles = null;
   
   /**
    * Fixed-grid letter sheets: drawLetters uses 11 by 11 cells, drawAccentedSmall uses 9 by 12
    * cells.
    */
   private static Image letterImage;
   private static Image letterWhiteImage;

   private GlyphText() {}

   /**
    * Builds the glyph tables from the first block of /pf1, loads the letter and font images, then
    * fills the string arrays and the encoded text sets. The glyph tables must exist before
    * loadTextEntries runs, because encodeText reads charMap.
    */
   public static final void init() {
      byte[][][] blocks;
      // fontImages is sized to the block count of /pf1 minus one; slots 0 and 1 are filled below.
      fontImages = new Image[(blocks = loadResourceBlocks("/pf1")).length - 1];

      try {
         // A missing image throws, and the catch below then skips all of the table building that
         // follows.
         letterImage = Image.createImage("/letter.png");
         letterWhiteImage = Image.createImage("/letterwhite.png");
         fontImages[0] = Image.createImage("/p1_1_font0.png");
         fontImages[1] = Image.createImage("/p1_2_font1.png");
         // Table layout: byte 0 is the set count. Each set then holds its metric, its spacing, its
         // glyph count, and four bytes per glyph (srcX, srcY, packed size, character code). For
         // one set with two glyphs the table is 1 + 3 + 8 = 12 bytes, and pos ends at 12.
         byte[] table = blocks[0][1];
         int pos = 1;
         int setCount = table[0];
         // All four tables use the set number as their first index, so a set number valid here is
         // valid for every renderer.
         glyphs = new byte[setCount][][];
         charMap = new byte[setCount][256];
         glyphInfo = new byte[setCount][];
         spaceGlyph = new byte[setCount];

         for(int set = 0; set < setCount; ++set) {
            // Five bytes are reserved per set, but only indices 0 and 1 are filled from the table;
            // the rest stay 0.
            glyphInfo[set] = new byte[5];
            glyphInfo[set][0] = table[pos++];
            glyphInfo[set][1] = table[pos++];
            // The count is a signed byte, so it gives a usable array size only up to 127 glyphs
            // per set. A negative value throws, and the catch ends table building.
            byte glyphCount = table[pos++];
            glyphs[set] = new byte[glyphCount][3];
            byte[] charCodes = new byte[glyphCount];

            int j;
            for(j = 0; j < glyphCount; ++j) {
               glyphs[set][j][0] = table[pos++];
               glyphs[set][j][1] = table[pos++];
               glyphs[set][j][2] = table[pos++];
               // Character codes are kept aside until all glyphs of the set are read, so the char
               // map can be filled in a separate loop.
               charCodes[j] = table[pos++];
            }

            // Every code starts as -1. This no-glyph mark is copied through by encodeText and
            // skipped by drawGlyphRun, measureText and wrapLines.
            for(j = 0; j < charMap[set].length; ++j) {
               charMap[set][j] = -1;
            }

            // If two glyphs share a character code, the later one in the table wins its char map
            // slot.
            for(byte glyphId = 0; glyphId < glyphCount; ++glyphId) {
               charMap[set][charCodes[glyphId] & 0xFF] = glyphId;
               if (charCodes[glyphId] == 32) {
                  // If no glyph has code 32, spaceGlyph stays 0, and wrapLines then treats glyph 0
                  // as its break point.
                  spaceGlyph[set] = glyphId;
               }

               // upper-case letters also serve their lower-case codes
               if ((charCodes[glyphId] & 0xFF) > 64 && (charCodes[glyphId] & 0xFF) < 91) {
                  // Example: a glyph with code 65 is stored at charMap[65] and charMap[97]. A
                  // glyph later in the list with code 97 would overwrite that second slot.
                  charMap[set][(charCodes[glyphId] & 0xFF) + 32] = glyphId;
               }
            }
         }
      } catch (Exception ex) {
      }

      // Errors while loading images or the table are ignored, so the text loading below still runs
      // with whatever tables were built. captions takes whatever TextResources.primaryTexts holds
      // after this construction.
      new TextResources();
      captions = TextResources.primaryTexts;
      // The count comes from the "element" key and the entries from keys a0, a1 and so on. The
      // same file is read again below by loadTextEntries into textSetA, so labels and textSetA
      // hold the same entries, raw and encoded.
      ResourceLoader.getInstance().load("/m_text0.txt");
      // parseInt throws on a missing or non-numeric count, and no catch surrounds it here, so the
      // exception leaves init.
      int count = Integer.parseInt(ResourceLoader.getInstance().getString("element"));
      TextResources.tertiaryTexts = new String[count];

      for(int i = 0; i < count; ++i) {
         TextResources.tertiaryTexts[i] = ResourceLoader.getInstance().getString("a" + i);
      }

      labels = TextResources.tertiaryTexts;
      TextResources.loadSecondaryTexts();
      // titles is read after loadSecondaryTexts returns, so it sees whatever that call stored.
      titles = TextResources.secondaryTexts;
      loadResourceBlocks("/pf0");
      // textSetB and textSetC are both encoded with set 1. getTextLines later wraps textSetC with
      // set 1 metrics as well, because wrapLines maps set 2 to set 1.
      textSetA = loadTextEntries("/m_text0.txt", (byte)0);
      textSetB = loadTextEntries("/m_text1.txt", (byte)1);
      textSetC = loadTextEntries("/m_text2.txt", (byte)1);
   }

   /**
    * The stream starts with a block count, then a four-byte descriptor per block (a three-byte
    * little-endian length and one header byte), then the payloads in block order. Any exception is
    * swallowed and the array is returned as far as it got. If the resource cannot be opened, the
    * first read throws and null is returned.
    */
   public static final byte[][][] loadResourceBlocks(String path) { // each block: [0] = one header byte, [1] = payload XORed with 0x59
      byte[][][] data = null;

      try {
         InputStream stream = " ".getClass().getResourceAsStream(path);
         // The count is read as a signed byte, so up to 127 blocks can be described.
         byte blockCount = (byte)stream.read();
         int[] lengths = new int[blockCount];
         data = new byte[blockCount][2][];

         for(int i = 0; i < blockCount; ++i) {
            byte[] fields = new byte[1];

            for(int j = 0; j < 3; ++j) {
               // Example: length bytes 0x10, 0x02, 0x00 give 16 + (2 << 8) = 528.
               lengths[i] |= (stream.read() & 0xFF) << (j << 3);
            }

            fields[0] = (byte)stream.read();
            data[i][0] = fields;
         }

         for(int i = 0; i < blockCount; ++i) {
            byte[] payload = new byte[lengths[i]];
            // readFully waits for the whole payload or throws at end of stream, so a short file
            // leaves the later blocks' payloads null.
            new DataInputStream(stream).readFully(payload);
            data[i][1] = payload;

            for(int j = 0; j < data[i][1].length; ++j) {
               // XOR with a fixed key is its own inverse, so applying the same step again gives
               // back the stored bytes.
               data[i][1][j] = (byte)(data[i][1][j] ^ 0x59);
            }
         }

         stream.close();
      } catch (Exception ex) {
      }

      return data;
   }

   /**
    * Loads one text file through the shared ResourceLoader and encodes every entry with glyph set
    * glyphSet. It keeps the same load-then-getString order that init uses. Returns null if
    * counting or encoding throws.
    */
   private static final byte[][] loadTextEntries(String path, byte glyphSet) {
      ResourceLoader.getInstance().load(path);
      byte[][] ret = null;

      try {
         Vector<String> entries = new Vector<String>();
         int count = Integer.parseInt(ResourceLoader.getInstance().getString("element"));

         for(int i = 0; i < count; ++i) {
            entries.addElement(ResourceLoader.getInstance().getString("a" + i));
         }

         // The Vector only stages the strings; its size equals the count read above.
         ret = new byte[entries.size()][];

         for(int i = 0; i < ret.length; ++i) {
            // getBytes uses the platform default encoding, and each resulting byte, masked to
            // 0..255, indexes charMap.
            ret[i] = encodeText(glyphSet, entries.elementAt(i).getBytes());
         }
      } catch (Exception ex) {
      }

      return ret;
   }

   /**
    * Maps each byte of text to a glyph ID of the given set, one output byte per input byte, so the
    * result has the same length as the input; null input gives null. Example: with 'H' at glyph 7
    * and 'I' at glyph 8, "hi" encodes to {7, 8} through the lower-case slots that init fills.
    */
   public static final byte[] encodeText(byte glyphSet, byte[] text) {
      if (text == null) {
         return null;
      } else {
         byte[] bytes = new byte[text.length];

         for(int i = 0; i < text.length; ++i) {
            // Byte 92 is kept as it is, and wrapLines treats it as a forced line break. wrapLines
            // reads the value 92 as a break whatever produced it.
            if (text[i] == 92) {
               bytes[i] = text[i];
            } else {
               // Codes without a glyph become -1, which the draw and measure code skip.
               bytes[i] = charMap[glyphSet][text[i] & 0xFF];
            }
         }

         return bytes;
      }
   }

   /**
    * Every branch returns 1. Labels are drawn with 11-pixel cells and centred by (screenWidth + 7
    * - length * 11) / 2 + 10; captions are drawn with 9-pixel cells and centred by (screenWidth -
    * length * 9) / 2 + 10.
    */
   public static final int drawLabel(Graphics g, byte labelType, int index, int y) { // labelType 0 draws a label, 1 draws nothing, others draw a caption
      if (labelType == 0) {
         // Example: screenWidth 240 and a 5-character label give (240 + 7 - 55) / 2 + 10 = 106.
         drawLetters(g, labels[index], (GameCanvas.screenWidth + 7 - labels[index].length() * 11) / 2 + 10, y);
         return 1;
      } else if (labelType == 1) {
         return 1;
      } else {
         // Example: screenWidth 240 and a 10-character caption give (240 - 90) / 2 + 10 = 85.
         drawAccentedSmall(g, captions[index], (GameCanvas.screenWidth - captions[index].length() * 9) / 2 + 10, y);
         return 1;
      }
   }

   /**
    * Draws a glyph-ID run through drawGlyphRun with the whole screen as the clip rectangle and
    * returns its measured width; frameIdx takes no part.
    */
   public static final int drawFrame(Graphics g, byte glyphSet, int frameIdx, byte[] text, int x, int y, byte align) {
      return drawGlyphRun(g, glyphSet, text, x, y, align, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }

   /**
    * Draws labels[index] exactly as drawLabel does for label type 0 and returns 1. The glyph set,
    * x, alignment and clip arguments do not affect the result.
    */
   public static final int drawCaption(Graphics g, byte glyphSet, int index, int x, int y, byte align, int clipLeft, int clipTop, int clipRight, int clipBottom) {
      drawLetters(g, labels[index], (GameCanvas.screenWidth + 7 - labels[index].length() * 11) / 2 + 10, y);
      return 1;
   }

   /**
    * Draws text from letterWhiteImage, a sheet of 9 by 12 cells laid out 11 per row. For the
    * character in column c and row r, the sheet is drawn at (x + charGap - 9c, y - 12r) with a 9
    * by 12 clip at (x + charGap, y), so only that cell shows. Recognised characters advance 9
    * pixels, code 32 advances 4 without drawing, code 38 returns to x and moves down 12, and any
    * other character is neither drawn nor advanced over.
    */
   private static void drawAccentedSmall(Graphics g, String text, int x, int y) {
      int charH = 12;
      int charGap = 0;
      // Upper-casing first means only upper-case codes need a branch; lower-case input reaches the
      // same cells.
      text = text.toUpperCase();

      for(int i = 0; i < text.length(); ++i) {
         // 'A' sits at column 0 of row 0, so the sheet is placed at the cursor itself.
         if (text.charAt(i) == 'A') {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap, y, 0);
            charGap += 9;
         } else if (text.charAt(i) == 192) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 9, y, 0);
            charGap += 9;
         } else if (text.charAt(i) == 193) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 18, y, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7842) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 27, y, 0);
            charGap += 9;
         } else if (text.charAt(i) == 195) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 36, y, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7840) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 45, y, 0);
            charGap += 9;
         } else if (text.charAt(i) == 258) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 54, y, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7856) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 63, y, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7854) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 72, y, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7858) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 81, y, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7860) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 90, y, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7862) {
            g.setClip(x + charGap, y, 9, charH);
            // Row 1 begins here: the sheet moves up by charH (12 pixels), and the column offset
            // starts again at 0.
            g.drawImage(letterWhiteImage, x + charGap, y - charH, 0);
            charGap += 9;
         } else if (text.charAt(i) == 194) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 9, y - charH, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7846) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 18, y - charH, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7844) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 27, y - charH, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7848) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 36, y - charH, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7850) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 45, y - charH, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7852) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 54, y - charH, 0);
            charGap += 9;
         } else if (text.charAt(i) == 'B') {
            g.setClip(x + charGap, y, 9, charH);
            // Example: 'B' is column 7 of row 1, so the sheet goes to (x + charGap - 63, y - 12),
            // and sheet pixel (63, 12) lands on the cursor.
            g.drawImage(letterWhiteImage, x + charGap - 63, y - charH, 0);
            charGap += 9;
         } else if (text.charAt(i) == 'C') {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 72, y - charH, 0);
            charGap += 9;
         } else if (text.charAt(i) == 'D') {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 81, y - charH, 0);
            charGap += 9;
         } else if (text.charAt(i) == 272) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 90, y - charH, 0);
            charGap += 9;
         } else if (text.charAt(i) == 'E') {
            g.setClip(x + charGap, y, 9, charH);
            // Rows after row 1 use literal offsets 24, 36 and so on up to 120, each 12 times the
            // row number.
            g.drawImage(letterWhiteImage, x + charGap, y - 24, 0);
            charGap += 9;
         } else if (text.charAt(i) == 200) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 9, y - 24, 0);
            charGap += 9;
         } else if (text.charAt(i) == 201) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 18, y - 24, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7866) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 27, y - 24, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7868) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 36, y - 24, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7864) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 45, y - 24, 0);
            charGap += 9;
         } else if (text.charAt(i) == 202) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 54, y - 24, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7872) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 63, y - 24, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7870) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 72, y - 24, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7874) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 81, y - 24, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7876) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 90, y - 24, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7878) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap, y - 36, 0);
            charGap += 9;
         } else if (text.charAt(i) == 'F') {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 9, y - 36, 0);
            charGap += 9;
         } else if (text.charAt(i) == 'G') {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 18, y - 36, 0);
            charGap += 9;
         } else if (text.charAt(i) == 'H') {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 27, y - 36, 0);
            charGap += 9;
         } else if (text.charAt(i) == 'I') {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 36, y - 36, 0);
            charGap += 9;
         } else if (text.charAt(i) == 204) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 45, y - 36, 0);
            charGap += 9;
         } else if (text.charAt(i) == 205) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 54, y - 36, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7880) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 63, y - 36, 0);
            charGap += 9;
         } else if (text.charAt(i) == 296) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 72, y - 36, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7882) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 81, y - 36, 0);
            charGap += 9;
         } else if (text.charAt(i) == 'J') {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 90, y - 36, 0);
            charGap += 9;
         } else if (text.charAt(i) == 'K') {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap, y - 48, 0);
            charGap += 9;
         } else if (text.charAt(i) == 'L') {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 9, y - 48, 0);
            charGap += 9;
         } else if (text.charAt(i) == 'M') {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 18, y - 48, 0);
            charGap += 9;
         } else if (text.charAt(i) == 'N') {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 27, y - 48, 0);
            charGap += 9;
         } else if (text.charAt(i) == 'O') {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 36, y - 48, 0);
            charGap += 9;
         } else if (text.charAt(i) == 210) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 45, y - 48, 0);
            charGap += 9;
         } else if (text.charAt(i) == 211) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 54, y - 48, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7886) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 63, y - 48, 0);
            charGap += 9;
         } else if (text.charAt(i) == 213) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 72, y - 48, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7884) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 81, y - 48, 0);
            charGap += 9;
         } else if (text.charAt(i) == 212) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 90, y - 48, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7890) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap, y - 60, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7888) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 9, y - 60, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7892) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 18, y - 60, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7894) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 27, y - 60, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7896) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 36, y - 60, 0);
            charGap += 9;
         } else if (text.charAt(i) == 416) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 45, y - 60, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7900) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 54, y - 60, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7898) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 63, y - 60, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7902) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 72, y - 60, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7904) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 81, y - 60, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7906) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 90, y - 60, 0);
            charGap += 9;
         } else if (text.charAt(i) == 'P') {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap, y - 72, 0);
            charGap += 9;
         } else if (text.charAt(i) == 'Q') {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 9, y - 72, 0);
            charGap += 9;
         } else if (text.charAt(i) == 'R') {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 18, y - 72, 0);
            charGap += 9;
         } else if (text.charAt(i) == 'S') {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 27, y - 72, 0);
            charGap += 9;
         } else if (text.charAt(i) == 'T') {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 36, y - 72, 0);
            charGap += 9;
         } else if (text.charAt(i) == 'U') {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 45, y - 72, 0);
            charGap += 9;
         } else if (text.charAt(i) == 217) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 54, y - 72, 0);
            charGap += 9;
         } else if (text.charAt(i) == 218) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 63, y - 72, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7910) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 72, y - 72, 0);
            charGap += 9;
         } else if (text.charAt(i) == 360) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 81, y - 72, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7908) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 90, y - 72, 0);
            charGap += 9;
         } else if (text.charAt(i) == 431) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap, y - 84, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7914) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 9, y - 84, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7912) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 18, y - 84, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7916) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 27, y - 84, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7918) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 36, y - 84, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7920) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 45, y - 84, 0);
            charGap += 9;
         } else if (text.charAt(i) == 'V') {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 54, y - 84, 0);
            charGap += 9;
         } else if (text.charAt(i) == 'W') {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 63, y - 84, 0);
            charGap += 9;
         } else if (text.charAt(i) == 'X') {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 72, y - 84, 0);
            charGap += 9;
         } else if (text.charAt(i) == 'Y') {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 81, y - 84, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7922) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 90, y - 84, 0);
            charGap += 9;
         } else if (text.charAt(i) == 221) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap, y - 96, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7926) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 9, y - 96, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7928) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 18, y - 96, 0);
            charGap += 9;
         } else if (text.charAt(i) == 7924) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 27, y - 96, 0);
            charGap += 9;
         } else if (text.charAt(i) == 'Z') {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 36, y - 96, 0);
            charGap += 9;
         } else if (text.charAt(i) == 44) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 45, y - 96, 0);
            charGap += 9;
         } else if (text.charAt(i) == 46) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 54, y - 96, 0);
            charGap += 9;
         } else if (text.charAt(i) == 33) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 63, y - 96, 0);
            charGap += 9;
         } else if (text.charAt(i) == 63) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 72, y - 96, 0);
            charGap += 9;
         } else if (text.charAt(i) == 58) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 81, y - 96, 0);
            charGap += 9;
         } else if (text.charAt(i) == 40) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 90, y - 96, 0);
            charGap += 9;
         } else if (text.charAt(i) == 41) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap, y - 108, 0);
            charGap += 9;
         } else if (text.charAt(i) == 64) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 9, y - 108, 0);
            charGap += 9;
         } else if (text.charAt(i) == 91) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 18, y - 108, 0);
            charGap += 9;
         } else if (text.charAt(i) == 93) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 27, y - 108, 0);
            charGap += 9;
         } else if (text.charAt(i) == 169) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 36, y - 108, 0);
            charGap += 9;
         } else if (text.charAt(i) == 45) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 45, y - 108, 0);
            charGap += 9;
         } else if (text.charAt(i) == 42) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 54, y - 108, 0);
            charGap += 9;
         } else if (text.charAt(i) == 60) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 63, y - 108, 0);
            charGap += 9;
         } else if (text.charAt(i) == 62) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 72, y - 108, 0);
            charGap += 9;
         } else if (text.charAt(i) == 48) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 81, y - 108, 0);
            charGap += 9;
         } else if (text.charAt(i) == 49) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 90, y - 108, 0);
            charGap += 9;
         } else if (text.charAt(i) == 50) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap, y - 120, 0);
            charGap += 9;
         } else if (text.charAt(i) == 51) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 9, y - 120, 0);
            charGap += 9;
         } else if (text.charAt(i) == 52) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 18, y - 120, 0);
            charGap += 9;
         } else if (text.charAt(i) == 53) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 27, y - 120, 0);
            charGap += 9;
         } else if (text.charAt(i) == 54) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 36, y - 120, 0);
            charGap += 9;
         } else if (text.charAt(i) == 55) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 45, y - 120, 0);
            charGap += 9;
         } else if (text.charAt(i) == 56) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 54, y - 120, 0);
            charGap += 9;
         } else if (text.charAt(i) == 57) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 63, y - 120, 0);
            charGap += 9;
         } else if (text.charAt(i) == 35) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 72, y - 120, 0);
            charGap += 9;
         } else if (text.charAt(i) == 37) {
            g.setClip(x + charGap, y, 9, charH);
            g.drawImage(letterWhiteImage, x + charGap - 81, y - 120, 0);
            charGap += 9;
         } else if (text.charAt(i) == 32) {
            // A space draws nothing and moves the cursor only 4 pixels, narrower than a 9-pixel
            // cell.
            charGap += 4;
         } else if (text.charAt(i) == 38) {
            // Line break: resetting charGap to 0 restarts at the original x, and y grows by 12,
            // one cell height.
            charGap = 0;
            y += 12;
         }

         // The clip is reset to the full screen after every character, so later drawing is not
         // limited to the last cell.
         g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      }

   }

   /**
    * Uses the same scheme as drawAccentedSmall, but on letterImage with 11 by 11 cells, 11 per
    * row, so column c and row r place the sheet at (x + charGap - 11c, y - 11r). The character
    * order differs from the 9-pixel sheet after row 5: here U starts row 6, and P through T share
    * row 9 with punctuation and the first digits. So the two branch chains cannot share one layout
    * table, and code 37 has no branch here.
    */
   public static void drawLetters(Graphics g, String text, int x, int y) {
      int charH = 11;
      int charGap = 0;
      text = text.toUpperCase();

      for(int i = 0; i < text.length(); ++i) {
         if (text.charAt(i) == 'A') {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap, y, 0);
            charGap += 11;
         } else if (text.charAt(i) == 192) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 11, y, 0);
            charGap += 11;
         } else if (text.charAt(i) == 193) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 22, y, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7842) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 33, y, 0);
            charGap += 11;
         } else if (text.charAt(i) == 195) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 44, y, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7840) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 55, y, 0);
            charGap += 11;
         } else if (text.charAt(i) == 258) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 66, y, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7856) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 77, y, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7854) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 88, y, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7858) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 99, y, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7860) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 110, y, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7862) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap, y - charH, 0);
            charGap += 11;
         } else if (text.charAt(i) == 194) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 11, y - charH, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7846) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 22, y - charH, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7844) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 33, y - charH, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7848) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 44, y - charH, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7850) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 55, y - charH, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7852) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 66, y - charH, 0);
            charGap += 11;
         } else if (text.charAt(i) == 'B') {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 77, y - charH, 0);
            charGap += 11;
         } else if (text.charAt(i) == 'C') {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 88, y - charH, 0);
            charGap += 11;
         } else if (text.charAt(i) == 'D') {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 99, y - charH, 0);
            charGap += 11;
         } else if (text.charAt(i) == 272) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 110, y - charH, 0);
            charGap += 11;
         } else if (text.charAt(i) == 'E') {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap, y - 22, 0);
            charGap += 11;
         } else if (text.charAt(i) == 200) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 11, y - 22, 0);
            charGap += 11;
         } else if (text.charAt(i) == 201) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 22, y - 22, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7866) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 33, y - 22, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7868) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 44, y - 22, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7864) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 55, y - 22, 0);
            charGap += 11;
         } else if (text.charAt(i) == 202) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 66, y - 22, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7872) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 77, y - 22, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7870) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 88, y - 22, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7874) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 99, y - 22, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7876) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 110, y - 22, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7878) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap, y - 33, 0);
            charGap += 11;
         } else if (text.charAt(i) == 'F') {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 11, y - 33, 0);
            charGap += 11;
         } else if (text.charAt(i) == 'G') {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 22, y - 33, 0);
            charGap += 11;
         } else if (text.charAt(i) == 'H') {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 33, y - 33, 0);
            charGap += 11;
         } else if (text.charAt(i) == 'I') {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 44, y - 33, 0);
            charGap += 11;
         } else if (text.charAt(i) == 204) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 55, y - 33, 0);
            charGap += 11;
         } else if (text.charAt(i) == 205) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 66, y - 33, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7880) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 77, y - 33, 0);
            charGap += 11;
         } else if (text.charAt(i) == 296) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 88, y - 33, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7882) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 99, y - 33, 0);
            charGap += 11;
         } else if (text.charAt(i) == 'J') {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 110, y - 33, 0);
            charGap += 11;
         } else if (text.charAt(i) == 'K') {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap, y - 44, 0);
            charGap += 11;
         } else if (text.charAt(i) == 'L') {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 11, y - 44, 0);
            charGap += 11;
         } else if (text.charAt(i) == 'M') {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 22, y - 44, 0);
            charGap += 11;
         } else if (text.charAt(i) == 'N') {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 33, y - 44, 0);
            charGap += 11;
         } else if (text.charAt(i) == 'O') {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 44, y - 44, 0);
            charGap += 11;
         } else if (text.charAt(i) == 210) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 55, y - 44, 0);
            charGap += 11;
         } else if (text.charAt(i) == 211) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 66, y - 44, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7886) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 77, y - 44, 0);
            charGap += 11;
         } else if (text.charAt(i) == 213) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 88, y - 44, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7884) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 99, y - 44, 0);
            charGap += 11;
         } else if (text.charAt(i) == 212) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 110, y - 44, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7890) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap, y - 55, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7888) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 11, y - 55, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7892) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 22, y - 55, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7894) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 33, y - 55, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7896) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 44, y - 55, 0);
            charGap += 11;
         } else if (text.charAt(i) == 416) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 55, y - 55, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7900) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 66, y - 55, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7898) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 77, y - 55, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7902) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 88, y - 55, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7904) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 99, y - 55, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7906) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 110, y - 55, 0);
            charGap += 11;
         } else if (text.charAt(i) == 'U') {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap, y - 66, 0);
            charGap += 11;
         } else if (text.charAt(i) == 217) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 11, y - 66, 0);
            charGap += 11;
         } else if (text.charAt(i) == 218) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 22, y - 66, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7910) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 33, y - 66, 0);
            charGap += 11;
         } else if (text.charAt(i) == 360) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 44, y - 66, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7908) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 55, y - 66, 0);
            charGap += 11;
         } else if (text.charAt(i) == 431) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 66, y - 66, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7914) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 77, y - 66, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7912) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 88, y - 66, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7916) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 99, y - 66, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7918) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 110, y - 66, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7920) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap, y - 77, 0);
            charGap += 11;
         } else if (text.charAt(i) == 'V') {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 11, y - 77, 0);
            charGap += 11;
         } else if (text.charAt(i) == 'W') {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 22, y - 77, 0);
            charGap += 11;
         } else if (text.charAt(i) == 'X') {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 33, y - 77, 0);
            charGap += 11;
         } else if (text.charAt(i) == 'Y') {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 44, y - 77, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7922) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 55, y - 77, 0);
            charGap += 11;
         } else if (text.charAt(i) == 221) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 66, y - 77, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7926) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 77, y - 77, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7928) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 88, y - 77, 0);
            charGap += 11;
         } else if (text.charAt(i) == 7924) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 99, y - 77, 0);
            charGap += 11;
         } else if (text.charAt(i) == 'Z') {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 110, y - 77, 0);
            charGap += 11;
         } else if (text.charAt(i) == 44) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap, y - 88, 0);
            charGap += 11;
         } else if (text.charAt(i) == 46) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 11, y - 88, 0);
            charGap += 11;
         } else if (text.charAt(i) == 33) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 22, y - 88, 0);
            charGap += 11;
         } else if (text.charAt(i) == 63) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 33, y - 88, 0);
            charGap += 11;
         } else if (text.charAt(i) == 58) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 44, y - 88, 0);
            charGap += 11;
         } else if (text.charAt(i) == 40) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 55, y - 88, 0);
            charGap += 11;
         } else if (text.charAt(i) == 41) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 66, y - 88, 0);
            charGap += 11;
         } else if (text.charAt(i) == 64) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 77, y - 88, 0);
            charGap += 11;
         } else if (text.charAt(i) == 91) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 88, y - 88, 0);
            charGap += 11;
         } else if (text.charAt(i) == 93) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 99, y - 88, 0);
            charGap += 11;
         } else if (text.charAt(i) == 169) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 110, y - 88, 0);
            charGap += 11;
         } else if (text.charAt(i) == 45) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap, y - 99, 0);
            charGap += 11;
         } else if (text.charAt(i) == 42) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 11, y - 99, 0);
            charGap += 11;
         } else if (text.charAt(i) == 60) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 22, y - 99, 0);
            charGap += 11;
         } else if (text.charAt(i) == 62) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 33, y - 99, 0);
            charGap += 11;
         } else if (text.charAt(i) == 'P') {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 44, y - 99, 0);
            charGap += 11;
         } else if (text.charAt(i) == 'Q') {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 55, y - 99, 0);
            charGap += 11;
         } else if (text.charAt(i) == 'R') {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 66, y - 99, 0);
            charGap += 11;
         } else if (text.charAt(i) == 'S') {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 77, y - 99, 0);
            charGap += 11;
         } else if (text.charAt(i) == 'T') {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 88, y - 99, 0);
            charGap += 11;
         } else if (text.charAt(i) == 48) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 99, y - 99, 0);
            charGap += 11;
         } else if (text.charAt(i) == 49) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 110, y - 99, 0);
            charGap += 11;
         } else if (text.charAt(i) == 50) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap, y - 110, 0);
            charGap += 11;
         } else if (text.charAt(i) == 51) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 11, y - 110, 0);
            charGap += 11;
         } else if (text.charAt(i) == 52) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 22, y - 110, 0);
            charGap += 11;
         } else if (text.charAt(i) == 53) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 33, y - 110, 0);
            charGap += 11;
         } else if (text.charAt(i) == 54) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 44, y - 110, 0);
            charGap += 11;
         } else if (text.charAt(i) == 55) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 55, y - 110, 0);
            charGap += 11;
         } else if (text.charAt(i) == 56) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 66, y - 110, 0);
            charGap += 11;
         } else if (text.charAt(i) == 57) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 77, y - 110, 0);
            charGap += 11;
         } else if (text.charAt(i) == 35) {
            g.setClip(x + charGap, y, 11, charH);
            g.drawImage(letterImage, x + charGap - 88, y - 110, 0);
            charGap += 11;
         } else if (text.charAt(i) == 32) {
            // As in drawAccentedSmall, a space draws nothing and advances 4 pixels.
            charGap += 4;
         } else if (text.charAt(i) == 38) {
            charGap = 0;
            // The line step is 12 while the cells are 11 high, leaving one pixel between lines.
            y += 12;
         }

         g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      }

   }

   /**
    * Wraps entry 0 of textSetC to maxWidth through getTextLines and discards the lines; page,
    * offset and flag are not used.
    */
   public static final void refreshPage(int page, int maxWidth, int offset, byte flag) {
      getTextLines((byte)2, 0, maxWidth);
   }

   /**
    * Packs each group of four bytes into one int, least significant byte first; a trailing group
    * shorter than four bytes is dropped. Example: {1, 2, 0, 0} gives 1 + (2 << 8) = 513.
    */
   public static final int[] bytesToInts(byte[] bytes) {
      int[] ints = new int[bytes.length >> 2];

      for(int i = 0; i < bytes.length >> 2; ++i) {
         for(int j = 0; j < 4; ++j) {
            // Masking with 255 keeps a negative byte from spreading sign bits, so bytes {-1, 0, 0,
            // 0} give 255, not -1. The four shifted parts never overlap, so += acts like OR.
            ints[i] += (bytes[(i << 2) + j] & 255) << (j << 3);
         }
      }

      return ints;
   }

   /**
    * Works as the inverse of bytesToInts: each int becomes four bytes, lowest first, so 513
    * becomes {1, 2, 0, 0}, and a round trip gives back the same ints.
    */
   public static final byte[] intsToBytes(int[] ints) {
      byte[] bytes = new byte[ints.length << 2];

      for(int i = 0; i < ints.length; ++i) {
         for(int j = 0; j < 4; ++j) {
            // The cast to byte keeps only the low eight bits of each shifted value.
            bytes[(i << 2) + j] = (byte)(ints[i] >> (j << 3));
         }
      }

      return bytes;
   }

   /**
    * Draws a run of glyph IDs from one set, left to right, limited to the rectangle from clipLeft
    * to clipRight and clipTop to clipBottom. It returns the width measureText gives for the whole
    * run, whether or not any glyph was visible.
    */
   public static final int drawGlyphRun(Graphics g, byte glyphSet, byte[] glyphOrder, int x, int y, int align, int clipLeft, int clipTop, int clipRight, int clipBottom) { // align: 0=left, 1=center, 2=right
      int srcX = 0;
      int srcY = 0;
      int adv = 0;
      int glyphHeight = 0;
      int dstX = 0;
      int dstWidth = 0;
      // Width is measured before drawing so the start can be shifted for alignment: a run 40
      // pixels wide moves left 20 when centred and 40 when right-aligned.
      int totalWidth = measureText(glyphOrder, glyphSet);
      if (align == 1) {
         x -= totalWidth >> 1;
      } else if (align == 2) {
         x -= totalWidth;
      }

      for(int i = 0; i < glyphOrder.length; ++i) {
         // -1 marks a character with no glyph; it is neither drawn nor advanced over.
         if (glyphOrder[i] != -1) {
            srcX = glyphs[glyphSet][glyphOrder[i]][0] & 255;
            srcY = glyphs[glyphSet][glyphOrder[i]][1] & 255;
            // The third glyph byte packs the advance into its high nibble and the height into its
            // low nibble, so both range 0..15; 0x7A gives advance 7 and height 10.
            adv = (glyphs[glyphSet][glyphOrder[i]][2] & 240) >> 4;
            glyphHeight = glyphs[glyphSet][glyphOrder[i]][2] & 15;
            // A glyph wholly outside the clip rectangle is not drawn, but x still advances below,
            // so later glyphs keep their places.
            if (x <= clipRight && x + adv >= clipLeft && y <= clipBottom && y + glyphHeight >= clipTop) {
               // A glyph hanging over the left edge starts at clipLeft and loses its hidden part:
               // at x = 8 with clipLeft 10 and advance 7, dstX is 10 and dstWidth is 7 - 2 = 5.
               if (x < clipLeft && x + adv < clipRight) {
                  dstX = clipLeft;
                  dstWidth = adv - (clipLeft - x);
               } else if (x > clipLeft - 1 && x + adv > clipRight) {
                  dstX = x;
                  dstWidth = clipRight - x;
               } else {
                  dstX = x;
                  dstWidth = adv;
               }

               // The vertical cases trim the clip height the same way at the top and bottom edges.
               // For example, at y = 95 with clipBottom 100 and height 10, the clip is 5 high.
               if (y < clipTop && y + glyphHeight < clipBottom) {
                  GameCanvas.setClipRect(g, dstX, clipTop, dstWidth, glyphHeight - (clipTop - y));
               } else if (y > clipTop - 1 && y + glyphHeight > clipBottom) {
                  GameCanvas.setClipRect(g, dstX, y, dstWidth, clipBottom - y);
               } else {
                  GameCanvas.setClipRect(g, dstX, y, dstWidth, glyphHeight);
               }

               // The whole sheet is drawn, offset so the glyph's cell at (srcX, srcY) lands on (x,
               // y). Only the clip set above lets that cell show.
               g.drawImage(fontImages[glyphSet], x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
            }

            // Each step is the glyph's advance plus the set's spacing byte, matching what
            // measureText adds per glyph.
            x += adv + glyphInfo[glyphSet][1];
         }
      }

      // The clip is restored after the run so later drawing is not confined to the last glyph's
      // cell.
      GameCanvas.resetClip(g);
      return totalWidth;
   }

   /**
    * Example: three glyphs with advances 5, 6 and 4 in a set with spacing 1 give 18; the spacing
    * counts after the last glyph as well.
    */
   public static final int measureText(byte[] glyphSeq, byte glyphSet) { // sum of glyph widths plus glyph spacing
      int totalWidth = 0;

      for(int i = 0; i < glyphSeq.length; ++i) {
         // The try is per glyph, so an ID that indexes outside the set's table adds nothing, and
         // the remaining glyphs still count.
         try {
            if (glyphSeq[i] != -1) {
               totalWidth += ((glyphs[glyphSet][glyphSeq[i]][2] & 240) >> 4) + glyphInfo[glyphSet][1];
            }
         } catch (Exception ex) { }
      }

      return totalWidth;
   }

   /**
    * Returns the metric byte stored first for the set in init, or 0 for a set number at or beyond
    * the loaded count. drawSlashLines adds 5 to it for its line step.
    */
   public static final int glyphAdvance(byte glyphSet) {
      return glyphSet < glyphInfo.length ? glyphInfo[glyphSet][0] : 0;
   }

   /**
    * Chooses the encoded text list by set: 0 takes textSetA, 1 takes textSetB, and any other value
    * takes textSetC. It then wraps entry index to maxWidth, and for set 2 wrapLines measures with
    * set 1.
    */
   public static final byte[][] getTextLines(byte glyphSet, int index, int maxWidth) {
      if (glyphSet == 0) {
         return wrapLines(glyphSet, textSetA[index], maxWidth);
      } else if (glyphSet == 1) {
         return wrapLines(glyphSet, textSetB[index], maxWidth);
      }
      return wrapLines(glyphSet, textSetC[index], maxWidth);
   }
   
   /**
    * Splits a glyph-ID run into lines no wider than maxWidth. It breaks at the last space glyph
    * before an overflow where there is one, and at every 92 marker. It returns one glyph-ID array
    * per line and an empty array for an empty run. If anything throws, it returns the lines built
    * so far, which is null if the failure came in the first pass.
    */
   public static final byte[][] wrapLines(byte glyphSet, byte[] glyphSeq, int maxWidth) {
      int lineWidth = 0;
      byte[][] lines = null;
      
      // Set 2 is measured with set 1's glyph sizes and space glyph.
      if (glyphSet == 2) {
         glyphSet = 1;
      }

      try {
         // first pass counts the lines, second pass fills them
         for(int pass = 0; pass < 2; ++pass) {
            // Both passes walk the run the same way, so the line count from pass 0 matches the
            // lines that pass 1 fills.
            int lineStart = 0;
            int lineIdx = 0;

            for(int i = 0; i < glyphSeq.length; ++i) {
               // Width grows by advance plus spacing, as in measureText; -1 and 92 add nothing.
               if (glyphSeq[i] != -1 && glyphSeq[i] != 92) {
                  lineWidth += ((glyphs[glyphSet][glyphSeq[i]][2] & 240) >> 4) + glyphInfo[glyphSet][1];
               }

               // A line closes when the width passes maxWidth, at a 92 marker, or at the last
               // element.
               if (lineWidth > maxWidth || glyphSeq[i] == 92 || i == glyphSeq.length - 1) {
                  boolean skipSpace = true;
                  int lineEnd;
                  if (glyphSeq[i] == 92) {
                     // At a marker the line ends before it. Because skipSpace stays true, the next
                     // line starts after the marker, so the marker itself is dropped.
                     lineEnd = i;
                  } else if (i == glyphSeq.length - 1) {
                     // The last element is kept in the line.
                     lineEnd = i + 1;
                  } else {
                     // step back to the last space of the line, if any
                     int scan = lineEnd = i - 1;

                     // Example: maxWidth 20 and five glyphs of width 6 (advance 5, spacing 1) for
                     // "AB CD". At i = 3 the width is 24; the scan stops at the space at index 2,
                     // the line is [A, B], and the next line starts at 3. The last element then
                     // closes [C, D].
                     while(scan > lineStart && glyphSeq[scan] != spaceGlyph[glyphSet]) {
                        --scan;
                     }

                     if (scan != lineStart) {
                        lineEnd = scan;
                     }

                     // If no space is found after lineStart, the line holds glyphs up to i - 2,
                     // and skipSpace is false, so the next line starts with glyph i - 1.
                     if (glyphSeq[scan] != spaceGlyph[glyphSet]) {
                        skipSpace = false;
                     }
                  }

                  if (pass == 1) {
                     // Each line's length is lineEnd - lineStart; slots for -1 or 92 elements are
                     // left at 0 instead of being copied.
                     lines[lineIdx] = new byte[lineEnd - lineStart];

                     for(int j = lineStart; j < lineEnd; ++j) {
                        if (glyphSeq[j] != -1 && glyphSeq[j] != 92) {
                           lines[lineIdx][j - lineStart] = glyphSeq[j];
                        }
                     }
                  }

                  ++lineIdx;
                  // Width restarts at 0 for every line, including after the last line, so pass 1
                  // also begins from 0.
                  lineWidth = 0;
                  if (!skipSpace) {
                     lineStart = lineEnd;
                  } else {
                     lineStart = lineEnd + 1;
                  }

                  // The outer loop's ++i runs after this assignment, so scanning resumes at
                  // lineStart.
                  i = lineStart - 1;
               }
            }

            if (pass == 0) {
               // Pass 0 only sizes the outer array; pass 1 creates each line.
               lines = new byte[lineIdx][];
            }
         }

         return lines;
      } catch (Exception ex) { }
      return lines;
   }

   /**
    * Splits text at each '/' and draws each piece with drawAccentedSmall at the left screen edge,
    * moving down by set 1's metric plus 5 per piece; x is not used. A null text draws nothing.
    * Example: "AB/CD" draws "AB" at y and "CD" at y + metric + 5.
    */
   public static void drawSlashLines(Graphics g, String text, int x, int y) {
      while(text != null) {
         if (text.indexOf("/") != -1) {
            drawAccentedSmall(g, text.substring(0, text.indexOf("/")), 0, y);
            y += glyphAdvance((byte)1) + 5;
            text = text.substring(text.indexOf("/") + 1, text.length());
         } else if (text.indexOf("/") == -1) {
            drawAccentedSmall(g, text, 0, y);
            break;
         }
      }

   }

   /**
    * Reads record 1 of the store "s" + slot without creating the store. It returns null when the
    * store or record does not exist, closing the store if it had been opened.
    */
   public static final byte[] loadRecord(int slot) {
      byte[] data = null;
      RecordStore store = null;

      try {
         // Record 1 is the one saveRecord writes, since saveRecord adds to a freshly created
         // store.
         data = (store = RecordStore.openRecordStore("s" + slot, false)).getRecord(1);
         store.closeRecordStore();
      } catch (Exception ex) {
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
            }
         }
      }

      return data;
   }

   /**
    * Replaces the slot's saved data. Deleting the store first means the add below goes into an
    * empty store, whose first record gets ID 1, the ID loadRecord reads. Failures are ignored;
    * with null data the delete has already happened, so the slot ends with no record.
    */
   public static final void saveRecord(byte[] data, int slot) {
      try {
         // Deleting a store that does not exist throws, and the empty catch lets the save
         // continue.
         RecordStore.deleteRecordStore("s" + slot);
      } catch (Exception ex) {
      }

      try {
         RecordStore store;
         (store = RecordStore.openRecordStore("s" + slot, true)).addRecord(data, 0, data.length);
         store.closeRecordStore();
      } catch (Exception ex) {
      }

   }

   /**
    * Reads bitCount bits (at most 8) starting at bit bitPos of bitBuffer, least significant bit
    * first within each byte, and may span two bytes. Example: bitPos 13 and count 5 give byte 1 at
    * offset 5. Its top 3 bits form the low part, and the low 2 bits of byte 2 are shifted up by 3.
    */
   private static final byte readBits(int bitPos, int bitCount) {
      int byteIdx = bitPos >> 3;
      int bitOffset = bitPos & 7;
      int bitsInFirst = 8 - bitOffset;
      int value;
      // Only a read that crosses a byte boundary touches the next byte, so a field inside the last
      // byte is read without going past the end.
      if (bitOffset + bitCount > 8) {
         value = (bitBuffer[byteIdx] & 255) >> bitOffset | (bitBuffer[byteIdx + 1] & 255 & (1 << bitCount - bitsInFirst) - 1) << bitsInFirst;
      } else {
         value = (bitBuffer[byteIdx] & 255) >> bitOffset & (1 << bitCount) - 1;
      }
      // The byte cast can give a negative value, so callers mask the result with 255.
      return (byte)value;
   }

   /**
    * Draws a palette image split across two arrays. paletteData holds the colour count and the
    * transparent index in its first two bytes, then 5-bit colour components. pixelData holds bits
    * per pixel, width and height in three bytes, then packed palette indices from bit 24. A
    * stripHeight of 0 or less draws the image in one strip.
    */
   public static final void drawImageStream(Graphics g, int destX, int destY, byte[] paletteData, byte[] pixelData, int stripHeight) { // draws at (0,0); destX and destY are ignored
      int[] header = readHeader(paletteData, pixelData);
      if (stripHeight <= 0) {
         stripHeight = header[4];
      }

      // The palette bits come from paletteData, so bitBuffer points there until the palette is
      // read; decodeRow later points it at pixelData.
      bitBuffer = paletteData;
      // Each colour has three components, each widened from 5 bits to the range 0..248 by the
      // shift of 3; a stored 31 gives 248.
      byte[] palette = new byte[header[0] * 3];
      int bitPos = 16;

      for(int i = 0; i < palette.length; ++i) {
         palette[i] = (byte)(readBits(bitPos, 5) << 3);
         bitPos += 5;
      }

      bitBuffer = null;
      // The reference is cleared before the collector is asked to run, so the palette source is no
      // longer held through bitBuffer during decoding.
      System.gc();
      // Each strip decodes stripHeight rows of width pixels. bitPosition and pixelIndex carry over
      // between strips, so strips must be decoded top to bottom.
      int stripPixels = stripHeight * header[3];
      // Pixel indices start right after the three header bytes, at bit 24.
      bitPosition = 24;
      pixelIndex = 0;
      g.setColor(0);
      // The image area is filled black before the strips are drawn over it.
      g.fillRect(0, 0, header[3], header[4]);

      for(int rowY = 0; rowY < header[4]; rowY += stripHeight) {
         // Example: height 50 with 20-row strips decodes rows 0-19, 20-39 and 40-49. The last
         // array still has 20 rows, and its entries past the image stay 0. A transparent index of
         // 255 turns off alpha processing, so every pixel is then drawn opaque.
         g.drawRGB(decodeRow(palette, header, pixelData, stripPixels), 0, header[3], 0, rowY, header[3], stripHeight, header[1] != 255);
      }

      bitBuffer = null;
      System.gc();
   }

   /**
    * Continues from the shared bitPosition and pixelIndex, and stops at pixelCount or at the
    * image's total pixel count, whichever comes first.
    */
   private static final int[] decodeRow(byte[] palette, int[] header, byte[] data, int pixelCount) { // decodes up to pixelCount palette indices into ARGB pixels
      int[] pixels = null;

      try {
         bitBuffer = data;
         pixels = new int[pixelCount];
         int totalPixels = header[3] * header[4];
         int count = 0;

         while(pixelIndex < totalPixels && count < pixelCount) {
            // Each index takes header[2] bits; with 4 bits per pixel, two indices fit in one byte.
            int index = readBits(bitPosition, header[2]) & 255;
            bitPosition += header[2];
            // The transparent index gets alpha 0, and any other index gets full alpha, 0xFF000000,
            // which is the int -16777216.
            if (index == header[1]) {
               pixels[count] = 0;
            } else {
               pixels[count] = -16777216;
            }

            // Example: index 2 reads palette bytes 6, 7 and 8 as red, green and blue. An index
            // beyond the palette throws, and the catch returns the pixels decoded so far.
            int offset = index * 3;
            pixels[count] |= (palette[offset] & 255) << 16;
            pixels[count] |= (palette[offset + 1] & 255) << 8;
            pixels[count] |= palette[offset + 2] & 255;
            ++count;
            // pixelIndex counts across calls, while count only covers this call's array.
            ++pixelIndex;
         }
      } catch (Exception ex) { }

      return pixels;
   }

   /**
    * Each field is one byte read through readBits, so colour count, bits per pixel, width and
    * height all range 0..255. On failure the returned array may be only partly filled.
    */
   private static final int[] readHeader(byte[] buffer1, byte[] buffer2) { // header[0..1] from buffer1, header[2..4] from buffer2
      int[] header = null;

      try {
         header = new int[5];
         bitBuffer = buffer1;
         header[0] = readBits(0, 8) & 255;
         header[1] = readBits(8, 8) & 255;
         bitBuffer = buffer2;
         header[2] = readBits(0, 8) & 255;
         header[3] = readBits(8, 8) & 255;
         header[4] = readBits(16, 8) & 255;
         // bitBuffer is cleared again so no header array stays referenced through it.
         bitBuffer = null;
         System.gc();
      } catch (Exception ex) { }

      return header;
   }

   /**
    * Reads one chunk of at most 2048 bytes and returns an array sized to what was read. When
    * available() reports 0 or less, or more than 2048, it asks for 2048. End of stream and any
    * read error come out as an Exception with a message.
    */
   private static byte[] readChunk(InputStream is) throws Exception {
      int available = is.available();
      if (available > 2048 || available <= 0) {
         available = 2048;
      }

      byte[] buffer = new byte[available];

      try {
         int read = is.read(buffer);
         // A read returning -1 means the stream has ended.
         if (read < 0) {
            throw new Exception("readByteChunk(): no bytes read");
         } else if (read == available) {
            // A full read returns the buffer itself without copying.
            return buffer;
         } else {
            byte[] bytes = new byte[read];

            for(int i = 0; i < read; ++i) {
               bytes[i] = buffer[i];
            }
            return bytes;
         }
      } catch (Exception ex) {
         throw new Exception("readByteChunk(): " + ex);
      }
   }

   /**
    * Reads one byte from the stream and turns any read error into an Exception with a fixed
    * message.
    */
   private static byte readByte(InputStream is) throws Exception {
      int value;

      try {
         if ((value = is.read() & 255) < 0) {
            throw new Exception("readByte(): No byte read");
         }
      } catch (Exception ex) {
         throw new Exception("readByte(): Error during byte reading");
      }

      return (byte)value;
   }

   /**
    * Sends postData as an HTTP POST body and reads a reply whose first four bytes give its length,
    * least significant first. It returns the body bytes, or null when the length is 0 or less or
    * any step throws. Example: prefix bytes 0x00, 0x04, 0x00, 0x00 mean 1024 bytes.
    */
   public static final byte[] httpPost(String url, byte[] postData) {
      HttpConnection hc = null;
      InputStream is = null;
      OutputStream out = null;
      responseLength = 0;
      bytesReceived = 0;
      byte[] responseData = null;

      try {
         hc = (HttpConnection)Connector.open(url);
         System.out.println("Connecting to: " + url);
         hc.setRequestMethod("POST");
         // Content-Length is set from postData before the body is written; a null postData throws
         // here, and the call returns null.
         hc.setRequestProperty("Content-Length", String.valueOf(postData.length));
         System.out.println("Request Data Length: " + postData.length);
         // The URL and the request body are printed to standard output.
         System.out.println("Request Data: " + new String(postData));

         out = hc.openOutputStream();
         out.write(postData);
         System.out.println("Sent request. Waiting for response.");

         is = hc.openInputStream();
         System.out.println("Stream open");

         // little-endian 32-bit length prefix
         responseLength = (readByte(is) & 255) + ((readByte(is) & 255) << 8) + ((readByte(is) & 255) << 16) + ((readByte(is) & 255) << 24);
      
         System.out.println("Response Length: " + responseLength);

         // A length of 0 or less skips reading, so responseData stays null.
         if (responseLength > 0) {
            ByteArrayOutputStream received = new ByteArrayOutputStream();

            // The loop reads chunks until responseLength bytes are stored; if the stream ends
            // first, readChunk throws and the reply is dropped.
            while(bytesReceived < responseLength) {
               byte[] byteChunk = readChunk(is);
               // Bytes beyond the declared length in the last chunk are not kept: with 1000 of
               // 1024 bytes received and a 2048-byte chunk, only 24 are written.
               int count = Math.min(byteChunk.length, responseLength - bytesReceived);
   
               received.write(byteChunk, 0, count);

               bytesReceived += count;
            }

            responseData = received.toByteArray();
         }
      } catch (Exception ex) {
         System.out.println("httpRequest(): " + ex);
      }

      // The streams and the connection are closed after both success and failure; if one close
      // throws, the later ones are skipped.
      try {
         if (is != null) {
            is.close();
         }
   
         if (out != null) {
            out.close();
         }
   
         if (hc != null) {
            hc.close();
         }
      } catch (Exception ex) {
      }

      return responseData;
   }
}
