package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {

  @Test
  public void theMapSavesTheGameAndPlayContinuesItWhereItWasSaved() throws Exception {
    Phone.startGame();
    Phone.newGame();
    Phone.hold("DOWN", 500);
    Phone.settle();
    // the map, and fire back to the battle
    Phone.soft("Map");
    Phone.awaitState(6, 5);
    Phone.press("SELECT");
    Phone.awaitState(5, 5);
    // save from the map
    Phone.soft("Map");
    Phone.awaitState(6, 5);
    Phone.soft("Save");
    Phone.awaitState(5, 10);
    assertTrue(RecordStoreUtil.hasSaved);
    int x = Tank.screenX, y = Tank.screenY, ticks = GameCanvas2.elapsedTicks;

    // quit the game: No keeps it, Yes goes to the menu without saving
    Phone.hold("RIGHT", 500);
    Phone.soft("Map");
    Phone.soft("Quit");
    Phone.awaitSoft("Yes");
    Phone.soft("No");
    Phone.awaitSoft("Save");
    Phone.soft("Quit");
    Phone.soft("Yes");
    Phone.awaitState(3, 5);

    // Play now offers the saved game, and continues it
    Phone.press("SELECT");
    Phone.awaitState(15, 5);
    Phone.awaitSoft("Erase");
    Phone.press("SELECT");
    Phone.awaitState(5, 30);
    assertEquals(x, Tank.screenX);
    assertEquals(y, Tank.screenY);
    assertTrue(GameCanvas2.elapsedTicks >= ticks - 2);
    assertFalse(GameCanvas2.elapsedTicks > ticks + 60);
  }
}
