package unnamed;

import org.junit.Test;

public class StartupNokiaTest {

  @Test
  public void withTheNokiaApiTheGameStartsInTheNokiaView() throws Exception {
    Phone.start("unnamed.Startup");
    Phone.await("the Nokia view", 10, () -> Phone.current() instanceof MainCanvas);
  }
}
