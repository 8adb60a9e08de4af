/*
 * Calls the game's loading helpers directly after one full load and checks what they return: text
 * lookups, pack blocks, glyph encoding and wrapping, letter drawing, title and caption fit, record
 * saving, and int-byte conversion. No test depends on another's state except through the shared
 * loader.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that loading rests on: texts, packs, glyph text and records. */
public class LoadingRulesIT {
   @BeforeClass
   public static void loaded() {
      Phone.startLoaded();
   }

   @Test
   public void textsAreKeyValueLinesWithKeysOfEitherCaseAndAnUnknownKeyGivesItsName() {
      Object loader = Phone.call("ResourceLoader", null, "getInstance");
      Phone.call("ResourceLoader", loader, "load", "/m_text0.txt");
      assertEquals("69", Phone.call("ResourceLoader", loader, "getString", "ELEMENT"));
      assertEquals("OK", Phone.call("ResourceLoader", loader, "getString", "A53"));
      // A key the loaded file lacks comes back unchanged as its own text.
      assertEquals("a99", Phone.call("ResourceLoader", loader, "getString", "a99"));
      Phone.call("ResourceLoader", loader, "load", "/m_text1.txt");
      assertEquals("the last pair, with no line break after it", "VERSION 1.0", Phone.call("ResourceLoader", loader, "getString", "a2"));
      Phone.call("ResourceLoader", loader, "load", "/m_text9.txt");
      assertEquals("no such file: no pairs", "element", Phone.call("ResourceLoader", loader, "getString", "element"));
   }

   @Test
   public void packsAreReadBlockByBlockAndUnmasked() {
      // The result is an array of blocks, each an array of byte arrays. A MIDI header at the start
      // of block 1's second part shows that the mask was removed.
      byte[][][] blocks = (byte[][][]) Phone.call("GlyphText", null, "loadResourceBlocks", "/pf2");
      assertEquals(2, blocks.length);
      assertEquals("MThd", new String(blocks[1][1], 0, 4));
      // A missing pack gives null instead of an exception.
      assertNull(Phone.call("GlyphText", null, "loadResourceBlocks", "/pf99"));
   }

   @Test
   public void textIsEncodedAsGlyphsAndWrappedAtTheLastSpace() {
      // The Java literal holds four bytes: A, b, a backslash and a tilde.
      byte[] glyphs = encode("Ab\\~");
      assertEquals(glyphs[0], encode("a")[0]);
      assertEquals(encode("B")[0], glyphs[1]);
      assertEquals("a line break stays", 92, glyphs[2]);
      assertEquals("no glyph", -1, glyphs[3]);
      // 8 px a glyph: the line that passes 60 px ends at the space before, which is dropped
      byte[][] lines = (byte[][]) Phone.call("GlyphText", null, "wrapLines", (byte) 0, encode("AAA BBB CCC"), 60);
      assertEquals(2, lines.length);
      assertArrayEquals(encode("AAA"), lines[0]);
      assertArrayEquals(encode("BBB CCC"), lines[1]);
   }

   @Test
   public void eachLetterIsCutFromItsOwnCellOfTheSheet() {
      Image image = Image.createImage(11, 11);
      Phone.call("GlyphText", null, "drawLetters", image.getGraphics(), "\u0102", 0, 0);
      int[] pixel = new int[1];
      // With a scan length of 1, only the pixel at 0, 0 is copied into pixel[0].
      image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
      assertEquals("the sheet's letter colour, not the blank image", 0xFAFAFA, pixel[0] & 0xFFFFFF);
   }

   @Test
   public void everyHelpAndAboutTitleFitsOneLineAndEveryPageLine19Letters() {
      // Each page's first byte is a text index for its title, which must wrap to a single line at
      // 156 px.
      for (String list : new String[]{"menuListsA", "menuListsB"}) {
         for (byte[] page : (byte[][]) Phone.get("CrankCanvas", list)) {
            byte[][] title = (byte[][]) Phone.call("GlyphText", null, "getTextLines", (byte) 0, (int) page[0], 156);
            assertEquals("title " + page[0], 1, title.length);
         }
      }
      for (String caption : (String[]) Phone.get("GlyphText", "captions")) {
         // Captions use / to separate lines, so each part is checked on its own against the
         // 19-letter limit.
         for (String line : caption.split("/")) {
            assertTrue(line, line.length() <= 19);
         }
      }
   }

   @Test
   public void aRecordRoundTripsAndASaveReplacesIt() {
      Phone.call("GlyphText", null, "saveRecord", new byte[]{1, 2, 3}, 7);
      assertArrayEquals(new byte[]{1, 2, 3}, StartIT.record(7));
      // Saving to id 7 again replaces the three bytes with one instead of appending to them.
      Phone.call("GlyphText", null, "saveRecord", new byte[]{9}, 7);
      assertArrayEquals(new byte[]{9}, StartIT.record(7));
      // Id 8 was never saved, so reading it gives null.
      assertNull(StartIT.record(8));
   }

   @Test
   public void intsAreKeptAsFourLittleEndianBytes() {
      byte[] bytes = (byte[]) Phone.call("GlyphText", null, "intsToBytes", new int[]{513, -2});
      // 513 is 0x201, so it gives 1, 2, 0, 0. -2 is 0xFFFFFFFE, so it gives -2, -1, -1, -1, low
      // byte first.
      assertArrayEquals(new byte[]{1, 2, 0, 0, -2, -1, -1, -1}, bytes);
      // A ninth byte makes a partial int, and the reader ignores it: 9 / 4 = 2 whole ints.
      byte[] withTail = java.util.Arrays.copyOf(bytes, 9);
      assertArrayEquals(new int[]{513, -2}, (int[]) Phone.call("GlyphText", null, "bytesToInts", withTail));
   }

   static byte[] encode(String text) {
      // Font 0 is used, with the text's bytes in the platform charset, which for these ASCII
      // strings is one byte per letter.
      return (byte[]) Phone.call("GlyphText", null, "encodeText", (byte) 0, text.getBytes());
   }
}
