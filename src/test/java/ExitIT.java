/*
 * Opens the exit question from the main menu, where UP wraps to the last item. FIRE alone answers
 * no and returns to the menu, while UP then FIRE answers yes. After yes, the MIDlet must be
 * replaced and its load thread finished.
 */
import static org.junit.Assert.assertFalse;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitIT {
   @Test
   public void noReturnsToTheMenuAndYesEndsTheMIDlet() {
      Phone.toMainMenu();
      MIDlet game = Phone.start();
      Phone.press(Phone.UP, Phone.FIRE);
      Phone.at(4, 34);
      Phone.press(Phone.FIRE);
      Phone.at(4, 30);
      Phone.press(Phone.UP, Phone.FIRE);
      Phone.at(4, 34);
      Phone.press(Phone.UP, Phone.FIRE);
      Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game, 5000);
      Thread loop = (Thread) Phone.get("CrankCanvas", "loadThread");
      // A null name only waits, so the assertFalse after it is what reports a thread still
      // running.
      Phone.waitFor(null, () -> !loop.isAlive(), 2000);
      assertFalse(loop.isAlive());
   }
}
