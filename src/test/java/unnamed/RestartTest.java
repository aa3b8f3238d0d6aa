/*
 * Saves a battle in a file record store under a fresh id, then starts a second JVM that runs main
 * with that id. That run continues the game and prints the tank's position and tick count on a
 * RESUMED line, which the test compares with the values at saving time. The emulator's folder for
 * the id is deleted afterwards, whatever the outcome.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

/** A saved game outlives the phone: the phone's file record store, a second phone run. */
public class RestartTest {

  /** The second run: continues the saved game and prints where the tank is. */
  public static void main(String[] args) throws Exception {
    // The same file store and id as the first run let Play at state 15 continue the save.
    Phone.startGame("--rms", "file", "--id", args[0]);
    Phone.press("SELECT");
    Phone.awaitState(15, 5);
    Phone.press("SELECT");
    Phone.awaitState(5, 30);
    System.out.println("RESUMED " + Tank.screenX + " " + Tank.screenY + " " + GameCanvas2.elapsedTicks);
    System.exit(0);
  }

  @Test
  public void aSavedGameContinuesAfterThePhoneWasRestarted() throws Exception {
    String id = "restart-test-" + System.nanoTime();
    try {
      Phone.startGame("--rms", "file", "--id", id);
      Phone.newGame();
      Phone.hold("DOWN", 500);
      Phone.settle();
      Phone.soft("Map");
      Phone.soft("Save");
      Phone.awaitState(5, 10);
      int x = Tank.screenX, y = Tank.screenY, ticks = GameCanvas2.elapsedTicks;

      // The child reuses this JVM's java and classpath and runs headless. Stderr is merged into
      // stdout, so reading to the end drains both and does not stall the child.
      Process run = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
          "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), RestartTest.class.getName(), id)
          .redirectErrorStream(true).start();
      String resumed = null;
      BufferedReader out = new BufferedReader(new InputStreamReader(run.getInputStream()));
      for (String line; (line = out.readLine()) != null;)
        if (line.startsWith("RESUMED "))
          resumed = line;
      run.waitFor();
      String[] at = resumed.split(" ");
      assertEquals(x, Integer.parseInt(at[1]));
      assertEquals(y, Integer.parseInt(at[2]));
      int resumedTicks = Integer.parseInt(at[3]);
      assertTrue(resumed + " " + ticks, resumedTicks >= ticks - 2 && resumedTicks < ticks + 60);
    } finally {
      delete(new File(System.getProperty("user.home"), ".microemulator/" + id));
    }
  }

  /**
   * Deletes depth-first, since listFiles is null for a plain file and a folder goes only once
   * emptied.
   */
  private static void delete(File f) {
    File[] files = f.listFiles();
    if (files != null)
      for (File c : files)
        delete(c);
    f.delete();
  }
}
