/*
 * Loses the tank twice beside a turret. Retry restarts at the level's start position with 32 ammo,
 * and Quit returns to the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest {

  private static void loseTheTank() throws Exception {
    Tank.setAmmo(5);
    // Five rounds and a spot 80 left of the first turret leave the tank to be beaten, until state
    // 9.
    Phone.driveTo(EntityWorld.getX(Phone.entity(1)) - 80, Tank.screenY, false);
    Phone.awaitState(9, 20);
  }

  @Test
  public void withoutAmmoTheGameIsOverRetryPlaysAgainQuitGoesToTheMenu() throws Exception {
    Phone.startGame();
    Phone.newGame();
    loseTheTank();
    Phone.soft("Retry");
    Phone.awaitState(5, 30);
    assertEquals(32, Tank.getAmmo());
    assertEquals(LevelLoader.getStartX(), Tank.screenX);

    loseTheTank();
    Phone.soft("Quit");
    Phone.awaitState(3, 5);
  }
}
