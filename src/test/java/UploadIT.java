/*
 * Before the tests run, this starts the game to read its Server-URL property. It launches
 * stubs/ScoreServer.java in its own JVM on that port and seeds it with 1000 and 1000000. The tests
 * are fixed to name order because b destroys the server that a needs. In a, a 5000 first place is
 * sent and must rank 2 of 3, with only 1000000 above it. In b, with nothing listening, the result
 * is 65 and the canvas shows GlyphText's matching message, and a later upload is skipped with the
 * left soft key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Score upload against the score server stand-in, which the test starts on Server-URL's port. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UploadIT {
   static Process server;
   static String url;

   @BeforeClass
   public static void standIn() throws Exception {
      url = "http://" + Phone.start().getAppProperty("Server-URL");
      String port = url.replaceAll(".*:(\\d+).*", "$1");
      server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/ScoreServer.java", port)
            .redirectErrorStream(true).start();
      // Blocks until the server prints its startup line, so the seeding sends do not race the
      // bind.
      new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
      // two scores already there, one above and one below the player's
      send(1000);
      send(1000000);
   }

   @AfterClass
   public static void stop() {
      server.destroy();
   }

   @Test
   public void a_aNewFirstPlaceIsSentAndItsRankAmongTheServersScoresShown() {
      Phone.toMainMenu();
      Phone.newGame();
      topScore(5000);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.at(6, 60);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitFor("the answer", () -> Phone.num("CrankCanvas", "scoreSubmitState") == 1, 10000);
      assertEquals(64, Phone.num("CrankCanvas", "submitResult"));
      assertEquals(2, Phone.num("CrankCanvas", "rankPosition"));
      assertEquals(3, Phone.num("CrankCanvas", "totalPlayers"));
      Phone.press(Phone.SOFT_RIGHT);
      Phone.at(6, 18);
   }

   @Test
   public void b_withNoServerTheNoAnswerMessageShowsAndTheLeftSoftKeySkips() throws Exception {
      // Waiting for the process to exit makes sure the port is closed before the game tries to
      // upload.
      server.destroy();
      server.waitFor();
      Phone.press(Phone.FIRE);
      Phone.at(5, 12);
      topScore(6000);
      Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
      Phone.waitFor("the answer", () -> Phone.num("CrankCanvas", "scoreSubmitState") == 1, 10000);
      assertEquals(65, Phone.num("CrankCanvas", "submitResult"));
      byte[][] message = (byte[][]) Phone.call("GlyphText", null, "getTextLines", (byte) 0, 65, 156);
      assertArrayEquals(message, (byte[][]) Phone.get("CrankCanvas", "textLines"));
      Phone.press(Phone.SOFT_RIGHT);
      Phone.at(6, 18);
      Phone.press(Phone.FIRE);
      Phone.at(5, 12);
      topScore(7000);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.at(6, 60);
      Phone.press(Phone.SOFT_LEFT);
      Phone.at(6, 18);
      assertEquals("nothing sent", -1, Phone.num("CrankCanvas", "scoreSubmitState"));
   }

   /** Ends the game with a new first place and enters its initials. */
   static void topScore(int score) {
      EndIT.end(score);
      Phone.at(6, 57);
      Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
      Phone.at(6, 38);
      assertEquals(0, Phone.num("CrankCanvas", "lastRankIndex"));
   }

   static void send(int score) throws Exception {
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      try (OutputStream out = c.getOutputStream()) {
         // Sends a 16-byte body with byte 4 set to 3 and the score at offset 8, the only shape
         // ScoreServer ranks, and the rest zero.
         out.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).put(4, (byte) 3).putInt(8, score).array());
      }
      // Reading the reply waits until the server has stored this score before the next send.
      c.getInputStream().readAllBytes();
   }
}
