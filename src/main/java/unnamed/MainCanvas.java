/*
 * Runs a full-screen game loop on its own thread and draws it through an off-screen buffer. show
 * builds a back buffer the size of the screen and a one-line info bar buffer, creates the
 * GameCanvas2 engine, then starts the loop. Each pass stamps the frame start in a 20-slot ring of
 * times, lets the engine update and render into the back buffer, pastes the info bar under the
 * game area and repaints. paint copies that buffer to the screen once per finished frame. Key
 * events become direction and confirm flags on GameCanvas2. Every field is static, so all
 * instances share this state.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MainCanvas extends FullCanvas implements Runnable, CommandListener, Screen {
 private static long startTime, frameCount;
 private static Graphics backGraphics;
 private static Image backImage;
 private static Graphics infoGraphics;
 private static Image infoImage;
 /**
  * infoHeight starts at 32 but createBuffers replaces it with the font height plus 2, and
  * getScreenHeight subtracts it from the canvas height.
  */
 private static int infoWidth = 0, infoHeight=32, frameNumber=0;
 private static GameCanvas2 engine;
 private static Startup parent;
 private static String fatalError = null;
 private static boolean hidePending = false;
 /**
  * These track how many milliseconds Thread.sleep overshoots the requested time, averaged over the
  * first samples; run subtracts averageOverhead from each throttled sleep.
  */
 private static long currentOverhead=0,totalOverhead=0,averageOverhead=0,overheadCount=0;
 private static boolean stayFPS=true; 
 private static long delay = 0;
 private final static int frameHistorySamples = 20;
 /**
  * frameHistoryPointer always indexes the newest time in frameHistoryTimes, which is used as a
  * ring.
  */
 private static int frameHistoryPointer = 0;
 private static long[] frameHistoryTimes = new long[frameHistorySamples];
 private static boolean boolHistoryFull=false;
 /**
  * needUpdate and drawn let paint copy the back buffer only after renderFrame finishes and only
  * once per frame; a false infoDrawn makes the next frame redraw the soft key labels.
  */
 private static boolean needUpdate, drawn=false, infoDrawn=false;
 
 public void hideNotify() {
  if (engine != null && GameCanvas2.finished == true) {
   // The hidePending flag makes pauseGame run only once per hide, until a frame renders again.
   if (!hidePending) {
    hidePending = true;
    engine.pauseGame(false);
   }
  }
 }
 public void showNotify() {
  if (engine != null && GameCanvas2.finished == true) {
   GameCanvas2.paused = false;
  }
 }
 public final void show(MIDlet parent) {
  this.parent = (Startup) parent;
  try {
   createBuffers();
   startTime=0;
   frameCount=0;
   engine = new GameCanvas2(this);
  } catch (Exception e) { }
  startLoop();
 }
 private void createBuffers() {
  try {
   backImage = Image.createImage(getWidth(), getHeight());
   backGraphics = backImage.getGraphics();
   Font.getDefaultFont();
   Font f;
   Font font = null;
   try {
    f = Font.getFont(Font.FACE_SYSTEM,  Font.STYLE_PLAIN,  Font.SIZE_SMALL);
    font = f;
   } catch (Exception e) {
    font = Font.getDefaultFont();
   }
   infoWidth = getWidth();
   // The extra 2 pixels leave one row above the labels, which are drawn at y=1, and one below.
   infoHeight = font.getHeight()+2;
   infoImage = Image.createImage(infoWidth, infoHeight);
   infoGraphics = infoImage.getGraphics();
   infoGraphics.setFont(font);
  } catch (Exception e) {
  }
 }
 public final void startLoop() {
  currentOverhead=0;
  totalOverhead=0;
  averageOverhead=0;
  overheadCount=0;
  startTime = System.currentTimeMillis();
  frameCount = 0;
  resetTiming();
  Thread runner = new Thread(this);
  runner.start();
 }
 public final void exit() {
  parent.exit();
 }
 public final void resetTiming() {
  startTime = System.currentTimeMillis();
  frameCount = 0;
  currentOverhead=0;
  totalOverhead=0;
  averageOverhead=0;
  overheadCount=0;
  // Filling every slot with startTime lets getOldestTime measure from the reset time before the
  // ring has wrapped.
  for (int i = 0; i < frameHistoryTimes.length; i++) {
   frameHistoryTimes[i]=startTime;
  }
  frameHistoryPointer = 0;
  boolHistoryFull=false;
 }
 public final void setThrottle(boolean b) {
  this.stayFPS=b;
 }
 public final void setFramePeriod(long delay) {
  this.delay=delay;
 }
 public void run() {
  long start,rendered,sleep,frameTime;
  resetTiming();
  while (true) {
   addFrameTime(start=System.currentTimeMillis());
   renderFrame();
   rendered=System.currentTimeMillis();
   frameTime=rendered - start;
   frameCount++;
   // Example: a delay of 50, a frameTime of 20 and an averageOverhead of 2 give a sleep of 28. If
   // rendering took longer than the delay, sleep becomes 1 so the thread still yields. Without
   // throttling it always sleeps 1.
   if(stayFPS){sleep=delay-frameTime-averageOverhead;if(sleep<=0){sleep=1;}}else{sleep=1;}
   try{Thread.sleep(sleep);}catch(Exception e){}
   frameTime=System.currentTimeMillis() - rendered;
   // measure how much longer the sleep took than requested, averaged over the first samples
   if (sleep > 0 && overheadCount <= frameHistorySamples){
    ++overheadCount;
    // frameTime now holds the real sleep length, so a 28 ms request that took 33 ms gives 5,
    // capped to 3. Because the count check allows 0 through 20, 21 samples are taken.
    currentOverhead = frameTime - sleep; 
    currentOverhead = Math.min(currentOverhead,3);
    totalOverhead += currentOverhead;
    averageOverhead = totalOverhead / overheadCount;
   }
  }
 }
 private static void addFrameTime(long time) {
  // The pointer moves before the write, so after a reset the first time goes to slot 1. The ring
  // counts as full once slot 19 has been written.
  ++frameHistoryPointer;
  frameHistoryPointer %= frameHistorySamples;
  frameHistoryTimes[frameHistoryPointer] = time;
  if (frameHistoryPointer == (frameHistorySamples - 1))boolHistoryFull = true;
 }
 private static long getLatestTime() {
  return frameHistoryTimes[frameHistoryPointer];
 }
 private static long getOldestTime(){
  // In a full ring the slot after the newest is the oldest. Before that it still holds the reset
  // time.
  return frameHistoryTimes[(frameHistoryPointer + 1) % frameHistorySamples];
 }
 private static int getSampleSize() {
  // Twenty slots hold 19 intervals. Before the ring is full, the pointer equals the number of
  // frames since the reset, each measured from startTime.
  if (boolHistoryFull)return frameHistorySamples - 1;
  return frameHistoryPointer;
 }
 public final long getFrameRate() {
  long timeDifference = getLatestTime() - getOldestTime();
  long numSamples = getSampleSize();
  long fps;
  long seconds;
  // One millisecond is added to the span, as in getFrameRateMilli, so equal oldest and newest
  // times do not give a zero span.
  seconds=GameCanvas2.toFixedLong(timeDifference+1);
  seconds/=1000;
  fps=GameCanvas2.toFixedHighLong(numSamples);
  fps/=seconds;
  return fps;
 }
 public final long getFrameRateMilli() {
  long timeDifference = getLatestTime() - getOldestTime();
  long numSamples = getSampleSize();
  // The result is frames per second in thousandths. For example, 19 intervals over 949 ms give
  // 1000*1000*19/950 = 20000, which is 20.000 fps.
  return((1000*1000 * numSamples) / (timeDifference + 1));
 }
 public final void renderFrame() {
  try {
   // It returns before frameNumber advances, so the engine sees no new frame while paused, unless
   // the pause came from a key.
   if (GameCanvas2.paused&&!GameCanvas2.pausedFromKey)return;
   ++frameNumber;
   needUpdate=true;
   drawn=false;
   engine.updateFrame(frameNumber);
   // soft key labels are drawn into the info bar only when the commands changed
   if(!infoDrawn){
    infoGraphics.setColor(0xffffff);
    infoGraphics.fillRect(0,0,infoWidth,infoHeight);
    infoGraphics.setColor(0);
    if(GameCanvas2.softKeyLeft!=null){
     infoGraphics.drawString(GameCanvas2.softKeyLeft.getLabel(), 0,1, Graphics.TOP | Graphics.LEFT);
    }
    if(GameCanvas2.softKeyRight!=null){
     infoGraphics.drawString(GameCanvas2.softKeyRight.getLabel(), getWidth()-1,1, Graphics.TOP | Graphics.RIGHT);
    }
    infoDrawn = true;
   }
   engine.render(backGraphics);
   int dx = backGraphics.getTranslateX();
   int dy = backGraphics.getTranslateY();
   // The engine may leave a translation and a clip on backGraphics. Resetting them puts the info
   // bar at true screen coordinates and keeps it from being clipped.
   backGraphics.translate(-1 * dx, -1 * dy);
   backGraphics.setClip(0, 0, getWidth(), getHeight());
   // getScreenHeight is the canvas height minus infoHeight, so the bar fills the bottom strip
   // below the game area.
   backGraphics.drawImage(infoImage, 0, getScreenHeight(), Graphics.TOP | Graphics.LEFT);
   needUpdate=false;
   repaint();
   // serviceRepaints waits for paint, so the buffer is copied before the next frame updates it.
   // Clearing hidePending afterwards lets the next hide pause the game again.
   serviceRepaints();
   hidePending = false;
  } catch (Exception e) {
  }
 }
 public void paint(Graphics g) {
  if (fatalError != null) {
   g.setColor(0xffffff);
   g.fillRect(0,0,getWidth(),getHeight());
   g.setColor(0);
   g.drawString(fatalError, 0,0, Graphics.TOP | Graphics.LEFT);
  } else {
   // This skips the copy while a frame is being built and on repeated paints of the same frame.
   if (!needUpdate&&!drawn) {
    drawn=true;
    g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
   }
  }
 }
 public void keyPressed(int keyCode) {
  // Game actions are checked first; a key that maps to one returns here and never reaches the
  // number-key switch. Keys 1, 3, 7 and 9 set two directions at once.
  switch(getGameAction(keyCode)){
    case LEFT:
     GameCanvas2.setLeft(true);
     return;
    case RIGHT:
     GameCanvas2.setRight(true);
     return;
    case UP:
     GameCanvas2.setUp(true);
     return;
    case DOWN:
     GameCanvas2.setDown(true);
     return;
    case FIRE:
     GameCanvas2.setConfirm(true);
     return;
  }
  switch (keyCode) {
  case Canvas.KEY_NUM5:
   GameCanvas2.setConfirm(true);
   break;
  case Canvas.KEY_NUM1:
   GameCanvas2.setUp(true);
   GameCanvas2.setLeft(true);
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
   GameCanvas2.setDown(true);
   GameCanvas2.setRight(true);
   break;
  case Canvas.KEY_STAR:
  // Codes -6 and -7, like star and pound, send the current soft key command. They have no release
  // case.
  case -6:
   commandAction(GameCanvas2.softKeyLeft, null);
   break;
  case Canvas.KEY_POUND:
  case -7:
   commandAction(GameCanvas2.softKeyRight, null);
   break;
  }
 }
 public void keyReleased(int keyCode) {
  // This mirrors keyPressed, clearing the same flags.
  switch(getGameAction(keyCode)){
    case LEFT:
     GameCanvas2.setLeft(false);
     return;
    case RIGHT:
     GameCanvas2.setRight(false);
     return;
    case UP:
     GameCanvas2.setUp(false);
     return;
    case DOWN:
     GameCanvas2.setDown(false);
     return;
    case FIRE:
     GameCanvas2.setConfirm(false);
     return;
  }
  switch (keyCode) {
  case Canvas.KEY_NUM5:
   GameCanvas2.setConfirm(false);
   break;
  case Canvas.KEY_NUM1:
   GameCanvas2.setUp(false);
   GameCanvas2.setLeft(false);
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
   GameCanvas2.setDown(false);
   GameCanvas2.setRight(false);
   break;
  }
 }
 public final int getScreenWidth() {
  return getWidth();
 }
 public final int getScreenHeight() {
  return getHeight()-infoHeight;
 }
 public final void addSoftKey(Command command) {
  // The command itself is not stored. The labels are read from GameCanvas2.softKeyLeft and
  // softKeyRight when the next frame redraws the info bar.
  infoDrawn=false;
 }
 public void commandAction(Command command, Displayable arg1) {
  // Soft key presses from keyPressed pass a null Displayable, and the command is null if that soft
  // key is unset.
  GameCanvas2.onCommand(command);
 }
 public final void setFont(Font font) {
  // This sets the font on the shared back buffer, so createBuffers must have succeeded first.
  backGraphics.setFont(font);
 }
 public final GameCanvas2 getGame() {
  return engine;
 }
}
