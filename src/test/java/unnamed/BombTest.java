/*
 * Plays into the battle and shoots the first type-31 entity from above until state 24 shows. It
 * then checks that no type-1 tiles are left and bombColor is 1, and fire returns to state 5.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BombTest {

  @Test
  public void aDestroyedBombShowsItsNoticeAndFireReturnsToTheBattle() throws Exception {
    Phone.startGame();
    Phone.newGame();
    int bomb = Phone.entity(31);
    // dx 0 and dy 26 park the tank 26 above the bomb, and shoot turns it to face down before it
    // fires.
    Phone.shoot(bomb, 0, 26, "the bomb notice", () -> Phone.state() == 24);
    // the last red bomb: the red shields are down
    assertEquals(0, TileMap.typeCounts[1]);
    assertEquals(1, Phone.get(GameCanvas2.class, "bombColor"));
    Phone.press("SELECT");
    Phone.awaitState(5, 5);
  }
}
