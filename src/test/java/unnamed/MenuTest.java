package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {

  private static int selected() throws Exception {
    return (Integer) Phone.get(GameCanvas2.class, "selectedIndex");
  }

  @Test
  public void upAndDownMoveTheSelectionAndWrapAndFirePicks() throws Exception {
    Phone.startGame();
    assertEquals(0, selected());
    Phone.press("UP");
    assertEquals(4, selected());
    Phone.press("DOWN");
    assertEquals(0, selected());
    Phone.press("8");
    assertEquals(1, selected());
    Phone.press("2");
    Phone.press("DOWN");
    Phone.press("DOWN");
    assertEquals(2, selected());
    Phone.press("SELECT");
    Phone.awaitState(27, 5);
    Phone.soft("Back");
    Phone.awaitState(3, 5);
  }
}
