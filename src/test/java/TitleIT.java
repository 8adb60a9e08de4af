import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleIT {
   @Test
   public void soundOnThenTheSplashRunsToTheBlinkingTitleAndFireOpensTheMainMenu() {
      Phone.startLoaded();
      assertEquals(0, Phone.num("CrankCanvas", "menuCursor"));
      Phone.press(Phone.FIRE);
      Phone.at(3, 70);
      assertEquals(1, Phone.num("GameCanvas", "soundEnabled"));
      // the logo and the two sprite screens take 90 paints, then the title comes by itself
      Phone.at(3, 71);
      int frame = Phone.num("CrankCanvas", "frameCounter");
      Phone.sleep(500);
      assertTrue("the prompt blinks on the frame counter", Phone.num("CrankCanvas", "frameCounter") > frame + 2);
      Phone.press(Phone.FIRE);
      Phone.at(4, 30);
   }
}
