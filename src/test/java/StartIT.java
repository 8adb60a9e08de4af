/*
 * Starts the game on the emulated phone through Phone, then checks that its canvas becomes the
 * displayed one and that loading ends at 100 on screen 10. A first start must also write three
 * records: slot 1 as five zero bytes, slot 2 as the single int 60, and slot 0 as five scores, five
 * ints and five three-byte names.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

public class StartIT {
   @Test
   public void theCanvasBecomesCurrentAndLoadingEndsOnTheSoundQuestion() {
      Phone.start();
      Phone.waitFor("the game's canvas", () -> Phone.display().getCurrent() == Phone.canvas(), 10000);
      assertSame(Phone.canvas(), Phone.display().getCurrent());
      Phone.startLoaded();
      assertEquals(10, Phone.screen());
      assertEquals(100, Phone.num("CrankCanvas", "loadProgress"));
   }

   @Test
   public void aFirstStartSavesTheDefaultUnlocksTableAndVolume() {
      Phone.startLoaded();
      assertArrayEquals(new byte[5], record(1));
      assertArrayEquals(new int[]{60}, ints(record(2)));
      byte[] table = record(0);
      // Slot 0 layout: bytes 0–19 hold scores, 20–39 the second ints, and name i sits at 40+3i, so
      // name 2 covers bytes 46–48.
      assertArrayEquals(new int[]{1000, 850, 700, 550, 400}, ints(Arrays.copyOfRange(table, 0, 20)));
      assertArrayEquals(new int[]{24, 20, 16, 12, 8}, ints(Arrays.copyOfRange(table, 20, 40)));
      byte[][] names = (byte[][]) Phone.get("CrankCanvas", "highscoreNames");
      for (int i = 0; i < 5; i++) {
         assertArrayEquals(names[i], Arrays.copyOfRange(table, 40 + 3 * i, 43 + 3 * i));
      }
   }

   /**
    * Calls GlyphText's static loadRecord, with a null target, and returns the slot's raw bytes.
    */
   static byte[] record(int slot) {
      return (byte[]) Phone.call("GlyphText", null, "loadRecord", slot);
   }

   /**
    * The length is divided by 4 with the remainder dropped, so 20 bytes give 5 ints and 1 to 3
    * trailing bytes are ignored.
    */
   static int[] ints(byte[] bytes) {
      ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
      int[] out = new int[bytes.length / 4];
      for (int i = 0; i < out.length; i++) {
         out[i] = in.getInt();
      }
      return out;
   }
}
