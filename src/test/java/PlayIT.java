/*
 * Plays level 0 with real key presses. The tests run in name order, so each one continues from the
 * state the previous test left: a new game's start, walking, facing and shooting, then the rampage
 * timer. The helpers find the player's live shot slot and read his position in pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayIT {
   @Test
   public void a_aNewGameLoadsLevel0AndPlayStartsWithFullBarsScore0AndTheClockRunning() {
      Phone.toMainMenu();
      Phone.press(Phone.FIRE);
      // Screen 5/56 comes before play starts, so the new level's load state can be read before the
      // first update.
      Phone.at(5, 56);
      assertEquals(0, Phone.num("GameWorld", "currentLevel"));
      assertEquals(100, Phone.num("CrankCanvas", "loadProgress"));
      assertArrayEquals(new byte[]{100, 100, 100}, (byte[]) Phone.get("GameWorld", "stats"));
      assertEquals(0, Phone.num("GameWorld", "score"));
      // 120 = 7 * 16 + 8, the centre of tile (7, 7).
      assertEquals(120, x());
      assertEquals(120, y());
      Phone.at(5, 12);
      int clock = Phone.num("GameWorld", "frameCount");
      Phone.sleep(500);
      // The clock advances only in play, so it must gain more than 2 in half a second.
      assertTrue(Phone.num("GameWorld", "frameCount") > clock + 2);
   }

   @Test
   public void b_thePlayerWalksShootsAlongHisFacingAndIsStoppedByWalls() {
      Phone.hold(Phone.RIGHT, 800);
      assertTrue(x() > 120);
      assertEquals(3, Phone.num("SpriteAnimator", "playerFacing"));
      Phone.press(Phone.FIRE);
      // The shot's heading matches the facing the player had when he fired, 3 after walking right.
      int shot = shot(3);
      int from = ((int[][]) Phone.get("GameWorld", "particles"))[shot][0];
      // Index 0 of a particle is its x, so a growing x means the shot flies right.
      Phone.waitFor("the shot to fly right", () -> ((int[][]) Phone.get("GameWorld", "particles"))[shot][0] > from, 1000);
      // The slot's status goes false once the shot ends.
      Phone.waitFor("the shot to end", () -> !((boolean[]) Phone.get("GameWorld", "particleStatus"))[shot], 3000);
      Phone.hold(Phone.LEFT, 2500);
      assertEquals(2, Phone.num("SpriteAnimator", "playerFacing"));
      // 24 is the centre of column 1, which borders the wall in column 0.
      assertEquals("stopped by the wall in column 0", 24, x());
      Phone.hold(Phone.DOWN, 400);
      assertTrue(y() > 120);
      Phone.hold(Phone.UP, 400);
      assertEquals(0, Phone.num("SpriteAnimator", "playerFacing"));
   }

   @Test
   public void c_theRampageAndItsMultiplierComeEveryTwoMinutes() {
      int scale = Phone.num("GameWorld", "scoreScale");
      assertTrue("the first comes at once", scale >= 1);
      // 1200 frames make one rampage period, so with scale 1 this sets the clock to 1210, just
      // past the next mark, and the multiplier must then reach scale + 1.
      Phone.set("GameWorld", "frameCount", 1200 * scale + 10);
      Phone.waitFor("the next rampage", () -> Phone.num("GameWorld", "scoreScale") == scale + 1, 2000);
      assertEquals(1, Phone.num("CrankCanvas", "rampageActive"));
   }

   /** The player's shot slot with the given heading. */
   static int shot(int heading) {
      // Slots are scanned in order, and the first active player shot (kind 0) with the matching
      // heading is returned.
      boolean[] on = (boolean[]) Phone.get("GameWorld", "particleStatus");
      byte[][] kind = (byte[][]) Phone.get("GameWorld", "particleInfo");
      for (int i = 0; i < on.length; i++) {
         if (on[i] && kind[i][0] == 0 && kind[i][1] == heading) {
            return i;
         }
      }
      throw new AssertionError("no shot heading " + heading);
   }

   static int x() {
      return Phone.num("SpriteAnimator", "playerX");
   }

   static int y() {
      return Phone.num("SpriteAnimator", "playerY");
   }
}
