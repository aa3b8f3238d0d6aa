/*
 * Acts as the MIDlet entry point. startApp asks TrialManager whether to go on and, if so, shows
 * the game view: GameCanvas when the Nokia FullCanvas class can be found, FallbackView otherwise.
 * Later calls to showScreen re-show that view and unpause the game, and pauseApp pauses it. quit
 * and destroyApp run the exit hook and defer to TrialManager on whether the MIDlet ends.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas2;
import unnamed.Screen;

public class Startup extends MIDlet {

    public static MIDlet midlet;
    private static boolean firstRun = true;
    private static Screen currentScreen = null;

    public void showScreen() throws MIDletStateChangeException {
        Runtime.getRuntime().gc();

        Display disp = Display.getDisplay(this);
        if (this.firstRun) {
            this.midlet = this;
            unnamed.Startup.currentMidlet = this;
            try {
                // Use the Nokia-specific view when the FullCanvas API is present
                Class.forName("com.nokia.mid.ui.FullCanvas");
                // Loaded by name so the class extending the Nokia type is linked only after the
                // check above has passed. Any failure here falls back to FallbackView.
                this.currentScreen = (Screen) Class.forName("GameCanvas").newInstance();
                this.currentScreen.show(this);
            } catch (Exception e) {
                this.currentScreen = new FallbackView();
                this.currentScreen.show(this);
            }
            disp.setCurrent((Displayable) this.currentScreen);
            this.firstRun = false;
        } else {
            // Later calls show the existing view again and clear GameCanvas2.paused so rendering
            // resumes. A view that is still current is left as it is: showing it again would send
            // it a hide, which pauses the game anew.
            if (disp.getCurrent() != this.currentScreen)
                disp.setCurrent((Displayable) this.currentScreen);

            GameCanvas2.paused = false;
        }
    }

    public void onInit() {
    }

    public void onExit(boolean hard) throws MIDletStateChangeException {
    }

    public final void setFlag(String profileSectionKey, boolean indexSearch) {
        TrialManager.showTrialExpired(profileSectionKey, indexSearch);
    }

    public final boolean isFlagSet() {
        return TrialManager.fullVersion;
    }

    public final void quit() {
        try {
            this.destroySafely(false);
        } catch (Exception e) {
        }
        this.notifyIfDone();
    }

    public final void destroySafely(boolean condition) {
        // Drops exceptions from onExit so quit always reaches notifyIfDone.
        try {
            this.onExit(condition);
        } catch (MIDletStateChangeException e) {
        }
    }

    public final void notifyIfDone() {
        // notifyDestroyed runs only when TrialManager.expireTrialNow returns false. Otherwise the
        // MIDlet keeps running.
        if (!TrialManager.expireTrialNow()) {
            this.notifyDestroyed();
        }
    }

    protected final void startApp() throws MIDletStateChangeException {
        // When TrialManager.start2 returns true, neither onInit nor showScreen runs.
        if (!TrialManager.start2(this)) {
            this.onInit();
            this.showScreen();
        }
    }

    protected final void destroyApp(boolean condition) throws MIDletStateChangeException {
        this.onExit(condition);
        if (TrialManager.endTrial(condition)) {
            // Throwing MIDletStateChangeException asks the platform to keep the MIDlet running,
            // which the platform honors only when the destroy is not unconditional (condition
            // false).
            throw new MIDletStateChangeException();
        }
    }

    public void pauseApp() {
        // Pauses through the game held by the current view. The flag cleared in showScreen later
        // lets rendering resume.
        this.currentScreen.getGame().pauseGame(false);
    }
}
