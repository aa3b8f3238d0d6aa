/*
 * Follows Play through state 15 and the help pages of state 23 into the battle, state 5. The
 * battle shows Map and Art0, holds entities and reports a nonnegative frame rate.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

  @Test
  public void playLeadsThroughTheHelpPagesIntoTheBattle() throws Exception {
    Phone.startGame();
    Phone.press("SELECT");
    Phone.awaitState(15, 5);
    Phone.awaitSoft("Back");
    Phone.press("SELECT");
    Phone.awaitState(23, 5);
    Phone.press("SELECT");
    Phone.awaitState(23, 5);
    Phone.awaitSoft("Back");
    Phone.press("SELECT");
    Phone.awaitState(5, 30);
    Phone.awaitSoft("Map");
    Phone.awaitSoft("Art0");
    assertTrue(EntityWorld.entityCount > 0);
    assertTrue(Phone.rateAfterReset() >= 0);
  }
}
