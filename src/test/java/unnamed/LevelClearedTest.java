/*
 * Clears the level by shooting attackers one by one, then fires through states 10 and 25 back to
 * the menu. It then checks the record store: tcomp is 1, btime lies between 0 and 600000 and no
 * game is saved. The Play screen then counts one completed run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelClearedTest {

  @Test
  public void destroyingEveryEnemyClearsTheLevelAndStoresTheRun() throws Exception {
    Phone.startGame();
    Phone.newGame();
    while (TileMap.getAttackerCount() > 0) {
      int turret = nextTurret();
      // Ammo is refilled before each turret so the run does not end for lack of it.
      Tank.setAmmo(32);
      Phone.shoot(turret, 24, 0, "the turret destroyed", () -> EntityWorld.type[turret] == 0);
    }
    Phone.awaitState(10, 5);
    Phone.awaitSoft("Next..");
    Phone.press("SELECT");
    Phone.awaitState(25, 5);
    Phone.press("SELECT");
    Phone.awaitState(3, 5);
    assertEquals(1, RecordStoreUtil.loadInt("tcomp"));
    long best = RecordStoreUtil.loadLong("btime");
    assertTrue(best > 0 && best < 600000);
    assertFalse(RecordStoreUtil.hasSaved);
    // the results screen counts the completed run
    Phone.press("SELECT");
    Phone.awaitState(15, 5);
    assertEquals(1, Phone.get(GameCanvas2.class, "completedCount"));
  }

  /**
   * Returns the lowest index that still attacks and has a nonzero type, and fails the test when
   * none is found while attackers are still counted.
   */
  private static int nextTurret() {
    for (int i = 0; i < EntityWorld.entityCount; i++)
      if (EntityWorld.isAttacking(i) && EntityWorld.type[i] != 0)
        return i;
    throw new AssertionError("no turret left");
  }
}
