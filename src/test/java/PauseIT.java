/*
 * Checks the pause menu reached with the right soft key, each of its items and the screens they
 * open. It also checks that hiding the canvas behind another displayable opens the pause menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/** Each test starts in play. */
public class PauseIT {
   @Before
   public void inPlay() {
      Phone.toMainMenu();
      // A test may leave play running, in which case the screen is not 4 and no new game is
      // started.
      if (Phone.screen() == 4) {
         Phone.newGame();
      }
      Phone.at(5, 12);
   }

   @Test
   public void theRightSoftKeyPausesAndThePauseMenuResumesHelpsAndQuits() {
      Phone.pause();
      assertEquals(1, Phone.num("CrankCanvas", "paused"));
      Phone.resume();
      assertEquals(0, Phone.num("CrankCanvas", "paused"));
      Phone.pause();
      // The second item opens a screen that UP then FIRE leaves again.
      Phone.press(Phone.DOWN, Phone.FIRE);
      Phone.at(6, 52);
      Phone.press(Phone.UP, Phone.FIRE);
      Phone.at(6, 50);
      // UP wraps to the last item, the quit question, where FIRE answers no and UP then FIRE
      // answers yes.
      Phone.press(Phone.UP, Phone.FIRE);
      Phone.at(6, 53);
      Phone.press(Phone.FIRE);
      Phone.at(6, 50);
      Phone.press(Phone.UP, Phone.FIRE);
      Phone.at(6, 53);
      Phone.press(Phone.UP, Phone.FIRE);
      Phone.at(4, 30);
   }

   @Test
   public void thePlatformHidingAndShowingTheGameOpensThePauseMenu() {
      Display display = Display.getDisplay(Phone.start());
      // Making a Form current hides the canvas, as an incoming call would.
      display.setCurrent(new Form("Call"));
      Phone.waitFor("the game to be hidden", () -> Phone.num("CrankCanvas", "hidden") == 1, 3000);
      // Showing the canvas again lands on the pause menu rather than back in play.
      display.setCurrent((Displayable) Phone.canvas());
      Phone.at(6, 50);
      Phone.resume();
   }
}
