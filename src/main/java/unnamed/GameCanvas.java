/*
 * A full-screen canvas that runs the game loop on its own thread and feeds key input to
 * GameCanvas2. show builds an off-screen image and the GameCanvas2 engine, then starts the thread.
 * Each pass records its start time in a 20-slot ring and lets the engine update and draw into the
 * off-screen image. It then blocks while paint copies that image to the screen once. With
 * fixedRate, the loop sleeps out the rest of frameInterval, shortened by the average oversleep
 * measured over its first passes. All fields are static, so instances share one loop state.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener, Screen {
  private static int frameNumber = 0;
  private static long startTime;
  private static long frameCount;
  private static Graphics backGraphics;
  private static Image backImage;
  private static GameCanvas2 gameEngine;
  private static Startup midlet;
  /**
   * Set when a hide pauses the game, so repeated hides before the next rendered frame pause only
   * once.
   */
  private static boolean hidePending = false;
  /**
   * Sleep-accuracy statistics: oversleep is the last excess sleep, and averageLag is the mean over
   * sampleTotal samples, which is subtracted from later sleeps.
   */
  private static long oversleep = 0L;
  private static long oversleepSum = 0L;
  private static long averageLag = 0L;
  private static long sampleTotal = 0L;
  private static boolean fixedRate = true;
  private static long frameInterval = 0L;
  private static int sampleIndex = 0;
  /**
   * A ring of frame start times. sampleIndex points at the newest entry, and the slot after it
   * holds the oldest.
   */
  private static long[] frameTimes = new long[20];
  private static boolean timesFilled = false;
  /**
   * True while the engine draws into the off-screen image, which is when paint must not copy it.
   */
  private static boolean inFrame;
  private static boolean framePainted = false;

  public final void hideNotify() {
    // Pauses once per hide. renderFrame clears hidePending after the next rendered frame.
    if (gameEngine != null && GameCanvas2.finished && !hidePending) {
      hidePending = true;
      gameEngine.pauseGame(false);
    }
  }

  public final void showNotify() {
    if (gameEngine != null && GameCanvas2.finished)
      GameCanvas2.paused = false;
  }

  public final void show(MIDlet midlet) {
    GameCanvas.midlet = (Startup) midlet;
    // Any exception during setup is swallowed. resetTimers runs after the try, so the thread
    // starts either way.
    try {
      createBackBuffer();
      startTime = 0L;
      frameCount = 0L;
      gameEngine = new GameCanvas2(this);
      this.setCommandListener(this);
    }
    catch (Exception e) {
    }

    resetTimers();
  }

  private void createBackBuffer() {
    backImage = Image.createImage(this.getWidth(), this.getHeight());
    backGraphics = backImage.getGraphics();
  }

  /**
   * Clears the timing statistics, then starts the loop thread; every call starts one more thread.
   */
  private void resetTimers() {
    oversleep = 0L;
    oversleepSum = 0L;
    averageLag = 0L;
    sampleTotal = 0L;
    startTime = System.currentTimeMillis();
    frameCount = 0L;
    resetTiming();
    (new Thread(this)).start();
  }

  public final void exit() {
    midlet.exit();
  }

  public final void resetTiming() {
    startTime = System.currentTimeMillis();
    frameCount = 0L;
    oversleep = 0L;
    oversleepSum = 0L;
    averageLag = 0L;
    sampleTotal = 0L;
    // Filling every slot with the reset time makes the oldest slot read as the reset time until
    // the ring wraps, so rate readings measure from this point.
    for (int i = 0; i < frameTimes.length; i++)
      frameTimes[i] = startTime;

    sampleIndex = 0;
    timesFilled = false;
  }

  public final void setThrottle(boolean b) {
    // With false, the loop drops its pacing and sleeps 1 ms per pass.
    fixedRate = b;
  }

  public final void setFramePeriod(long frameInterval) {
    GameCanvas.frameInterval = frameInterval;
  }

  public final void run() {
    resetTiming();
    long frameBegin;
    long frameDuration;
    long sleepDuration;
    long loopDuration;

    while (true) {
      recordFrame(frameBegin = System.currentTimeMillis());
      this.renderFrame();
      long frameEnd;
      frameDuration = (frameEnd = System.currentTimeMillis()) - frameBegin;
      ++frameCount;
      // Sleep for the rest of the frame interval, minus the measured average oversleep
      if (fixedRate) {
        // Example: interval 50, frame 30 and averageLag 3 give a 17 ms sleep. Zero or less becomes
        // 1 ms, so the thread always yields.
        long sleepDuration_ = frameInterval - frameDuration - averageLag;
        sleepDuration = sleepDuration_ > 0L ? sleepDuration_ : 1L;
      }
      else
        sleepDuration = 1L;

      try {
        Thread.sleep(sleepDuration);
      }
      catch (Exception e) {
      }

      loopDuration = System.currentTimeMillis() - frameEnd;
      // Only the first 21 passes are sampled; after that, averageLag stays fixed until
      // resetTiming. Each sample is capped at 3 ms, and waking early gives a negative sample.
      if (sleepDuration > 0L && sampleTotal <= 20L) {
        ++sampleTotal;
        oversleep = loopDuration - sleepDuration;
        oversleep = Math.min(oversleep, 3L);
        oversleepSum += oversleep;
        averageLag = oversleepSum / sampleTotal;
      }
    }
  }

  private static void recordFrame(long frameTime) {
    // The index advances before the store, so the first frame after a reset lands in slot 1, and
    // the ring counts as filled once slot 19 is written.
    ++sampleIndex;
    sampleIndex %= 20;
    frameTimes[sampleIndex] = frameTime;
    if (sampleIndex == 19)
      timesFilled = true;
  }

  private static long latestFrameTime() {
    return frameTimes[sampleIndex];
  }

  private static long oldestFrameTime() {
    return frameTimes[(sampleIndex + 1) % 20];
  }

  private static int sampleCount() {
    // Twenty slots span 19 intervals. Before the ring fills, the span from the reset time to the
    // newest frame covers sampleIndex intervals.
    return timesFilled ? 19 : sampleIndex;
  }

  public final long getFrameRate() {
    // Computes the same count-over-span rate with GameCanvas2's fixed-point helpers.
    return GameCanvas2.toFixedHighLong((long) sampleCount()) / (GameCanvas2.toFixedLong(latestFrameTime() - oldestFrameTime() + 1L) / 1000L);
  }

  public final long getFrameRateMilli() {
    // Adding 1 keeps the span above zero when both times are equal.
    long timeSpan = latestFrameTime() - oldestFrameTime() + 1L;
    // Frames per second times 1000. For example, 19 intervals over 949 ms give 19,000,000 / 950 =
    // 20000.
    return 1000000L * (long) sampleCount() / timeSpan;
  }

  private void renderFrame() {
    // Exceptions from the engine are dropped, and the loop goes on with the next pass.
    try {
      // Frames run while unpaused, or while paused with pausedFromKey set.
      if (!GameCanvas2.paused || GameCanvas2.pausedFromKey) {
        ++frameNumber;
        // inFrame keeps paint from copying a half-drawn image. Clearing framePainted lets the
        // following repaint copy this frame once.
        inFrame = true;
        framePainted = false;
        gameEngine.updateFrame(frameNumber);
        gameEngine.render(backGraphics);
        inFrame = false;
        this.repaint();
        // Blocks until the pending paint has run, so the next frame cannot start drawing while the
        // image is being copied.
        this.serviceRepaints();
        // A frame has completed since any hide, so the next hideNotify may pause again.
        hidePending = false;
      }
    }
    catch (Exception e) {
    }
  }

  public final void paint(Graphics g) {
    // Further paint calls before the next frame draw nothing.
    if (!inFrame && !framePainted) {
      framePainted = true;
      g.drawImage(backImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

  }

  public final void keyPressed(int keyCode) {
    // Game actions UP, LEFT, RIGHT and DOWN set their direction, and FIRE sets confirm.
    switch (this.getGameAction(keyCode)) {
      case UP:
        GameCanvas2.setUp(true);
        return;
      case LEFT:
        GameCanvas2.setLeft(true);
        return;
      case RIGHT:
        GameCanvas2.setRight(true);
        return;
      case DOWN:
        GameCanvas2.setDown(true);
        return;
      case FIRE:
        GameCanvas2.setConfirm(true);
        return;
      default:
        // Reached only for keys that getGameAction does not map to a direction or fire. The corner
        // digits set two directions at once.
        switch (keyCode) {
          case Canvas.KEY_NUM1:
            GameCanvas2.setLeft(true);
            GameCanvas2.setUp(true);
            break;
          case Canvas.KEY_NUM2:
            GameCanvas2.setUp(true);
            break;
          case Canvas.KEY_NUM3:
            GameCanvas2.setUp(true);
            GameCanvas2.setRight(true);
            break;
          case Canvas.KEY_NUM4:
            GameCanvas2.setLeft(true);
            break;
          case Canvas.KEY_NUM5:
            GameCanvas2.setConfirm(true);
            break;
          case Canvas.KEY_NUM6:
            GameCanvas2.setRight(true);
            break;
          case Canvas.KEY_NUM7:
            GameCanvas2.setDown(true);
            GameCanvas2.setLeft(true);
            break;
          case Canvas.KEY_NUM8:
            GameCanvas2.setDown(true);
            break;
          case Canvas.KEY_NUM9:
            GameCanvas2.setRight(true);
            GameCanvas2.setDown(true);
        }

    }
  }

  public final void keyReleased(int keyCode) {
    // Mirrors keyPressed, clearing the same flags, so releasing a corner digit clears both of its
    // directions.
    switch (this.getGameAction(keyCode)) {
      case UP:
        GameCanvas2.setUp(false);
        return;
      case LEFT:
        GameCanvas2.setLeft(false);
        return;
      case RIGHT:
        GameCanvas2.setRight(false);
        return;
      case DOWN:
        GameCanvas2.setDown(false);
        return;
      case FIRE:
        GameCanvas2.setConfirm(false);
        return;
      default:
        switch (keyCode) {
          case Canvas.KEY_NUM1:
            GameCanvas2.setLeft(false);
            GameCanvas2.setUp(false);
            break;
          case Canvas.KEY_NUM2:
            GameCanvas2.setUp(false);
            break;
          case Canvas.KEY_NUM3:
            GameCanvas2.setUp(false);
            GameCanvas2.setRight(false);
            break;
          case Canvas.KEY_NUM4:
            GameCanvas2.setLeft(false);
            break;
          case Canvas.KEY_NUM5:
            GameCanvas2.setConfirm(false);
            break;
          case Canvas.KEY_NUM6:
            GameCanvas2.setRight(false);
            break;
          case Canvas.KEY_NUM7:
            GameCanvas2.setDown(false);
            GameCanvas2.setLeft(false);
            break;
          case Canvas.KEY_NUM8:
            GameCanvas2.setDown(false);
            break;
          case Canvas.KEY_NUM9:
            GameCanvas2.setRight(false);
            GameCanvas2.setDown(false);
        }

    }
  }

  public final int getScreenWidth() {
    return this.getWidth();
  }

  public final int getScreenHeight() {
    return this.getHeight();
  }

  public final void addSoftKey(Command cmd) {
    this.addCommand(cmd);
  }

  public final void commandAction(Command command, Displayable displayable) {
    GameCanvas2.onCommand(command);
  }

  public final void setFont(Font font) {
    // Draws into the off-screen image, which exists only after show.
    backGraphics.setFont(font);
  }

  public final GameCanvas2 getGame() {
    // Null until show has created the engine.
    return gameEngine;
  }
}
