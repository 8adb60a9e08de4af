/*
 * Works through the screens behind the main menu's third item: the sound toggle, the paged
 * instructions and about lists, and the volume setting with its limits and its saved record.
 * @Before puts each test on the main menu, and each test presses its own way back there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Each test starts and ends on the main menu. */
public class HelpIT {
   @Before
   public void onTheMainMenu() {
      Phone.toMainMenu();
      Phone.at(4, 30);
   }

   @Test
   public void theSoundItemTurnsTheSoundOnAndOff() {
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
      Phone.at(4, 33);
      Phone.press(Phone.FIRE);
      Phone.at(4, 35);
      Phone.press(Phone.FIRE);
      // Sound was answered off at the start, so the first FIRE turns it on and the second turns it
      // off again.
      assertEquals(1, Phone.num("GameCanvas", "soundEnabled"));
      Phone.press(Phone.FIRE);
      assertEquals(0, Phone.num("GameCanvas", "soundEnabled"));
      Phone.press(Phone.UP, Phone.FIRE);
      Phone.at(4, 33);
      Phone.press(Phone.UP, Phone.FIRE);
   }

   @Test
   public void upAndDownPageThroughInstructionsAndAboutAndFireLeaves() {
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
      Phone.press(Phone.DOWN, Phone.FIRE);
      Phone.at(4, 31);
      // UP on the first page leaves the cursor at 0, so these pages do not wrap the way the main
      // menu does.
      Phone.press(Phone.UP);
      assertEquals(0, Phone.num("CrankCanvas", "listCursor"));
      Phone.press(Phone.DOWN);
      assertEquals(1, Phone.num("CrankCanvas", "listCursor"));
      // Each page change sets the selected text index and a one-entry label array. Page 1 of this
      // list gives index 18.
      assertEquals(18, Phone.num("CrankCanvas", "menuSelectedIndex"));
      String[] labels = (String[]) Phone.get("GlyphText", "labels");
      assertArrayEquals(new String[]{labels[47]}, (String[]) Phone.get("CrankCanvas", "menuLabels"));
      // From page 1, seven DOWNs would reach page 8. The eighth press shows the cursor stays on
      // the last page.
      for (int i = 0; i < 8; i++) {
         Phone.press(Phone.DOWN);
      }
      assertEquals("the last of nine pages", 8, Phone.num("CrankCanvas", "listCursor"));
      assertEquals(17, Phone.num("CrankCanvas", "menuSelectedIndex"));
      Phone.press(Phone.FIRE);
      Phone.at(4, 33);
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
      Phone.at(4, 32);
      // Seven DOWNs from page 0 would reach 7, but the cursor stops at 6.
      for (int i = 0; i < 7; i++) {
         Phone.press(Phone.DOWN);
      }
      assertEquals("the last of seven pages", 6, Phone.num("CrankCanvas", "listCursor"));
      assertEquals(7, Phone.num("CrankCanvas", "menuSelectedIndex"));
      Phone.press(Phone.FIRE);
      Phone.at(4, 33);
      Phone.press(Phone.UP, Phone.FIRE);
   }

   @Test
   public void theVolumeStepsBy10Within20To100AndIsReadBackOnTheNextStart() {
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
      Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
      Phone.at(4, 43);
      assertEquals(60, volume());
      // From 60, four steps of 10 reach 100, and the fifth press is held at the top of the range.
      Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
      assertEquals(100, volume());
      // Setting 30 directly lets two LEFTs test the floor: 30 goes to 20, then stays at 20.
      Phone.set("GameCanvas", "volume", (short) 30);
      Phone.press(Phone.LEFT, Phone.LEFT);
      assertEquals(20, volume());
      // RIGHT brings the volume back to 30, and FIRE saves it and leaves.
      Phone.press(Phone.RIGHT, Phone.FIRE);
      Phone.at(4, 35);
      // Record 2 keeps the volume as its first little-endian int.
      assertEquals(30, StartIT.ints(StartIT.record(2))[0]);
      Phone.restart();
      assertEquals(30, volume());
      // The restart went back through the sound question, so the main menu is reached again as the
      // class promises.
      Phone.toMainMenu();
   }

   static int volume() {
      return Phone.num("GameCanvas", "volume");
   }
}
