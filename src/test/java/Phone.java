import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the suite jar in MicroEmulator without a window, presses its keys and reads the game's
 * own state. The game's classes are those of the emulator's class loader, so fields and methods
 * are reached by name through it.
 */
final class Phone {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   private static MIDlet midlet;
   private static final Map<Integer, Long> lastPress = new HashMap<>();

   private Phone() {
   }

   /** Starts the suite once a JVM; each test class runs in a JVM of its own. */
   static synchronized MIDlet start() {
      if (midlet == null) {
         Headless.main(new String[]{"--rms", "memory", "file://" + new File(System.getProperty("suite.jar")).getAbsolutePath()});
         waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != null, 20000);
         midlet = MIDletBridge.getCurrentMIDlet();
      }
      return midlet;
   }

   /** Starts the suite and waits for loading to end, which brings the sound question (screen 10). */
   static void startLoaded() {
      start();
      waitFor("loading to finish", () -> num("CrankCanvas", "initialized") == 1, 20000);
   }

   /** Once loaded, from the sound question: sound off, past the splash and the title to the main menu. */
   static void toMainMenu() {
      startLoaded();
      if (screen() == 10) {
         press(DOWN, FIRE);
         at(3, 70);
         press(FIRE);
         at(3, 71);
         press(FIRE);
         at(4, 30);
      }
   }

   /** From the main menu: a new game, on until play has begun. */
   static void newGame() {
      press(FIRE);
      at(5, 12);
   }

   /** In play: the right soft key opens the pause menu, where update() no longer runs. */
   static void pause() {
      press(SOFT_RIGHT);
      at(6, 50);
   }

   /** From the pause menu: resume, its first item. */
   static void resume() {
      press(FIRE);
      at(5, 12);
   }

   /** The player's position in pixels. */
   static void moveTo(int x, int y) {
      set("SpriteAnimator", "playerX", x);
      set("SpriteAnimator", "playerY", y);
   }

   /** The game world, which the canvas holds. */
   static Object world() {
      try {
         Field f = type("CrankCanvas").getDeclaredField("gameWorld");
         f.setAccessible(true);
         return f.get(canvas());
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   /** The platform ends the MIDlet, then starts it again, as a user does; the RMS stays. */
   static void restart() {
      MIDlet old = midlet;
      Thread loop = (Thread) get("CrankCanvas", "loadThread");
      try {
         MIDletBridge.getMIDletAccess(old).destroyApp(true);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
      // the loop's own notifyDestroyed must be done, or it would end the next MIDlet
      waitFor("the game loop to end", () -> !loop.isAlive(), 10000);
      waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != old, 10000);
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
      waitFor("the MIDlet to start again", () -> MIDletBridge.getCurrentMIDlet() != old
            && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CrankMIDlet"), 20000);
      midlet = MIDletBridge.getCurrentMIDlet();
      startLoaded();
   }

   static Class<?> type(String name) {
      try {
         return Class.forName(name, true, midlet.getClass().getClassLoader());
      } catch (ClassNotFoundException e) {
         throw new AssertionError(e);
      }
   }

   private static Field field(String cls, String name) throws Exception {
      Field f = type(cls).getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   /** A static field of a game class. */
   static Object get(String cls, String name) {
      try {
         return field(cls, name).get(null);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   static int num(String cls, String name) {
      Object v = get(cls, name);
      return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
   }

   static void set(String cls, String name, Object value) {
      try {
         field(cls, name).set(null, value);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   /** Calls a method of a game class by name; target null for a static one. */
   static Object call(String cls, Object target, String name, Object... args) {
      try {
         for (Method m : type(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
               m.setAccessible(true);
               return m.invoke(target, args);
            }
         }
         throw new NoSuchMethodException(name);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   static Object canvas() {
      return get("CrankMIDlet", "gameManager");
   }

   static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
   }

   static int screen() {
      return num("CrankCanvas", "screenState");
   }

   static int sub() {
      return num("CrankCanvas", "subState");
   }

   /** One press and release, as a player gives it: held until the game takes it. */
   static void press(int code) {
      // Two presses of one key in 350 ms count as a double tap, which swallows a third one.
      long gap = System.currentTimeMillis() - lastPress.getOrDefault(code, 0L);
      if (gap < 450) {
         sleep(450 - gap);
      }
      display().keyPressed(code);
      waitFor(null, () -> num("GameCanvas", "keyState") == -1, 1000);
      display().keyReleased(code);
      lastPress.put(code, System.currentTimeMillis());
      sleep(120);
   }

   static void press(int... codes) {
      for (int c : codes) {
         press(c);
      }
   }

   /** Holds a key for the given time, as when walking. */
   static void hold(int code, long ms) {
      display().keyPressed(code);
      sleep(ms);
      display().keyReleased(code);
      lastPress.put(code, System.currentTimeMillis());
      sleep(150);
   }

   static void at(int screen, int sub) {
      waitFor("screen " + screen + "/" + sub, () -> screen() == screen && sub() == sub, 15000);
   }

   /** Waits for the condition; what null names is only waited for, not required. */
   static void waitFor(String what, BooleanSupplier condition, long ms) {
      long end = System.currentTimeMillis() + ms;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            if (what == null) {
               return;
            }
            throw new AssertionError("timed out waiting for " + what);
         }
         sleep(20);
      }
   }

   static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }
   }
}
