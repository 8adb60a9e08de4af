/*
 * Checks both ways a game ends busted: a policeman catching the player once play resumes, and a
 * shot hitting a type 3 node. Each time, the busted flag must be set by screen 6/56, before the
 * screen moves on to 6/57.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BustedIT {
   @Test
   public void aPolicemanReachingThePlayerOrShotByHimEndsTheGameBusted() {
      Phone.toMainMenu();
      Phone.newGame();
      Phone.pause();
      // a policeman chasing from two tiles to the right of the player
      Phone.moveTo(7 * 16 + 8, 7 * 16 + 8);
      // Column 9 and row 7 put the node two tiles right of the player's tile (7, 7), since 7 * 16
      // + 8 = 120 px is that tile's centre.
      Phone.call("GameWorld", null, "initNode", PlayRulesIT.FREE, (byte) 3, 9, 7, (byte) 2, (byte) 2, (byte) 0);
      Phone.press(Phone.FIRE);
      Phone.at(6, 56);
      assertEquals("the busted image", 1, Phone.num("CrankCanvas", "bustedMode"));
      Phone.at(6, 57);
      Phone.press(Phone.FIRE);
      Phone.at(6, 18);
      Phone.press(Phone.FIRE);
      Phone.at(5, 12);
      Phone.pause();
      // Clearing the flag here means the later assertion can only pass if the shot set it again.
      Phone.set("CrankCanvas", "bustedMode", false);
      PlayRulesIT.hit(3, (byte) 2);
      Phone.at(6, 56);
      assertEquals(1, Phone.num("CrankCanvas", "bustedMode"));
      Phone.at(6, 57);
   }
}
