/*
 * Calls the game's rule methods one by one on level 0, with the pause menu holding back the game's
 * own update() so the test alone drives each step. The rules covered are walls, corner sliding,
 * chaser routing, shot scoring, item pickup and health drain. The helpers wrap the reflective
 * calls, and hit() builds a node in slot FREE and shoots it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Objects;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of play, on level 0 with the game paused so that only the test runs update(). */
public class PlayRulesIT {
   /**
    * The node slot that hit() and BustedIT fill through initNode. The gang check loops only over
    * slots below it, so the new node is left out.
    */
   static final int FREE = 59;

   @BeforeClass
   public static void paused() {
      Phone.toMainMenu();
      Phone.newGame();
      Phone.pause();
   }

   @Test
   public void wallsBlockWalkingAndShotsEachByTheLevelsLimit() {
      // 120 is the centre of tile (7, 7), which is open floor.
      int c = 7 * 16 + 8;
      assertFalse(blocked(c, c, false));
      assertFalse(blocked(c, c, true));
      assertTrue(blocked(8, c, false));
      assertTrue(blocked(8, c, true));
      assertTrue("outside the map", blocked(-1, c, false));
      // y 609 lies in row 38, past the bottom of the map.
      assertTrue("outside the map", blocked(c, 38 * 16 + 1, false));
      byte[] map = (byte[]) Phone.get("CrankCanvas", "tileMap");
      // The map is 36 tiles wide, so tile (7, 7) is at index 7 * 36 + 7 = 259. It is restored
      // afterwards so that later tests see the level as it was.
      byte tile = map[7 * 36 + 7];
      map[7 * 36 + 7] = 50;
      assertTrue("above 4 stops walking", blocked(c, c, false));
      assertFalse("up to 74 lets shots by", blocked(c, c, true));
      map[7 * 36 + 7] = tile;
   }

   @Test
   public void thePlayerSlidesRoundACornerWhenNearlyClearOfIt() {
      // a wall block fills columns 6 to 8 of rows 9 to 11; the player is just right of it
      Phone.moveTo(144, 200);
      // x 144 is the left edge of column 9, and the push moves the player 8 px right to column 9's
      // centre, 152, which clears the block.
      assertEquals(true, Phone.call("GameWorld", null, "pushPlayer", 0));
      assertEquals(152, Phone.num("SpriteAnimator", "playerX"));
      // rows 0 to 3 are wall but for the opening in columns 17 to 19
      Phone.moveTo(88, 72);
      assertEquals(false, Phone.call("GameWorld", null, "pushPlayer", 0));
      assertEquals(88, Phone.num("SpriteAnimator", "playerX"));
   }

   @Test
   public void aChaserStepsAlongTheRouteMap() {
      int exit = ((short[]) Phone.get("GameWorld", "exits"))[0];
      Phone.set("GameWorld", "current", 20 * 36 + 20);
      // Tiles are indexed row * 36 + column, so exit + 1 is the tile to the exit's right and exit
      // + 6 is six tiles right of it.
      assertEquals("from the exit, back toward the target", (byte) 3, route(exit, exit + 1));
      assertEquals("off the target's way, its own way to the exit", (byte) 2, route(exit + 6, exit + 1));
   }

   @Test
   public void shotsScoreByEnemyAndCiviliansCostPointsAndCallThePolice() {
      // Scale 1 and score 0 make the scores read as raw values: 100 for a type 1 hit, then +50 for
      // type 2, then -50 for type 4, which brings 150 back to 100.
      Phone.set("GameWorld", "scoreScale", (byte) 1);
      Phone.set("GameWorld", "score", 0);
      byte[][] kind = (byte[][]) Phone.get("GameWorld", "nodeInfo");
      hit(1, (byte) 1);
      assertEquals("a hit enemy blinks", 4, kind[FREE][2]);
      assertEquals(100, Phone.num("GameWorld", "score"));
      // Every type 2 node on level 0 is set to state 1 first, so the check can see all of them
      // turn to state 2 after the hit.
      for (byte[] node : kind) {
         if (node[0] == 2 && node[3] == 0) {
            node[2] = 1;
         }
      }
      hit(2, (byte) 1);
      assertEquals(150, Phone.num("GameWorld", "score"));
      for (int i = 0; i < FREE; i++) {
         if (kind[i][0] == 2 && kind[i][3] == 0) {
            assertEquals("the gang gives chase", 2, kind[i][2]);
         }
      }
      // Hitting a type 4 node must add exactly one type 3 node to the table.
      long police = Arrays.stream(kind).filter(n -> n[0] == 3).count();
      hit(4, (byte) 1);
      assertEquals(100, Phone.num("GameWorld", "score"));
      assertEquals(police + 1, Arrays.stream(kind).filter(n -> n[0] == 3).count());
   }

   @Test
   public void anItemIsTakenHiddenAWhileAndComesBack() {
      Phone.set("GameWorld", "scoreScale", (byte) 1);
      Phone.set("GameWorld", "score", 0);
      Phone.set("GameWorld", "frameCount", 1);
      byte[] stats = (byte[]) Phone.get("GameWorld", "stats");
      stats[1] = 50;
      short[][] items = (short[][]) Phone.get("GameWorld", "entityTable");
      assertEquals(-1, items[4][4]);
      // The player is put on item 4's tile so that the next update takes it.
      Phone.moveTo(11 * 16 + 8, 24 * 16 + 8);
      update();
      assertEquals("hidden for 20 x 10 updates", 199, items[4][4]);
      assertEquals("health rises toward 50 + 30", 80, stats[2]);
      assertEquals(30, Phone.num("GameWorld", "score"));
      assertNotNull(Arrays.stream((byte[][]) Phone.get("GameWorld", "popupTexts")).filter(Objects::nonNull).findAny().orElse(null));
      // Moving off the tile stops the item from being taken again as soon as it returns.
      Phone.moveTo(7 * 16 + 8, 7 * 16 + 8);
      for (int i = 0; i < 200; i++) {
         // The bars are refilled before every update so that play does not end during the 200
         // steps.
         stats[0] = 100;
         stats[1] = 100;
         update();
      }
      assertEquals("back", -1, items[4][4]);
   }

   @Test
   public void healthDrainsFasterStandingStill() {
      byte[] stats = (byte[]) Phone.get("GameWorld", "stats");
      Phone.moveTo(7 * 16 + 8, 6 * 16 + 8);
      // The animation flag and both tick counters are cleared so the drain counting starts from
      // zero.
      Phone.set("GameWorld", "healAnimating", false);
      Phone.set("GameWorld", "idleTicks", (byte) 0);
      Phone.set("GameWorld", "activeTicks", (byte) 0);
      Phone.set("SpriteAnimator", "playerState", (byte) 1);
      stats[0] = 100;
      stats[1] = 100;
      // Standing still, 12 updates at one point every 2 take 6 points, from 100 to 94.
      for (int i = 0; i < 12; i++) {
         update();
      }
      assertEquals("one point every 2 updates", 94, stats[1]);
      stats[1] = 100;
      for (int i = 0; i < 12; i++) {
         // Key code 2 before each update keeps the player walking, so 12 updates take 12 / 6 = 2
         // points.
         Phone.call("GameWorld", Phone.world(), "handleKeyCode", 2);
         update();
      }
      assertEquals("one point every 6 updates walking", 98, stats[1]);
   }

   static void hit(int type, byte state) {
      // The node is placed at tile (20, 20) with the given type and state.
      Phone.call("GameWorld", null, "initNode", FREE, (byte) type, 20, 20, (byte) 0, state, (byte) 0);
      int[] node = ((int[][]) Phone.get("GameWorld", "nodes"))[FREE];
      // The particle is spawned on the node's own coordinates, so the single updateParticles call
      // that follows already meets it and scores the hit.
      Phone.call("GameWorld", null, "spawnParticle", node[0], node[1], (byte) 1, (byte) 0);
      Phone.call("GameWorld", Phone.world(), "updateParticles");
   }

   static boolean blocked(int x, int y, boolean shot) {
      // The shot flag chooses which of the level's two limits applies, the one for walking or the
      // one for shots.
      return (Boolean) Phone.call("CrankCanvas", null, "isBlocked", x, y, shot);
   }

   static byte route(int from, int to) {
      return (Byte) Phone.call("GameWorld", Phone.world(), "routeDirection", from, to);
   }

   static void update() {
      // One game step, run on the world instance while the game's own loop is paused.
      Phone.call("GameWorld", Phone.world(), "update");
   }
}
