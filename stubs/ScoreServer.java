/*
 * Stand-in for the game's score server, which is not to be had: a plain HTTP server that lets
 * CrankCanvas.submitScore run. It keeps the scores it is sent in memory and answers each with
 * its rank among them and their number.
 *
 * Start: java stubs/ScoreServer.java [port]   (8088 by default, as Server-URL names it)
 *
 * Request (POST body): 5 header bytes, the last 3, then three name bytes, the score and the
 * time as little-endian ints. Reply: a little-endian int length, then a status byte, 0 for
 * accepted, the rank and the number of entries as little-endian ints. Any other request gets
 * status 1 alone.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer {
   private static final List<Integer> scores = new ArrayList<>();

   public static void main(String[] args) throws IOException {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
      server.createContext("/", ScoreServer::handle);
      server.start();
      System.out.println("score server on localhost:" + port);
   }

   private static void handle(HttpExchange exchange) throws IOException {
      byte[] request = readAll(exchange.getRequestBody());
      ByteBuffer reply = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
      ByteBuffer in = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
      if (request.length == 16 && in.get(4) == 3) {
         int score = in.getInt(8);
         int rank = 1;
         synchronized (scores) {
            scores.add(score);
            for (int s : scores) {
               if (s > score) {
                  rank++;
               }
            }
            reply.putInt(9).put((byte) 0).putInt(rank).putInt(scores.size());
         }
         System.out.println("score " + score + " from " + new String(request, 5, 3, "ISO-8859-1") + ": rank " + rank);
      } else {
         reply.putInt(1).put((byte) 1);
      }
      exchange.sendResponseHeaders(200, reply.position());
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(reply.array(), 0, reply.position());
      }
   }

   private static byte[] readAll(InputStream in) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[256];
      for (int n; (n = in.read(buffer)) > 0; ) {
         out.write(buffer, 0, n);
      }
      return out.toByteArray();
   }
}
