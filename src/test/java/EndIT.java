/*
 * Ends two games by emptying the bars. A 600 score enters the table at rank 3 with the initials
 * typed in, and both survive a restart. A 0 score skips name entry, and the two closing choices
 * lead to a new game or the main menu. The tests run in name order, so the high score is saved
 * before the low-score test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndIT {
   @Test
   public void a_emptyBarsEndTheGameAndANewHighScoreGoesWithItsInitialsIntoTheSavedTable() {
      Phone.toMainMenu();
      Phone.newGame();
      end(600);
      assertEquals("the game-over image", 0, Phone.num("CrankCanvas", "bustedMode"));
      Phone.at(6, 57);
      assertEquals(1, Phone.num("CrankCanvas", "nameEntryActive"));
      int score = Phone.num("GameWorld", "score");
      // These five presses fill the three initials, which the table then holds as B9A.
      Phone.press(Phone.UP, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE);
      Phone.at(6, 38);
      assertEquals(3, Phone.num("CrankCanvas", "lastRankIndex"));
      // The defaults are 1000, 850, 700, 550, 400, and 600 falls between 700 and 550. It goes in
      // at index 3, 550 moves to the end, and 400 drops out.
      assertArrayEquals(new int[]{1000, 850, 700, score, 550}, OptionsIT.scores());
      assertArrayEquals("B9A".getBytes(), names()[3]);
      // The restart keeps the RMS, so the same values after it show that both the score and the
      // name were saved.
      Phone.restart();
      assertEquals(score, OptionsIT.scores()[3]);
      assertArrayEquals("B9A".getBytes(), names()[3]);
   }

   @Test
   public void b_aLowScoreGoesStraightOnAndThenPlayAgainOrTheMainMenu() {
      Phone.toMainMenu();
      Phone.newGame();
      // A score of 0 is below every entry in the table, so no initials are asked for.
      end(0);
      Phone.at(6, 57);
      assertEquals(0, Phone.num("CrankCanvas", "nameEntryActive"));
      Phone.press(Phone.FIRE);
      Phone.at(6, 18);
      Phone.press(Phone.FIRE);
      Phone.at(5, 12);
      // The frame count restarts with a new game, so a small value shows that play began again
      // rather than carrying on.
      assertTrue("a new game", Phone.num("GameWorld", "frameCount") < 50);
      end(0);
      Phone.at(6, 57);
      Phone.press(Phone.FIRE);
      Phone.at(6, 18);
      // DOWN then FIRE picks the second choice, which leads back to the main menu rather than into
      // a new game.
      Phone.press(Phone.DOWN, Phone.FIRE);
      Phone.at(4, 30);
   }

   /** In play: the score is set, both bars emptied, and play goes on into the closing wipe. */
   static void end(int score) {
      // Pausing stops update(), so the score and bars set below stay as written until play
      // resumes.
      Phone.pause();
      Phone.set("GameWorld", "score", score);
      byte[] stats = (byte[]) Phone.get("GameWorld", "stats");
      stats[0] = 0;
      stats[1] = 0;
      // FIRE picks resume, and the first update after it finds both bars empty.
      Phone.press(Phone.FIRE);
      Phone.at(6, 56);
   }

   /**
    * The initials table, one byte array for each rank, in the same order as the scores.
    */
   static byte[][] names() {
      return (byte[][]) Phone.get("CrankCanvas", "highscoreNames");
   }
}
