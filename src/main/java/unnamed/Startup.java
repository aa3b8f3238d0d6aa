/*
 * A MIDlet that, on its first launch, creates and shows the game screen. It uses the MainCanvas
 * class when com.nokia.mid.ui.FullCanvas can be loaded, and GameCanvas otherwise. Later launches
 * show the same screen again and clear the pause flag.
 */
package unnamed;

import app.ui.App;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Startup extends MIDlet {
  public static MIDlet currentMidlet;
  private static boolean firstRun = true;
  private static Screen screen = null;

  public void launch() throws MIDletStateChangeException {
    Runtime.getRuntime().gc();
    final Display display = Display.getDisplay(this);
    if (firstRun) {
      currentMidlet = this;
      try {
        // Use the Nokia-specific screen when the Nokia UI API is present
        Class.forName("com.nokia.mid.ui.FullCanvas");
        screen = (Screen) Class.forName("unnamed.MainCanvas").newInstance();
        screen.show(this);
      }
      catch (Exception e) {
        // Reached when either class lookup or the MainCanvas setup throws.
        screen = new GameCanvas();
        screen.show(this);
      }
      App.show(display, (Displayable) screen);
      firstRun = false;
    }
    else {
      App.show(display, (Displayable) screen);
      GameCanvas2.paused = false;
    }
  }

  public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    App.shutdown();
  }

  public final void exit() {
    try {
      // Exceptions from destroyApp are ignored, so App.shutdown still runs.
      destroyApp(true);
    }
    catch (Exception e) {
    }

    App.shutdown();
  }

  public void pauseApp() {
    // screen is set only by launch, so this relies on launch having run.
    screen.getGame().pauseGame(false);
  }

  public void startApp() {
    App.engine.resume();
  }

  public Startup() {
    App.midlet = this;
  }
}
