/*
 * Calls the emulator's pauseApp and startApp three times during a battle, and each time the game
 * waits in state 16. There, fire resumes the battle, Save saves and returns to the menu, and Quit
 * with Yes ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

  /** What the phone does on a call: pauses the MIDlet, then starts it again. */
  private static void pauseAndReturn() throws Exception {
    MIDletBridge.getMIDletAccess().pauseApp();
    Phone.awaitState(16, 5);
    MIDletBridge.getMIDletAccess().startApp();
    // Gives the restarted MIDlet time to show its pause screen.
    Thread.sleep(300);
  }

  @Test
  public void aPausedGameResumesSavesOrQuits() throws Exception {
    Phone.startGame();
    Phone.newGame();
    pauseAndReturn();
    Phone.awaitSoft("Save");
    Phone.press("SELECT");
    Phone.awaitState(5, 5);

    pauseAndReturn();
    Phone.soft("Save");
    Phone.awaitState(3, 10);
    assertTrue(RecordStoreUtil.hasSaved);

    pauseAndReturn();
    Phone.soft("Quit");
    Phone.soft("Yes");
    Phone.await("the MIDlet ended", 5, () -> MIDletBridge.getMIDletContext(app.ui.App.midlet) == null);
  }
}
