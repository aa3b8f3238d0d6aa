import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen view that renders each frame into an off-screen buffer on its own thread. A soft-key
 * bar is drawn into a separate image and laid over the bottom of the buffer. All state is static,
 * so every instance shares it.
 */
public class GameCanvas extends FullCanvas implements Runnable, CommandListener, GameView {

    private static long globalStartTimeMillis;
    private static long frameCount;
    private static Graphics backGraphics;
    private static Image bufferImage;
    private static Graphics hudGraphics;
    private static Image hudImage;
    private static int hudWidth = 0;
    private static int hudHeight = 32;
    private static int frameNo = 0;
    private static MenuScreen menu;
    private static Startup startup;
    private static String message = null;
    private static boolean hidePending = false;
    private static long lastDelay = 0L;
    private static long delaySum = 0L;
    private static long avgDelay = 0L;
    private static long sampleCount = 0L;
    private static boolean frameLimited = true;
    private static long frameBudget = 0L;

    private static int ringIndex = 0;
    private static long[] frameTimes = new long[20];
    private static boolean ringFull = false;
    private static boolean painting = false;
    private static boolean painted = false;
    private static boolean hudDirty = false;

    public void hideNotify() {
        // hidePending stops repeated hide events from pausing the menu again before renderFrame
        // has shown a frame.
        if (menu != null && MenuScreen.active && !hidePending) {
            hidePending = true;
            menu.setPaused(false);
        }
    }

    public void showNotify() {
        if (menu != null && MenuScreen.active) {
            MenuScreen.suspended = false;
        }
    }

    public final void begin(Startup midlet) {
        this.startup = midlet;
        try {
            // Failures here are swallowed, so the loop still starts and renderFrame's catch
            // absorbs any missing buffer or menu.
            this.createBuffers();
            this.globalStartTimeMillis = 0L;
            this.frameCount = 0L;
            this.menu = new MenuScreen(this);
        } catch (Exception e) {
        }
        this.startLoop();
    }

    private void createBuffers() {
        try {
            this.bufferImage = Image.createImage(this.getWidth(), this.getHeight());
            this.backGraphics = this.bufferImage.getGraphics();
            Font hudFont = Font.getDefaultFont();
            try {
                hudFont = Font.getFont(0, 0, Font.SIZE_SMALL);
            } catch (Exception e) {
                hudFont = Font.getDefaultFont();
            }

            this.hudWidth = this.getWidth();
            // One spare row above and below the text, which is drawn at y = 1. A 12-row font gives
            // a 14-row bar.
            this.hudHeight = hudFont.getHeight() + 2;
            this.hudImage = Image.createImage(this.hudWidth, this.hudHeight);
            this.hudGraphics = this.hudImage.getGraphics();
            this.hudGraphics.setFont(hudFont);
        } catch (Exception e) {
        }
    }

    public final void startLoop() {
        this.lastDelay = 0L;
        this.delaySum = 0L;
        this.avgDelay = 0L;
        this.sampleCount = 0L;
        this.globalStartTimeMillis = System.currentTimeMillis();
        this.frameCount = 0L;
        this.resetTiming();
        new Thread(this).start();
    }

    public final void quit() {
        this.startup.quit();
    }

    public final void resetTiming() {
        this.globalStartTimeMillis = System.currentTimeMillis();
        this.frameCount = 0L;
        this.lastDelay = 0L;
        this.delaySum = 0L;
        this.avgDelay = 0L;
        this.sampleCount = 0L;
        // Every slot holds the start time, so until the ring wraps, the oldest slot measures from
        // the reset.
        for (int i = 0; i < this.frameTimes.length; i++) {
            this.frameTimes[i] = this.globalStartTimeMillis;
        }

        this.ringIndex = 0;
        this.ringFull = false;
    }

    public final void setFrameLimited(boolean limited) {
        this.frameLimited = limited;
    }

    public final void setFrameBudget(long budgetMillis) {
        this.frameBudget = budgetMillis;
    }

    public void run() {
        this.resetTiming();
        long desiredDelayMillis = 0L;
        while (true) {
            long frameStartTimeMillis = System.currentTimeMillis();
            this.recordFrameTime(frameStartTimeMillis);

            this.renderFrame();

            long frameEndTimeMillis = System.currentTimeMillis();
            long frameTimeMillis = frameEndTimeMillis - frameStartTimeMillis;

            this.frameCount++;
            // Sleep for the rest of the frame budget, minus the average oversleep measured so far
            if (this.frameLimited) {
                // With a 50 ms budget, a 20 ms frame and an average oversleep of 2 ms, this sleeps
                // 28 ms. Zero or less becomes 1 ms so the thread still yields.
                desiredDelayMillis = this.frameBudget - frameTimeMillis;
                desiredDelayMillis -= this.avgDelay;
                desiredDelayMillis = desiredDelayMillis <= 0L ? 1L : desiredDelayMillis;
            } else {
                desiredDelayMillis = 1L;
            }
            try {
                Thread.sleep(desiredDelayMillis);
            } catch (Exception e) {
            }

            long afterSleepMillis = System.currentTimeMillis();
            long actualDelayMillis = afterSleepMillis - frameEndTimeMillis;

            // Oversleep is averaged over the first 21 sleeps after resetTiming, then frozen. Each
            // sample is capped at 3 ms and may be negative when sleep returns early.
            if (desiredDelayMillis > 0L && this.sampleCount <= 20L) {
                this.sampleCount++;
                this.lastDelay = actualDelayMillis - desiredDelayMillis;
                this.lastDelay = Math.min(this.lastDelay, 3L);
                this.delaySum += this.lastDelay;
                this.avgDelay = this.delaySum / this.sampleCount;
            }
        }
    }

    /**
     * The index advances before the write, so the newest time is at ringIndex and the slot after
     * it holds the oldest. ringFull stays set until resetTiming.
     */
    private static void recordFrameTime(long frameTimeMillis) {
        ringIndex++;
        ringIndex %= 20;
        frameTimes[ringIndex] = frameTimeMillis;
        if (ringIndex == 19) {
            ringFull = true;
        }
    }

    private static long newestFrameTime() {
        return frameTimes[ringIndex];
    }

    private static long oldestFrameTime() {
        return frameTimes[(ringIndex + 1) % 20];
    }

    /**
     * Twenty timestamps span 19 intervals. Before the ring fills, ringIndex equals the number of
     * frames recorded since the reset.
     */
    private static int frameSampleCount() {
        if (ringFull) {
            return 19;
        }
        return ringIndex;
    }

    public final long getRate() {
        long intervalMillis = newestFrameTime() - oldestFrameTime();
        long sampleCount = frameSampleCount();
        long result = 0;

        intervalMillis++;
        intervalMillis = MenuScreen.scaleTime(intervalMillis);
        sampleCount = MenuScreen.scaleCount(sampleCount);
        result = sampleCount / (intervalMillis / 1000L);

        return result;
    }

    /**
     * Frames per second scaled by 1000: 19 frames over 950 ms gives 20000, that is 20.000 fps.
     */
    public final long getFps() {
        long intervalMillis = newestFrameTime() - oldestFrameTime();
        long sampleCount = frameSampleCount();
        long result = 0;

        result = sampleCount * 1000L * 1000L / intervalMillis;
        return result;
    }

    public final void renderFrame() {
        try {
            // While suspended, no frame is rendered unless a resume is requested. The loop keeps
            // sleeping and timing.
            if (MenuScreen.suspended && !MenuScreen.resumeRequested) {
                return;
            }
            frameNo++;
            // paint skips the buffer while painting is true, so a half-drawn frame is never shown.
            // painted lets each finished frame be copied once.
            painting = true;
            painted = false;
            menu.tick(frameNo);
            // The bar is redrawn only after invalidateHud clears hudDirty. Otherwise the cached
            // image is reused.
            if (!hudDirty) {
                hudGraphics.setColor(16777215);
                hudGraphics.fillRect(0, 0, hudWidth, hudHeight);
                hudGraphics.setColor(0);
                if (MenuScreen.leftCommand != null) {
                    hudGraphics.drawString(MenuScreen.leftCommand.getLabel(), 0, 1, Graphics.TOP | Graphics.LEFT);
                }
                if (MenuScreen.rightCommand != null) {
                    hudGraphics.drawString(MenuScreen.rightCommand.getLabel(), this.getWidth() - 1, 1, Graphics.TOP | Graphics.RIGHT);
                }
                hudDirty = true;
            }
            menu.draw(backGraphics);

            int tx = backGraphics.getTranslateX();
            int ty = backGraphics.getTranslateY();
            // Undo any translation and clip that menu.draw left, so the bar lands at absolute
            // coordinates.
            backGraphics.translate(-1 * tx, -1 * ty);

            backGraphics.setClip(0, 0, this.getWidth(), this.getHeight());
            backGraphics.drawImage(hudImage, 0, this.getHudOffsetY(), Graphics.TOP | Graphics.LEFT);

            painting = false;

            // serviceRepaints waits for paint to finish, so the next frame cannot draw into the
            // buffer while it is being copied.
            this.repaint();
            this.serviceRepaints();

            // From here on, a hide event may pause the menu again.
            hidePending = false;
        } catch (Exception e) {
        }
    }

    public void paint(Graphics g) {
        // A non-null message replaces the game picture entirely.
        if (message != null) {
            g.setColor(16777215);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0);
            g.drawString(message, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (!painting && !painted) {
            painted = true;
            g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void keyPressed(int keycode) {
        // Game actions are checked first. A keypad digit that maps to a game action sets only that
        // action and never reaches the table below.
        int gameAction = this.getGameAction(keycode);
        switch (gameAction) {
            case FIRE: {
                MenuScreen.setFire(true);
                return;
            }
            case DOWN: {
                MenuScreen.setDown(true);
                return;
            }
            case RIGHT: {
                MenuScreen.setRight(true);
                return;
            }
            case LEFT: {
                MenuScreen.setLeft(true);
                return;
            }
            case UP: {
                MenuScreen.setUp(true);
                return;
            }
        }
        // Soft keys and the numeric keypad, with diagonals on the corner keys
        switch (keycode) {
            // -7 and -6 act as the right and left soft keys. # (35) and * (42) trigger the same
            // commands.
            case -7:
            case 35: {
                this.commandAction(MenuScreen.rightCommand, null);
                break;
            }
            case -6:
            case 42: {
                this.commandAction(MenuScreen.leftCommand, null);
                return;
            }
            case 55: {
                MenuScreen.setDown(true);
                MenuScreen.setLeft(true);
                return;
            }
            case 57: {
                MenuScreen.setDown(true);
                MenuScreen.setRight(true);
                return;
            }
            case 49: {
                MenuScreen.setUp(true);
                MenuScreen.setLeft(true);
                return;
            }
            case 51: {
                MenuScreen.setUp(true);
                MenuScreen.setRight(true);
                return;
            }
            case 53: {
                MenuScreen.setFire(true);
                return;
            }
            case 50: {
                MenuScreen.setUp(true);
                return;
            }
            case 56: {
                MenuScreen.setDown(true);
                return;
            }
            case 52: {
                MenuScreen.setLeft(true);
                return;
            }
            case 54: {
                MenuScreen.setRight(true);
                return;
            }
        }
    }

    public void keyReleased(int keycode) {
        int gameAction = this.getGameAction(keycode);
        switch (gameAction) {
            case FIRE: {
                MenuScreen.setFire(false);
                return;
            }
            case DOWN: {
                MenuScreen.setDown(false);
                return;
            }
            case RIGHT: {
                MenuScreen.setRight(false);
                return;
            }
            case LEFT: {
                MenuScreen.setLeft(false);
                return;
            }
            case UP: {
                MenuScreen.setUp(false);
                return;
            }
        }
        // Mirrors keyPressed, so each diagonal releases both directions it set. Soft keys have no
        // release action.
        switch (keycode) {
            case 55: {
                MenuScreen.setDown(false);
                MenuScreen.setLeft(false);
                break;
            }
            case 57: {
                MenuScreen.setDown(false);
                MenuScreen.setRight(false);
                break;
            }
            case 49: {
                MenuScreen.setUp(false);
                MenuScreen.setLeft(false);
                break;
            }
            case 51: {
                MenuScreen.setUp(false);
                MenuScreen.setRight(false);
                break;
            }
            case 53: {
                MenuScreen.setFire(false);
                break;
            }
            case 50: {
                MenuScreen.setUp(false);
                break;
            }
            case 56: {
                MenuScreen.setDown(false);
                break;
            }
            case 52: {
                MenuScreen.setLeft(false);
                break;
            }
            case 54: {
                MenuScreen.setRight(false);
                break;
            }
        }
    }

    public final int getScreenWidth() {
        return this.getWidth();
    }

    public final int getHudOffsetY() {
        // The bar covers the bottom hudHeight rows: a 14-row bar on a 208-row screen starts at y =
        // 194.
        return this.getHeight() - hudHeight;
    }

    /**
     * The command argument is unused. Any call just makes the next frame repaint the bar.
     */
    public final void invalidateHud(Command command) {
        hudDirty = false;
    }

    public void commandAction(Command cmd, Displayable disp) {
        MenuScreen.handleCommand(cmd);
    }

    public final void setFont(Font font) {
        this.backGraphics.setFont(font);
    }

    public final MenuScreen getMenu() {
        return this.menu;
    }
}
