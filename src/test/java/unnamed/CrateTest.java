/*
 * Opens four crates, each by shooting it and then driving onto it, and checks the effect of each:
 * ammo at 32, more fire power, an aim angle of 35 and one artillery charge. It then spends the
 * charge with the Art1 soft key beside a turret. pickUp does the shoot-then-drive steps for one
 * crate. The Tank and EntityWorld statics carry each effect from one step to the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CrateTest {

  @Test
  public void eachCrateOnceShotAndDrivenOverGivesItsEffectAndACharge() throws Exception {
    Phone.startGame();
    Phone.newGame();
    // Low ammo makes the health crate's refill to 32 visible.
    Tank.setAmmo(10);
    int health = Phone.entity(12), power = Phone.entity(13), aim = Phone.entity(14), charge = Phone.entity(21);
    int firePower = Tank.power;
    pickUp(health);
    assertEquals(32, Tank.getAmmo());
    pickUp(power);
    assertTrue(Tank.power > firePower);
    pickUp(aim);
    assertEquals(35, Phone.get(Tank.class, "aimAngle"));
    pickUp(charge);
    assertEquals(1, Tank.artCharges);
    Phone.awaitSoft("Art1");

    // the artillery blast, where the tank stands, destroys the turret beside it
    int turret = Phone.entity(1);
    Phone.driveTo(EntityWorld.getX(turret) - 60, EntityWorld.getY(turret), false);
    Phone.soft("Art1");
    Phone.await("the blast", 10, () -> EntityWorld.type[turret] == 0);
    assertEquals(0, Tank.artCharges);
    Phone.awaitSoft("Art0");
  }

  private static void pickUp(int crate) throws Exception {
    // A shot crate stays at health 1, opened; driving x first then rolls the tank onto it until
    // its type drops to 0.
    Phone.shoot(crate, 0, 26, "the crate opened", () -> EntityWorld.health[crate] == 1);
    Phone.driveTo(EntityWorld.getX(crate), EntityWorld.getY(crate), true);
    Phone.await("the crate taken", 5, () -> EntityWorld.type[crate] == 0);
  }
}
