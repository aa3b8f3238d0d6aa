/*
 * Saves a battle from the map and quits to the menu. On the Play screen, state 15, it opens Erase
 * twice: Back keeps the save, and the second Erase confirms and drops it. After that, Play offers
 * only Back, with no Erase key.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class EraseTest {

  @Test
  public void eraseAsksAndThenDropsTheSavedGame() throws Exception {
    Phone.startGame();
    Phone.newGame();
    Phone.soft("Map");
    Phone.soft("Save");
    Phone.awaitState(5, 10);
    Phone.soft("Map");
    Phone.soft("Quit");
    Phone.soft("Yes");
    Phone.awaitState(3, 5);

    Phone.press("SELECT");
    Phone.awaitState(15, 5);
    Phone.soft("Erase");
    Phone.awaitState(14, 5);
    Phone.soft("Back");
    Phone.awaitState(15, 5);
    Phone.soft("Erase");
    Phone.awaitState(14, 5);
    Phone.soft("Erase");
    Phone.awaitState(3, 5);
    assertFalse(RecordStoreUtil.hasSaved);
    Phone.press("SELECT");
    Phone.awaitState(15, 5);
    Phone.awaitSoft("Back");
    assertFalse(Phone.softLabels().contains("Erase"));
  }
}
