/*
 * Enters scores into a freshly reset default table and checks where each one lands. A score goes
 * in below any equal entry, and the last entry falls off. The loop builds the expected table from
 * the defaults 1000 - 150 * d, with d skipping the new score's rank.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndRulesIT {
   @Test
   public void aNewScoreGoesInAtItsRankBelowEqualOnesAndTheLastEntryDrops() {
      Phone.toMainMenu();
      Phone.newGame();
      Phone.pause();
      int[][] cases = {{1100, 0}, {900, 1}, {750, 2}, {600, 3}, {450, 4}, {700, 3}};
      for (int[] c : cases) {
         // The table is reset before each case, so one case's entry does not shift the next.
         Phone.call("CrankCanvas", null, "initHighscores");
         Phone.set("GameWorld", "score", c[0]);
         Phone.call("CrankCanvas", Phone.canvas(), "setScreen", 6, 57);
         Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
         Phone.at(6, 38);
         int[] expected = new int[5];
         for (int i = 0, d = 0; i < 5; i++) {
            // For {600, 3}, i = 0 to 2 give 1000, 850 and 700 with d = 0 to 2, i = 3 takes 600,
            // and i = 4 gives 1000 - 150 * 3 = 550. For {700, 3}, the new 700 sits below the old
            // one.
            expected[i] = i == c[1] ? c[0] : 1000 - 150 * d++;
         }
         assertArrayEquals(expected, OptionsIT.scores());
         assertEquals(c[1], Phone.num("CrankCanvas", "lastRankIndex"));
         Phone.call("CrankCanvas", Phone.canvas(), "setScreen", 6, 18);
      }
   }
}
