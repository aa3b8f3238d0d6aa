/*
 * Checks the soft-key bar and key mapping on the main canvas. The labels put dark pixels in the
 * bottom 12 rows, and POUND and SOFT2 each leave the Play screen for the menu. In the battle,
 * POUND opens state 6 and ASTERISK saves and returns to state 5.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class NokiaViewNokiaTest {

  /** Dark pixels of the labels on the white soft-key bar at the bottom of the screen. */
  static int barText() {
    BufferedImage s = Phone.screen();
    // Only pure black, 0x000000 once alpha is masked off, counts as label text.
    int dark = 0;
    for (int y = s.getHeight() - 12; y < s.getHeight(); y++)
      for (int x = 0; x < s.getWidth(); x++)
        if ((s.getRGB(x, y) & 0xffffff) == 0)
          dark++;
    return dark;
  }

  @Test
  public void theSoftKeyBarShowsTheLabelsAndTheKeysWork() throws Exception {
    Phone.startGame();
    assertTrue(Phone.current() instanceof MainCanvas);
    assertTrue(Phone.rateAfterReset() >= 0);
    Phone.await("the labels in the bar", 5, () -> barText() > 10);
    Phone.press("UP");
    Phone.press("DOWN");
    Phone.press("SELECT");
    Phone.awaitState(15, 5);
    Phone.press("POUND");
    Phone.awaitState(3, 5);
    Phone.press("SELECT");
    Phone.awaitState(15, 5);
    Phone.press("SOFT2");
    Phone.awaitState(3, 5);
    Phone.newGame();
    Phone.press("POUND");
    Phone.awaitState(6, 5);
    Phone.press("ASTERISK");
    Phone.awaitState(5, 10);
    assertTrue(RecordStoreUtil.hasSaved);
  }
}
