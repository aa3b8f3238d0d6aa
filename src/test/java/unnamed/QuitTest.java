/*
 * UP from the first menu item wraps to the last, and firing on it ends the MIDlet.
 */
package unnamed;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {

  @Test
  public void exitOnTheMenuEndsTheMidlet() throws Exception {
    Phone.startGame();
    Phone.press("UP");
    Phone.press("SELECT");
    Phone.await("the MIDlet ended", 5, () -> MIDletBridge.getMIDletContext(app.ui.App.midlet) == null);
  }
}
