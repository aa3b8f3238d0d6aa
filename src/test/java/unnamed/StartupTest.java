package unnamed;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class StartupTest {

  @Test
  public void theGameStartsInThePlainViewAndDrawsTheBootScreen() throws Exception {
    Phone.start("unnamed.Startup");
    Phone.await("the game view", 10, () -> Phone.current() instanceof GameCanvas);
    Phone.await("the boot screen", 10, () -> {
      BufferedImage s = Phone.screen();
      return s != null && (s.getRGB(88, 100) & 0xffffff) == 0xffffff;
    });
  }
}
