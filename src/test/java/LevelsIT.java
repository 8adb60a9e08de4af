import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelsIT {
   @Test
   public void eachLinkedEdgeLeadsToTheOtherLevelAtTheSamePlaceAndBack() {
      Phone.toMainMenu();
      Phone.newGame();
      // level 0's top opening, columns 17 to 19, leads to level 1's foot
      from(18 * 16 + 8, 4 * 16 + 8);
      walk(Phone.UP, 1);
      assertEquals(18 * 16 + 8, PlayIT.x());
      assertEquals(37 * 16, PlayIT.y());
      walk(Phone.DOWN, 0);
      assertEquals(18 * 16 + 8, PlayIT.x());
      assertEquals(4 * 16, PlayIT.y());
      // its left edge, rows 16 to 18, leads to level 2's right edge
      from(24, 17 * 16 + 8);
      walk(Phone.LEFT, 2);
      assertEquals(35 * 16, PlayIT.x());
      assertEquals(17 * 16 + 8, PlayIT.y());
      walk(Phone.RIGHT, 0);
      assertEquals(16, PlayIT.x());
      // its right edge leads to level 3's left edge
      from(34 * 16 + 8, 17 * 16 + 8);
      walk(Phone.RIGHT, 3);
      assertEquals(16, PlayIT.x());
      assertEquals(17 * 16 + 8, PlayIT.y());
      walk(Phone.LEFT, 0);
      assertEquals(35 * 16, PlayIT.x());
   }

   static void from(int x, int y) {
      Phone.pause();
      Phone.moveTo(x, y);
      Phone.resume();
   }

   /** Walks until the level changes, then sees the new level's enemies and items drawn. */
   static void walk(int key, int level) {
      Phone.display().keyPressed(key);
      Phone.waitFor("level " + level, () -> Phone.num("GameWorld", "currentLevel") == level, 10000);
      Phone.display().keyReleased(key);
      Phone.waitFor("the load to end", () -> Phone.num("CrankCanvas", "inMenuFrame") == 0, 5000);
      Phone.sleep(500);
      short[][] order = (short[][]) Phone.get("GameWorld", "entityOrder");
      byte[][] nodes = (byte[][]) Phone.get("GameWorld", "nodeInfo");
      short[][] items = (short[][]) Phone.get("GameWorld", "entityTable");
      boolean enemy = false;
      boolean item = false;
      for (int i = 0; order[i][0] != -1; i++) {
         if (order[i][0] == 0) {
            assertEquals(level, nodes[order[i][1]][3]);
            enemy = true;
         } else if (order[i][0] == 1) {
            assertEquals(level, items[order[i][1]][0]);
            item = true;
         }
      }
      assertTrue(enemy && item);
   }
}
