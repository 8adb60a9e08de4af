import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartIT {
   @Test
   public void theCanvasBecomesCurrentAndLoadingEndsOnTheSoundQuestion() {
      Phone.start();
      Phone.waitFor("the game's canvas", () -> Phone.display().getCurrent() == Phone.canvas(), 10000);
      assertSame(Phone.canvas(), Phone.display().getCurrent());
      Phone.startLoaded();
      assertEquals(10, Phone.screen());
      assertEquals(100, Phone.num("CrankCanvas", "loadProgress"));
   }
}
