package app.ui;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Startup;

/**
 * The application shell of the game's MIDlet: it shows screens, ends the MIDlet and, through its
 * engine, starts or resumes the game screen.
 */
public final class App {
  public static Startup midlet;
  public static final App engine = new App();

  /**
   * Shows the screen. A screen that is shown already is left as it is, so showing it again sends
   * it no hide and show, which would pause the game anew.
   */
  public static void show(Display display, Displayable screen) {
    if (display.getCurrent() != screen)
      display.setCurrent(screen);
  }

  public static void shutdown() {
    midlet.notifyDestroyed();
  }

  /**
   * The first start builds the game screen; later starts show it again and clear the pause.
   */
  public void resume() {
    try {
      midlet.launch();
    }
    catch (MIDletStateChangeException e) {
    }
  }
}
