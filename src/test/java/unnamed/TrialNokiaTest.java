/*
 * Starts the trial with the Nokia API present, checks the game runs in its GameCanvas view with
 * labels in the bar, then presses '#' to quit back to the trial menu, where Exit comes first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class TrialNokiaTest {

  @Test
  public void withTheNokiaApiTheTrialPlaysTheGameInItsNokiaView() throws Exception {
    Phone.start("Startup");
    Phone.awaitTitle("PLAYBOX");
    Phone.pick("Play Trial");
    Phone.awaitTitle("PLAY TRIAL");
    Phone.soft("OK");
    // The test matches the view by its class's plain name, so a renamed or packaged view class
    // fails this wait after ten seconds.
    Phone.await("the Nokia view", 10, () -> Phone.current().getClass().getName().equals("GameCanvas"));
    Phone.awaitState(3, 30);
    assertTrue(Phone.rateAfterReset() >= 0);
    Phone.await("the labels in the bar", 5, () -> NokiaViewNokiaTest.barText() > 10);
    // '#', the right soft key: Quit
    Phone.press("POUND");
    Phone.awaitTitle("PLAYBOX");
    assertEquals("Exit", ((List) Phone.current()).getString(0));
  }
}
