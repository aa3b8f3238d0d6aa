/*
 * Runs a full-screen game view. show builds an off-screen buffer and a HUD strip image, creates
 * the GameCanvas2 game bound to this canvas, and starts a thread. That thread's run loop calls
 * renderFrame and then sleeps to hold the period set through setThrottle and setFramePeriod. Each
 * frame, the game updates and draws into the buffer, the strip with the soft-key labels is stamped
 * at the bottom, and paint copies the buffer to the screen. Keys become direction and confirm
 * flags on GameCanvas2, and hide and show events pause and resume it. All fields are static, so
 * instances share one buffer, game and timing state.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas2;
import unnamed.Screen;

public class GameCanvas extends FullCanvas implements Runnable, CommandListener, Screen {

    /**
     * Time of the last timing reset. resetTiming also writes it into every frameTimes slot, so
     * slots not yet overwritten read as this start time.
     */
    private static long globalStartTimeMillis;
    private static long frameCount;
    private static Graphics backGraphics;
    private static Image bufferImage;
    private static Graphics hudGraphics;
    private static Image hudImage;
    private static int hudWidth = 0;
    /**
     * Height of the HUD strip at the bottom of the screen. createBuffers replaces the 32 with the
     * font height plus 2.
     */
    private static int hudHeight = 32;
    private static int frameNo = 0;
    private static GameCanvas2 game;
    private static Startup startup;
    private static String message = null;
    private static boolean hidePending = false;
    /**
     * lastDelay is the latest oversleep in ms (actual minus requested sleep, capped at 3).
     * delaySum and sampleCount total these samples, and avgDelay is their mean, which run
     * subtracts from each later sleep.
     */
    private static long lastDelay = 0L;
    private static long delaySum = 0L;
    private static long avgDelay = 0L;
    private static long sampleCount = 0L;
    private static boolean frameLimited = true;
    /**
     * Target length of one frame in ms, used only while frameLimited is true.
     */
    private static long frameBudget = 0L;

    private static int ringIndex = 0;
    /**
     * Ring of the last 20 frame start times. ringIndex points at the newest, and the slot after it
     * holds the oldest.
     */
    private static long[] frameTimes = new long[20];
    private static boolean ringFull = false;
    /**
     * painting is true while renderFrame writes the buffer, so paint will not copy a half-drawn
     * frame. painted marks that the current frame has already been copied once.
     */
    private static boolean painting = false;
    private static boolean painted = false;
    /**
     * False means the HUD strip image must be drawn again before it is next used.
     */
    private static boolean hudDrawn = false;

    public void hideNotify() {
        // hidePending stops repeated hide events from pausing the game again before renderFrame
        // has shown a frame.
        if (game != null && GameCanvas2.finished && !hidePending) {
            hidePending = true;
            game.pauseGame(false);
        }
    }

    public void showNotify() {
        if (game != null && GameCanvas2.finished) {
            // Only clears the paused flag, so the next renderFrame draws again.
            GameCanvas2.paused = false;
        }
    }

    public final void show(MIDlet midlet) {
        this.startup = (Startup) midlet;
        try {
            // Failures here are swallowed, so the loop still starts and renderFrame's catch
            // absorbs any missing buffer or game.
            this.createBuffers();
            this.globalStartTimeMillis = 0L;
            this.frameCount = 0L;
            this.game = new GameCanvas2(this);
        } catch (Exception e) {
        }
        this.startLoop();
    }

    private void createBuffers() {
        try {
            this.bufferImage = Image.createImage(this.getWidth(), this.getHeight());
            this.backGraphics = this.bufferImage.getGraphics();
            // Starts from the default font so hudFont is never null if getFont throws.
            Font hudFont = Font.getDefaultFont();
            try {
                hudFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            } catch (Exception e) {
                hudFont = Font.getDefaultFont();
            }

            this.hudWidth = this.getWidth();
            // Leaves one pixel above the text (labels are drawn at y 1) and one below, so a
            // 14-pixel font gives a 16-pixel strip.
            this.hudHeight = hudFont.getHeight() + 2;
            this.hudImage = Image.createImage(this.hudWidth, this.hudHeight);
            this.hudGraphics = this.hudImage.getGraphics();
            this.hudGraphics.setFont(hudFont);
        } catch (Exception e) {
        }
    }

    /**
     * Clears the oversleep statistics and timing, then starts a new thread running run. Each call
     * starts another thread that runs the loop alongside any already running.
     */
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

    public final void exit() {
        this.startup.quit();
    }

    public final void resetTiming() {
        this.globalStartTimeMillis = System.currentTimeMillis();
        this.frameCount = 0L;
        this.lastDelay = 0L;
        this.delaySum = 0L;
        this.avgDelay = 0L;
        this.sampleCount = 0L;
        // Every slot gets the same start time so that, before the ring wraps, the span in
        // getFrameRateMilli is measured from this reset.
        for (int i = 0; i < this.frameTimes.length; i++) {
            this.frameTimes[i] = this.globalStartTimeMillis;
        }

        this.ringIndex = 0;
        this.ringFull = false;
    }

    public final void setThrottle(boolean limited) {
        this.frameLimited = limited;
    }

    public final void setFramePeriod(long budgetMillis) {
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
                // Example: a budget of 50, a render of 20 ms and an average oversleep of 2 give a
                // 28 ms sleep. A slow frame or a zero budget gives a value of 0 or less, which
                // becomes 1 so the thread still yields.
                desiredDelayMillis = this.frameBudget - frameTimeMillis;
                desiredDelayMillis -= this.avgDelay;
                desiredDelayMillis = desiredDelayMillis <= 0L ? 1L : desiredDelayMillis;
            } else {
                // Unthrottled, the loop still sleeps 1 ms each frame so other threads get a turn.
                desiredDelayMillis = 1L;
            }
            try {
                Thread.sleep(desiredDelayMillis);
            } catch (Exception e) {
            }

            long afterSleepMillis = System.currentTimeMillis();
            long actualDelayMillis = afterSleepMillis - frameEndTimeMillis;

            // Only the first 21 sleeps are sampled (sampleCount runs 1 to 21), so avgDelay stays
            // fixed after that. Each sample is capped at 3 ms so one long stall cannot skew the
            // mean, while early wake-ups give negative samples that lengthen later sleeps.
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
     * Advances before writing, so after resetTiming the first record lands in slot 1 and slot 0
     * keeps the reset time. ringFull turns true on the 19th record, and from then on the span
     * always covers 19 intervals.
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
     * Before the ring is full, ringIndex equals the number of records since the reset. After 5
     * records, the span runs from the reset time in slot 6 to slot 5 and counts 5 intervals.
     */
    private static int frameSampleCount() {
        if (ringFull) {
            return 19;
        }
        return ringIndex;
    }

    public final long getFrameRate() {
        // Takes the same span and interval count as getFrameRateMilli, with the same added
        // millisecond. Both values pass through GameCanvas2 conversions before the division, so
        // the result's scale follows those helpers.
        long intervalMillis = newestFrameTime() - oldestFrameTime();
        long intervals = frameSampleCount();

        intervalMillis++;
        intervalMillis = GameCanvas2.toFixedLong(intervalMillis);
        intervals = GameCanvas2.toFixedHighLong(intervals);
        return intervals / (intervalMillis / 1000L);
    }

    /**
     * Frames per second scaled by 1000: 19 frames over 949 ms, plus 1, give 20000, that is 20.000
     * fps.
     */
    public final long getFrameRateMilli() {
        long intervalMillis = newestFrameTime() - oldestFrameTime();
        long intervals = frameSampleCount();

        // Right after resetTiming the span and count are both 0, and the added millisecond gives a
        // result of 0 instead of a division by zero.
        return intervals * 1000L * 1000L / (intervalMillis + 1L);
    }

    public final void renderFrame() {
        try {
            // While paused, unless GameCanvas2.pausedFromKey is set, no frame is drawn and
            // hidePending stays set, so a further hide event cannot pause the game again.
            if (GameCanvas2.paused && !GameCanvas2.pausedFromKey) {
                return;
            }
            // frameNo counts only frames that get past the pause check, and it is passed to
            // updateFrame.
            frameNo++;
            painting = true;
            painted = false;
            game.updateFrame(frameNo);
            // The bar is redrawn only after addSoftKey clears hudDrawn. Otherwise the cached
            // image is reused.
            if (!hudDrawn) {
                // White background with black labels: the left label sits at the left edge, and
                // the right label is right-aligned at the last pixel column.
                hudGraphics.setColor(16777215);
                hudGraphics.fillRect(0, 0, hudWidth, hudHeight);
                hudGraphics.setColor(0);
                if (GameCanvas2.softKeyLeft != null) {
                    hudGraphics.drawString(GameCanvas2.softKeyLeft.getLabel(), 0, 1, Graphics.TOP | Graphics.LEFT);
                }
                if (GameCanvas2.softKeyRight != null) {
                    hudGraphics.drawString(GameCanvas2.softKeyRight.getLabel(), this.getWidth() - 1, 1, Graphics.TOP | Graphics.RIGHT);
                }
                hudDrawn = true;
            }
            // The game draws after its update and before the strip, so the strip covers whatever
            // the game drew in the bottom rows.
            game.render(backGraphics);

            int tx = backGraphics.getTranslateX();
            int ty = backGraphics.getTranslateY();
            // Undo any translation and clip that game.render left, so the bar lands at absolute
            // coordinates.
            backGraphics.translate(-1 * tx, -1 * ty);

            backGraphics.setClip(0, 0, this.getWidth(), this.getHeight());
            // The strip starts at getScreenHeight, the canvas height minus hudHeight, so it fills
            // the last hudHeight rows.
            backGraphics.drawImage(hudImage, 0, this.getScreenHeight(), Graphics.TOP | Graphics.LEFT);

            // Cleared before the repaint request so paint is allowed to copy this frame.
            painting = false;

            this.repaint();
            // serviceRepaints blocks until the pending paint has run, so this frame is on screen
            // before run measures the frame time and sleeps.
            this.serviceRepaints();

            // From here on, a hide event may pause the game again.
            hidePending = false;
        } catch (Exception e) {
        }
    }

    public void paint(Graphics g) {
        // A non-null message replaces the game view with a white screen and the text at the top
        // left.
        if (message != null) {
            g.setColor(16777215);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0);
            g.drawString(message, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // Copies the buffer only when renderFrame is not writing it and this frame has not been
        // copied yet, so extra paints between frames draw nothing.
        if (!painting && !painted) {
            painted = true;
            g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void keyPressed(int keycode) {
        // A key that maps to one of these five game actions is handled here alone and never
        // reaches the keycode switch below.
        int gameAction = this.getGameAction(keycode);
        switch (gameAction) {
            case FIRE: {
                GameCanvas2.setConfirm(true);
                return;
            }
            case DOWN: {
                GameCanvas2.setDown(true);
                return;
            }
            case RIGHT: {
                GameCanvas2.setRight(true);
                return;
            }
            case LEFT: {
                GameCanvas2.setLeft(true);
                return;
            }
            case UP: {
                GameCanvas2.setUp(true);
                return;
            }
        }
        // Soft keys and the numeric keypad, with diagonals on the corner keys
        switch (keycode) {
            // -7 and -6 act as the right and left soft keys. # and * trigger the same commands.
            case -7:
            case KEY_POUND: {
                // Passes null for the Displayable, which commandAction does not use.
                this.commandAction(GameCanvas2.softKeyRight, null);
                break;
            }
            case -6:
            case KEY_STAR: {
                this.commandAction(GameCanvas2.softKeyLeft, null);
                return;
            }
            case KEY_NUM7: {
                // Corner keys set two flags at once, so 7 sets down and left. keyReleased clears
                // the same pair.
                GameCanvas2.setDown(true);
                GameCanvas2.setLeft(true);
                return;
            }
            case KEY_NUM9: {
                GameCanvas2.setDown(true);
                GameCanvas2.setRight(true);
                return;
            }
            case KEY_NUM1: {
                GameCanvas2.setUp(true);
                GameCanvas2.setLeft(true);
                return;
            }
            case KEY_NUM3: {
                GameCanvas2.setUp(true);
                GameCanvas2.setRight(true);
                return;
            }
            case KEY_NUM5: {
                GameCanvas2.setConfirm(true);
                return;
            }
            case KEY_NUM2: {
                GameCanvas2.setUp(true);
                return;
            }
            case KEY_NUM8: {
                GameCanvas2.setDown(true);
                return;
            }
            case KEY_NUM4: {
                GameCanvas2.setLeft(true);
                return;
            }
            case KEY_NUM6: {
                GameCanvas2.setRight(true);
                return;
            }
        }
    }

    public void keyReleased(int keycode) {
        // Mirrors keyPressed, clearing the flags it set. Soft keys, # and * are not handled here,
        // as their press only passed a command to commandAction.
        int gameAction = this.getGameAction(keycode);
        switch (gameAction) {
            case FIRE: {
                GameCanvas2.setConfirm(false);
                return;
            }
            case DOWN: {
                GameCanvas2.setDown(false);
                return;
            }
            case RIGHT: {
                GameCanvas2.setRight(false);
                return;
            }
            case LEFT: {
                GameCanvas2.setLeft(false);
                return;
            }
            case UP: {
                GameCanvas2.setUp(false);
                return;
            }
        }
        switch (keycode) {
            case KEY_NUM7: {
                GameCanvas2.setDown(false);
                GameCanvas2.setLeft(false);
                break;
            }
            case KEY_NUM9: {
                GameCanvas2.setDown(false);
                GameCanvas2.setRight(false);
                break;
            }
            case KEY_NUM1: {
                GameCanvas2.setUp(false);
                GameCanvas2.setLeft(false);
                break;
            }
            case KEY_NUM3: {
                GameCanvas2.setUp(false);
                GameCanvas2.setRight(false);
                break;
            }
            case KEY_NUM5: {
                GameCanvas2.setConfirm(false);
                break;
            }
            case KEY_NUM2: {
                GameCanvas2.setUp(false);
                break;
            }
            case KEY_NUM8: {
                GameCanvas2.setDown(false);
                break;
            }
            case KEY_NUM4: {
                GameCanvas2.setLeft(false);
                break;
            }
            case KEY_NUM6: {
                GameCanvas2.setRight(false);
                break;
            }
        }
    }

    public final int getScreenWidth() {
        return this.getWidth();
    }

    public final int getScreenHeight() {
        // Height of the game area, which is the canvas height minus the HUD strip. For example,
        // 208 minus 16 gives 192.
        return this.getHeight() - hudHeight;
    }

    public final void addSoftKey(Command command) {
        // The command itself is not kept, since the labels are read from GameCanvas2.softKeyLeft
        // and softKeyRight. This call only makes the next renderFrame redraw the strip.
        hudDrawn = false;
    }

    public void commandAction(Command cmd, Displayable disp) {
        // Every command, whether from a menu or from a soft key through keyPressed, is handed to
        // GameCanvas2.onCommand.
        GameCanvas2.onCommand(cmd);
    }

    public final void setFont(Font font) {
        // Sets the font on the back buffer's Graphics, which renderFrame passes to game.render, so
        // it applies to later game drawing until changed.
        this.backGraphics.setFont(font);
    }

    public final GameCanvas2 getGame() {
        return this.game;
    }
}
