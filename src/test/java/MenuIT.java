/*
 * Checks the main menu's cursor, its wrap at both ends, the double-tap rule that swallows a quick
 * third press, and that each of its four items opens a screen and can be left again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuIT {
   @Test
   public void upAndDownWrapAndEachItemOpensItsScreen() {
      Phone.toMainMenu();
      assertEquals("the question's second item turns sound off", 0, Phone.num("GameCanvas", "soundEnabled"));
      assertEquals(0, cursor());
      // UP from item 0 wraps to 3, the last of the four items.
      Phone.press(Phone.UP);
      assertEquals(3, cursor());
      Phone.press(Phone.DOWN);
      assertEquals(0, cursor());
      // From 0, only two of the three quick presses count, giving 2. The next three move 2 to 3,
      // then wrap to 0.
      pressThrice(Phone.DOWN);
      assertEquals("a double tap drops a third quick press", 2, cursor());
      pressThrice(Phone.DOWN);
      assertEquals("and so does a later one", 0, cursor());
      Phone.press(Phone.DOWN, Phone.FIRE);
      Phone.at(4, 40);
      Phone.press(Phone.UP, Phone.FIRE);
      Phone.at(4, 30);
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
      Phone.at(4, 33);
      Phone.press(Phone.UP, Phone.FIRE);
      Phone.at(4, 30);
      // UP wraps to the last item, the exit question, where FIRE answers no.
      Phone.press(Phone.UP, Phone.FIRE);
      Phone.at(4, 34);
      Phone.press(Phone.FIRE);
      Phone.at(4, 30);
      Phone.press(Phone.FIRE);
      Phone.at(5, 12);
   }

   /** Apart from other presses, three quick ones of one key, each held for a frame of the game. */
   static void pressThrice(int code) {
      // The 450 ms pauses keep these presses clear of Phone.press's own spacing. Each press
      // follows the last by about 150 ms, inside the double-tap window.
      Phone.sleep(450);
      for (int i = 0; i < 3; i++) {
         Phone.display().keyPressed(code);
         Phone.sleep(150);
         Phone.display().keyReleased(code);
      }
      Phone.sleep(450);
   }

   static int cursor() {
      return Phone.num("CrankCanvas", "menuCursor");
   }
}
