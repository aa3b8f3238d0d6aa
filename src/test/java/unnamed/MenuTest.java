/*
 * Checks the main menu. Its box stays grayscale while the selection pulses. UP from item 0 wraps
 * to 4 and DOWN wraps back, and keys 8 and 2 act as DOWN and UP. Fire on item 2 opens state 27,
 * whose Back returns to the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class MenuTest {

  private static int selected() throws Exception {
    return (Integer) Phone.get(GameCanvas2.class, "selectedIndex");
  }

  @Test
  public void upAndDownMoveTheSelectionAndWrapAndFirePicks() throws Exception {
    Phone.startGame();
    assertEquals(0, selected());
    // the selected item pulses in gray: inside the menu box every pixel is a gray
    for (int i = 0; i < 10; i++) {
      BufferedImage s = Phone.screen();
      for (int y = 70; y < 136; y++)
        for (int x = 40; x < 136; x++) {
          int c = s.getRGB(x, y) & 0xffffff;
          // A pixel is gray when its red, green and blue bytes are equal; the hex colour names the
          // failing pixel.
          assertTrue(Integer.toHexString(c), c >> 16 == (c & 0xff) && c >> 16 == (c >> 8 & 0xff));
        }
      Thread.sleep(50);
    }
    Phone.press("UP");
    assertEquals(4, selected());
    Phone.press("DOWN");
    assertEquals(0, selected());
    Phone.press("8");
    assertEquals(1, selected());
    Phone.press("2");
    Phone.press("DOWN");
    Phone.press("DOWN");
    assertEquals(2, selected());
    Phone.press("SELECT");
    Phone.awaitState(27, 5);
    Phone.soft("Back");
    Phone.awaitState(3, 5);
  }
}
