package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

  /** How far the tank went on the key, once it came to rest. */
  private static int[] drive(String key) throws Exception {
    int x = Tank.screenX, y = Tank.screenY;
    Phone.hold(key, 400);
    Thread.sleep(600);
    return new int[] {Tank.screenX - x, Tank.screenY - y};
  }

  @Test
  public void theArrowsDriveTheTankAndFireDestroysATurret() throws Exception {
    Phone.startGame();
    Phone.newGame();
    assertTrue(drive("DOWN")[1] > 0);
    assertTrue(drive("RIGHT")[0] > 0);
    assertTrue(drive("UP")[1] < 0);
    assertTrue(drive("LEFT")[0] < 0);

    int turret = Phone.entity(1);
    int enemies = TileMap.getAttackerCount();
    Phone.shoot(turret, 24, 0, "the turret destroyed", () -> EntityWorld.type[turret] == 0);
    assertEquals(enemies - 1, TileMap.getAttackerCount());

    // a shielded turret, of a colour, is hit anywhere on its cell
    int shielded = Phone.entity(2);
    byte[] colour = (byte[]) Phone.get(EntityWorld.class, "shieldColor");
    colour[shielded] = 1;
    assertTrue(EntityWorld.isHit(EntityWorld.getX(shielded) + 10, EntityWorld.getY(shielded), 2, shielded));
    colour[shielded] = 0;
  }
}
