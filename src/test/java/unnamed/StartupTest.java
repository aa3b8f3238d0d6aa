/*
 * Starts the game once for the class and, while waiting for the menu, records whether the white
 * boot screen with dark text showed in state 0 on a GameCanvas. The tests then check that
 * sighting, the menu's Quit key and values from the sine and math tables.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartupTest {
  private static boolean bootScreenSeen = false;

  @BeforeClass
  public static void start() throws Exception {
    Phone.start("unnamed.Startup");
    Phone.await("the main menu", 30, () -> {
      // Sampled on every poll, because the boot screen is gone once the menu shows; |= keeps a
      // single sighting.
      bootScreenSeen |= Phone.state() == 0 && Phone.current() instanceof GameCanvas && showsBootScreen(Phone.screen());
      return Phone.state() == 3;
    });
  }

  /** White, with its texts on it. */
  private static boolean showsBootScreen(BufferedImage s) {
    if (s == null || (s.getRGB(2, 40) & 0xffffff) != 0xffffff)
      return false;
    int dark = 0;
    for (int y = 30; y < 190; y++)
      for (int x = 0; x < 176; x++)
        if ((s.getRGB(x, y) & 0xffffff) == 0)
          dark++;
    return dark > 50;
  }

  @Test
  public void theBootScreenLoadsTheGameIntoTheMainMenu() throws Exception {
    assertTrue(bootScreenSeen);
    assertEquals(3, Phone.state());
    Phone.awaitSoft("Quit");
  }

  @Test
  public void theTablesComeFromTheDataFiles() throws Exception {
    assertEquals(512, Sine.sin(30));
    assertEquals(-1024, Sine.sin(270));
    assertEquals(5, MathUtil.distance(3, 4));
    assertEquals(45 << 10, MathUtil.angleOf(100, 100));
  }
}
