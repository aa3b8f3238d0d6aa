package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** The trial edition: its plays, the game behind it, its end. */
public class TrialPlayTest {

  /** Exit on the trial menu: the MIDlet stores that it closed, and ends. */
  private static void exit() throws Exception {
    MIDlet midlet = MIDletBridge.getCurrentMIDlet();
    Phone.pick("Exit");
    Phone.await("the MIDlet ended", 5, () -> MIDletBridge.getMIDletContext(midlet) == null);
    RecordStore t2 = RecordStore.openRecordStore("t2", false);
    assertEquals(1, t2.getRecord(1)[0]);
    t2.closeRecordStore();
  }

  @Test
  public void theTrialPlaysTheGameFivePlaysThenExpires() throws Exception {
    Phone.start("Startup");
    Phone.awaitTitle("PLAYBOX");
    Phone.pick("Play Trial");
    Phone.awaitTitle("PLAY TRIAL");
    assertTrue(Phone.text().contains("You have 5 plays left"));
    Phone.soft("OK");
    Phone.await("the game", 10, () -> Phone.current().getClass().getName().equals("FallbackView"));
    Phone.awaitState(3, 30);
    assertTrue(Phone.rateAfterReset() >= 0);
    Phone.newGame();
    // paused and started again by the phone, the game shows its pause screen and fire resumes it
    MIDletBridge.getMIDletAccess().pauseApp();
    Phone.awaitState(16, 5);
    MIDletBridge.getMIDletAccess().startApp();
    Phone.press("SELECT");
    Phone.awaitState(5, 5);
    Phone.soft("Map");
    Phone.soft("Quit");
    Phone.soft("Yes");
    Phone.menu(4);
    // quitting the game brings back the trial's menu, Exit first
    Phone.awaitTitle("PLAYBOX");
    assertEquals("Exit", ((List) Phone.current()).getString(0));
    exit();

    // every start counts a play: the sixth start finds the trial expired
    for (int start = 2; start <= 6; start++) {
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
      Phone.awaitTitle("PLAYBOX");
      if (start < 6)
        exit();
    }
    Phone.pick("Play Trial");
    Phone.awaitTitle("TRIAL EXPIRED");
    assertTrue(Phone.text().startsWith("Trial expired (max plays = 5)."));
    Phone.awaitSoft("Buy Now!");
    Phone.awaitSoft("Exit");
  }
}
