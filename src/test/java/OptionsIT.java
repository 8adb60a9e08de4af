/*
 * Drives the options screen, the main menu's second item. It resets the high-score table through a
 * yes/no question, enters unlock codes, and types a name both with digit keys and with the letter
 * grid. The helpers return the game's live static arrays, so a write to one changes the game
 * itself.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** Each test starts and ends on the main menu. */
public class OptionsIT {
   @Before
   public void onTheOptionsMenu() {
      Phone.toMainMenu();
      Phone.at(4, 30);
      Phone.press(Phone.DOWN, Phone.FIRE);
      Phone.at(4, 40);
   }

   @Test
   public void theLeftSoftKeyAsksToResetTheTableAndYesRestoresAndSavesTheDefaults() {
      Phone.press(Phone.FIRE);
      Phone.at(4, 38);
      // This writes only to the live array and not to the record, so the later checks can tell a
      // kept table from a reset one.
      scores()[0] = 5;
      Phone.press(Phone.SOFT_LEFT);
      Phone.at(4, 34);
      // FIRE takes the question's first answer, no.
      Phone.press(Phone.FIRE);
      Phone.at(4, 38);
      assertEquals("no keeps the table", 5, scores()[0]);
      Phone.press(Phone.SOFT_LEFT);
      Phone.at(4, 34);
      // UP moves to yes.
      Phone.press(Phone.UP, Phone.FIRE);
      Phone.at(4, 38);
      int[] defaults = {1000, 850, 700, 550, 400};
      assertArrayEquals(defaults, scores());
      // Record 0 stores the five scores as 4-byte ints. Copying exactly 20 bytes compares only
      // those ints and ignores anything beyond them.
      assertArrayEquals(defaults, StartIT.ints(Arrays.copyOf(StartIT.record(0), 20)));
      Phone.press(Phone.SOFT_RIGHT);
      Phone.at(4, 40);
      Phone.press(Phone.UP, Phone.FIRE);
   }

   @Test
   public void eachCodeUnlocksItsBonusItemAndAWrongCodeNone() {
      byte[][] codes = (byte[][]) Phone.get("CrankCanvas", "secretCodes");
      // 49 is the key code of the 1 key, and 1111 matches no code, so every flag stays 0.
      enter(new byte[]{49, 49, 49, 49});
      assertArrayEquals(new byte[5], unlocked());
      for (int i = 0; i < codes.length; i++) {
         enter(codes[i]);
         assertEquals(1, unlocked()[i]);
         // Each unlock is saved straight away in record 1 at the code's own index.
         assertEquals("saved", 1, StartIT.record(1)[i]);
      }
      assertArrayEquals(new byte[]{1, 1, 1, 1, 1}, unlocked());
      Phone.press(Phone.UP, Phone.FIRE);
   }

   @Test
   public void referAFriendTakesANumberAndANameWithTheDeleteKey() {
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
      Phone.at(4, 42);
      Phone.press(Phone.FIRE);
      Phone.at(4, 41);
      // The char literals widen to the key codes of the digit keys, which type themselves into the
      // name.
      Phone.press('5', '5', '6');
      assertEquals("556", name());
      Phone.press(Phone.SOFT_LEFT);
      Phone.at(4, 42);
      Phone.press(Phone.DOWN, Phone.FIRE);
      Phone.at(4, 41);
      // In the grid, RIGHT then FIRE adds B, and DOWN then FIRE adds K.
      Phone.press(Phone.RIGHT, Phone.FIRE, Phone.DOWN, Phone.FIRE);
      assertEquals("BK", name());
      Phone.press(Phone.UP, Phone.LEFT, Phone.LEFT);
      // UP and two LEFTs land on grid index 36, where FIRE removes the last letter instead of
      // adding one.
      assertEquals("the delete key", 36, Phone.num("CrankCanvas", "nameCursorIndex"));
      Phone.press(Phone.FIRE);
      assertEquals("B", name());
      Phone.press(Phone.SOFT_LEFT);
      Phone.at(4, 42);
      Phone.press(Phone.UP, Phone.FIRE);
      Phone.at(4, 40);
      Phone.press(Phone.UP, Phone.FIRE);
   }

   /** Enter code, the digits, then the right soft key checks them and again leaves. */
   static void enter(byte[] digits) {
      Phone.press(Phone.DOWN, Phone.FIRE);
      Phone.at(4, 39);
      for (byte d : digits) {
         // Each digit byte is passed straight in as a key code.
         Phone.press(d);
      }
      Phone.press(Phone.SOFT_RIGHT);
      assertEquals(1, Phone.num("CrankCanvas", "codeEntered"));
      Phone.press(Phone.SOFT_RIGHT);
      Phone.at(4, 40);
   }

   static int[] scores() {
      return (int[]) Phone.get("CrankCanvas", "highscoreScores");
   }

   static byte[] unlocked() {
      return (byte[]) Phone.get("CrankCanvas", "levelUnlocked");
   }

   static String name() {
      return String.valueOf(Phone.get("CrankCanvas", "nameBuffer"));
   }
}
