/*
 * Runs a game on a MIDP canvas with its own frame loop. show() builds an off-screen image and a
 * GameCanvas2, then starts a thread whose run() loop records each frame's start time in a ring
 * buffer, has the game update and render into the image, and repaints. It then sleeps to hold
 * framePeriod, less the average measured oversleep. paint() copies the image to the screen at most
 * once per rendered frame, and key events are turned into GameCanvas2 direction and confirm flags.
 * Every field is static, so all instances share the loop state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas2;
import unnamed.Screen;

public final class FallbackView extends Canvas implements Runnable, CommandListener, Screen {
    private static long startTime;
    private static long frameCount;
    private static Graphics backGraphics;
    private static Image backBuffer;
    private static int drawCount = 0;
    private static GameCanvas2 game;
    private static Startup startup;
    /**
     * Set when hideNotify pauses the game and cleared once a frame renders, so repeated hide
     * events before the next frame pause only once.
     */
    private static boolean hidePending = false;
    /**
     * Last measured excess of real sleep over the requested sleep, capped at 3 ms.
     */
    private static long sleepOverrun = 0L;
    private static long overrunSum = 0L;
    /**
     * overrunSum divided by overrunCount, subtracted from each throttled sleep so the loop wakes
     * near its target.
     */
    private static long averageOverrun = 0L;
    private static long overrunCount = 0L;
    /**
     * When false the loop sleeps only 1 ms per frame and framePeriod is ignored.
     */
    private static boolean throttle = true;
    /**
     * Target milliseconds per frame. While it is 0, every throttled sleep is clamped to 1 ms.
     */
    private static long framePeriod = 0L;
    // ring buffer of the last 20 frame start times
    private static int sampleIndex = 0;
    private static long[] samples = new long[20];
    /**
     * Becomes true the first time the index reaches 19. From then on, currentIndex reports all 19
     * intervals of the 20 slots.
     */
    private static boolean samplesFull = false;
    /**
     * True while the game draws into the back buffer, so paint does not copy a half-drawn image.
     */
    private static boolean drawing;
    /**
     * True once paint has copied the current frame, so the same frame is not copied twice.
     */
    private static boolean painted = false;

    public final void hideNotify() {
        // Pauses only once per hide. hidePending is cleared after the next frame that renders.
        if (FallbackView.game != null && GameCanvas2.finished && !FallbackView.hidePending) {
            FallbackView.hidePending = true;
            FallbackView.game.pauseGame(false);
        }
    }

    /**
     * Clears the pause only after the game has finished setting up. hidePending is left for
     * renderFrame to clear.
     */
    public final void showNotify() {
        if (FallbackView.game != null && GameCanvas2.finished) {
            GameCanvas2.paused = false;
        }
    }

    /**
     * The cast requires the MIDlet to be a Startup and sits outside the try, so a wrong type
     * reaches the caller. Setup errors inside the try are dropped and the loop starts anyway. The
     * thread starts last because renderFrame uses both the game and the back buffer.
     */
    public final void show(final MIDlet startup) {
        FallbackView.startup = (Startup) startup;
        try {
            this.createBackBuffer();
            FallbackView.startTime = 0L;
            FallbackView.frameCount = 0L;
            FallbackView.game = new GameCanvas2(this);
            this.setCommandListener(this);
        }
        catch (Exception ex) {}
        this.startLoop();
    }

    /**
     * The buffer is sized to the canvas as it is when show runs.
     */
    private void createBackBuffer() {
        FallbackView.backBuffer = Image.createImage(this.getWidth(), this.getHeight());
        FallbackView.backGraphics = FallbackView.backBuffer.getGraphics();
    }

    /**
     * run() calls resetTiming again, so timing effectively starts at the thread's first frame.
     */
    private void startLoop() {
        FallbackView.sleepOverrun = 0L;
        FallbackView.overrunSum = 0L;
        FallbackView.averageOverrun = 0L;
        FallbackView.overrunCount = 0L;
        FallbackView.startTime = System.currentTimeMillis();
        FallbackView.frameCount = 0L;
        this.resetTiming();
        new Thread(this).start();
    }

    @Override
    public final void exit() {
        FallbackView.startup.quit();
    }

    /**
     * Filling every slot with the start time gives the frame-rate methods a real oldest time
     * before the ring has wrapped. After a reset at time T, the first tick goes to slot 1, and
     * slot 2 still holds T.
     */
    public final void resetTiming() {
        FallbackView.startTime = System.currentTimeMillis();
        FallbackView.frameCount = 0L;
        FallbackView.sleepOverrun = 0L;
        FallbackView.overrunSum = 0L;
        FallbackView.averageOverrun = 0L;
        FallbackView.overrunCount = 0L;
        for (int i = 0; i < FallbackView.samples.length; ++i) {
            FallbackView.samples[i] = FallbackView.startTime;
        }
        FallbackView.samplesFull = false;
        FallbackView.sampleIndex = 0;
    }

    @Override
    public final void setThrottle(final boolean enabled) {
        FallbackView.throttle = enabled;
    }

    @Override
    public final void setFramePeriod(final long period) {
        FallbackView.framePeriod = period;
    }

    @Override
    public final void run() {
        this.resetTiming();
        long frameEnd = 0L;
        while (true) {
            long frameStart;
            // The tick is recorded before rendering, so the samples are frame start times.
            recordTick(frameStart = System.currentTimeMillis());
            this.renderFrame();
            final long frameTime = (frameEnd = System.currentTimeMillis()) - frameStart;
            ++FallbackView.frameCount;
            long sleepTime;
            if (FallbackView.throttle) {
                // Example: framePeriod 50, render 30 ms, averageOverrun 2 gives 18 ms. A 55 ms
                // render would give a negative value, which is clamped to 1 so the loop always
                // sleeps.
                sleepTime = FallbackView.framePeriod - frameTime - FallbackView.averageOverrun;
                if (sleepTime <= 0L) {
                    sleepTime = 1L;
                }
            }
            else {
                sleepTime = 1L;
            }
            try {
                Thread.sleep(sleepTime);
            }
            catch (Exception ex) {}
            final long slept = System.currentTimeMillis() - frameEnd;
            // sleepTime is at least 1 here, so only the count matters. Overruns are averaged over
            // the first 21 frames, and the average then stays fixed until resetTiming.
            if (sleepTime > 0L && FallbackView.overrunCount <= 20L) {
                ++FallbackView.overrunCount;
                FallbackView.sleepOverrun = slept - sleepTime;
                // Only the upper side is capped. Asking for 18 ms and sleeping 25 ms gives 7,
                // stored as 3. Waking early gives a negative value, which lengthens later sleeps.
                FallbackView.sleepOverrun = Math.min(FallbackView.sleepOverrun, 3L);
                FallbackView.overrunSum += FallbackView.sleepOverrun;
                FallbackView.averageOverrun = FallbackView.overrunSum / FallbackView.overrunCount;
            }
        }
    }

    /**
     * The index moves before the store, so sampleIndex always points at the newest tick.
     */
    private static void recordTick(final long time) {
        ++FallbackView.sampleIndex;
        FallbackView.sampleIndex %= 20;
        FallbackView.samples[FallbackView.sampleIndex] = time;
        if (FallbackView.sampleIndex == 19) {
            FallbackView.samplesFull = true;
        }
    }

    private static long latestSample() {
        return FallbackView.samples[FallbackView.sampleIndex];
    }

    private static long oldestSample() {
        // The slot after the newest is the oldest. Before the first wrap it still holds the reset
        // time.
        return FallbackView.samples[(FallbackView.sampleIndex + 1) % 20];
    }

    /**
     * Returns the number of intervals between oldest and newest. After n ticks since a reset (n
     * below 20) that is n, because the oldest slot holds the reset time, and once the ring is full
     * it is 19.
     */
    private static int currentIndex() {
        if (FallbackView.samplesFull) {
            return 19;
        }
        return FallbackView.sampleIndex;
    }

    @Override
    public final long getFrameRate() {
        // Measures the same span as getFrameRateMilli, but in the fixed-point form of
        // GameCanvas2.toFixedHighLong and toFixedLong, with the span divided by 1000 after
        // conversion.
        return GameCanvas2.toFixedHighLong((long)currentIndex()) / (GameCanvas2.toFixedLong(latestSample() - oldestSample() + 1L) / 1000L);
    }

    @Override
    public final long getFrameRateMilli() {
        // This is intervals per second times 1000. Example: 19 intervals over 949 ms gives 19 *
        // 1000000 / 950 = 20000, which is 20 per second. The +1 keeps the span positive.
        return (long)currentIndex() * 1000000L / (latestSample() - oldestSample() + 1L);
    }

    /**
     * Exceptions from the game are dropped so the loop thread keeps running.
     */
    private void renderFrame() {
        try {
            // Frames are skipped while paused, unless the pause came from a key.
            if (!GameCanvas2.paused || GameCanvas2.pausedFromKey) {
                ++FallbackView.drawCount;
                FallbackView.drawing = true;
                FallbackView.painted = false;
                FallbackView.game.updateFrame(FallbackView.drawCount);
                FallbackView.game.render(FallbackView.backGraphics);
                FallbackView.drawing = false;
                // serviceRepaints blocks until the pending paint has run, so the image is on
                // screen before the next frame draws over it.
                this.repaint();
                this.serviceRepaints();
                FallbackView.hidePending = false;
            }
        }
        catch (Exception ex) {}
    }

    @Override
    public final void paint(final Graphics graphics) {
        // Any later paint request before the next rendered frame is skipped, because painted stays
        // true until renderFrame resets it.
        if (!FallbackView.drawing && !FallbackView.painted) {
            FallbackView.painted = true;
            graphics.drawImage(FallbackView.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    @Override
    public final void keyPressed(final int keyCode) {
        // Game actions are checked first, the digit keys are the fallback. 2/4/6/8 are directions,
        // 5 is fire, and 1/3/7/9 set two directions for a diagonal.
        switch (this.getGameAction(keyCode)) {
            case UP:
                GameCanvas2.setUp(true);
                return;
            case DOWN:
                GameCanvas2.setDown(true);
                return;
            case FIRE:
                GameCanvas2.setConfirm(true);
                return;
            case RIGHT:
                GameCanvas2.setRight(true);
                return;
            case LEFT:
                GameCanvas2.setLeft(true);
                return;
            default:
                switch (keyCode) {
                    case Canvas.KEY_NUM4:
                        GameCanvas2.setLeft(true);
                        return;
                    case Canvas.KEY_NUM6:
                        GameCanvas2.setRight(true);
                        return;
                    case Canvas.KEY_NUM8:
                        GameCanvas2.setDown(true);
                        return;
                    case Canvas.KEY_NUM2:
                        GameCanvas2.setUp(true);
                        return;
                    case Canvas.KEY_NUM7:
                        GameCanvas2.setDown(true);
                        GameCanvas2.setLeft(true);
                        return;
                    case Canvas.KEY_NUM9:
                        GameCanvas2.setDown(true);
                        GameCanvas2.setRight(true);
                        return;
                    case Canvas.KEY_NUM1:
                        GameCanvas2.setUp(true);
                        GameCanvas2.setLeft(true);
                        return;
                    case Canvas.KEY_NUM5:
                        GameCanvas2.setConfirm(true);
                        return;
                    case Canvas.KEY_NUM3:
                        GameCanvas2.setUp(true);
                        GameCanvas2.setRight(true);
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Mirrors keyPressed and clears the same flags. Releasing 1, 3, 7 or 9 clears both of its
     * directions.
     */
    @Override
    public final void keyReleased(final int keyCode) {
        switch (this.getGameAction(keyCode)) {
            case UP:
                GameCanvas2.setUp(false);
                return;
            case DOWN:
                GameCanvas2.setDown(false);
                return;
            case FIRE:
                GameCanvas2.setConfirm(false);
                return;
            case RIGHT:
                GameCanvas2.setRight(false);
                return;
            case LEFT:
                GameCanvas2.setLeft(false);
                return;
            default:
                switch (keyCode) {
                    case Canvas.KEY_NUM4:
                        GameCanvas2.setLeft(false);
                        return;
                    case Canvas.KEY_NUM6:
                        GameCanvas2.setRight(false);
                        return;
                    case Canvas.KEY_NUM8:
                        GameCanvas2.setDown(false);
                        return;
                    case Canvas.KEY_NUM2:
                        GameCanvas2.setUp(false);
                        return;
                    case Canvas.KEY_NUM7:
                        GameCanvas2.setDown(false);
                        GameCanvas2.setLeft(false);
                        return;
                    case Canvas.KEY_NUM9:
                        GameCanvas2.setDown(false);
                        GameCanvas2.setRight(false);
                        return;
                    case Canvas.KEY_NUM1:
                        GameCanvas2.setUp(false);
                        GameCanvas2.setLeft(false);
                        return;
                    case Canvas.KEY_NUM5:
                        GameCanvas2.setConfirm(false);
                        return;
                    case Canvas.KEY_NUM3:
                        GameCanvas2.setUp(false);
                        GameCanvas2.setRight(false);
                        return;
                    default:
                        return;
                }
        }
    }

    @Override
    public final int getScreenWidth() {
        return this.getWidth();
    }

    @Override
    public final int getScreenHeight() {
        return this.getHeight();
    }

    /**
     * Commands reach GameCanvas2.onCommand through commandAction, because show registers this
     * canvas as its own listener.
     */
    @Override
    public final void addSoftKey(final Command command) {
        this.addCommand(command);
    }

    @Override
    public final void commandAction(final Command command, final Displayable displayable) {
        GameCanvas2.onCommand(command);
    }

    /**
     * Works only after show, since the back buffer's Graphics is created there. The font affects
     * only drawing into the back buffer.
     */
    @Override
    public final void setFont(final Font font) {
        FallbackView.backGraphics.setFont(font);
    }

    /**
     * Returns null until show has created the game.
     */
    @Override
    public final GameCanvas2 getGame() {
        return FallbackView.game;
    }
}
