package unnamed;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SESoftButton;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The phone for the tests: MicroEmulator without a window, running a MIDlet of the suite. Keys
 * go in through the phone's own buttons, as a user presses them.
 */
final class Phone {

  /** Starts the MIDlet; extra emulator arguments (such as "--rms", "file") come first. */
  static void start(String midlet, String... args) {
    String[] all = new String[args.length + 3];
    System.arraycopy(args, 0, all, 0, args.length);
    all[args.length] = "--appclassloader";
    all[args.length + 1] = "system";
    all[args.length + 2] = midlet;
    Headless.main(all);
  }

  static J2SEButton button(String name) {
    for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
      J2SEButton b = (J2SEButton) e.nextElement();
      if (b.getName().equals(name))
        return b;
    }
    throw new IllegalArgumentException(name);
  }

  /** Holds a button down for a while (the game samples its keys once a frame). */
  static void hold(String name, long ms) throws InterruptedException {
    J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    J2SEButton b = button(name);
    im.buttonPressed(b, '\0');
    Thread.sleep(ms);
    im.buttonReleased(b, '\0');
    Thread.sleep(100);
  }

  /** Types on the computer's keyboard into the phone, as in the emulator's window. */
  static void type(String text) throws InterruptedException {
    J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    for (char c : text.toCharArray()) {
      // a digit's own key, or the key that carries the character
      J2SEButton key = null;
      for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
        J2SEButton b = (J2SEButton) e.nextElement();
        if (Character.isDigit(c) ? b.getName().equals(String.valueOf(c)) : key == null && b.isChar(c, im.getInputMode()))
          key = b;
      }
      im.buttonPressed(key, c);
      im.buttonReleased(key, c);
      Thread.sleep(100);
    }
  }

  static void press(String name) throws InterruptedException {
    hold(name, 150);
  }

  /** Waits for a soft key to show this label. */
  static void awaitSoft(String label) throws Exception {
    await("the soft key " + label, 5, () -> softLabels().contains(label));
  }

  /** Presses the soft key that shows this label, once it shows. */
  static void soft(String label) throws Exception {
    awaitSoft(label);
    for (Enumeration e = DeviceFactory.getDevice().getSoftButtons().elements(); e.hasMoreElements();) {
      J2SESoftButton b = (J2SESoftButton) e.nextElement();
      Command c = b.getCommand();
      if (c != null && c.getLabel().equals(label)) {
        press(b.getName());
        return;
      }
    }
  }

  /** The labels on the phone's soft keys. */
  static java.util.List<String> softLabels() {
    java.util.List<String> labels = new java.util.ArrayList<String>();
    for (Enumeration e = DeviceFactory.getDevice().getSoftButtons().elements(); e.hasMoreElements();) {
      Command c = ((J2SESoftButton) e.nextElement()).getCommand();
      if (c != null)
        labels.add(c.getLabel());
    }
    return labels;
  }

  /** Picks the item with this label on the current List. */
  static void pick(String label) throws Exception {
    javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
    int item = 0;
    while (!list.getString(item).equals(label))
      item++;
    while (list.getSelectedIndex() != item)
      press(list.getSelectedIndex() < item ? "DOWN" : "UP");
    press("SELECT");
  }

  /** The text an Alert or a Form shows. */
  static String text() {
    if (current() instanceof javax.microedition.lcdui.Alert)
      return ((javax.microedition.lcdui.Alert) current()).getString();
    javax.microedition.lcdui.Form f = (javax.microedition.lcdui.Form) current();
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < f.size(); i++)
      if (f.get(i) instanceof javax.microedition.lcdui.StringItem)
        s.append(((javax.microedition.lcdui.StringItem) f.get(i)).getText());
    return s.toString();
  }

  /** Waits for a screen with this title. */
  static void awaitTitle(String title) throws Exception {
    await("the screen " + title, 10, () -> current() != null && title.equals(current().getTitle()));
  }

  static Displayable current() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
  }

  /** What the phone's screen shows. */
  static BufferedImage screen() {
    J2SEMutableImage img = (J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
    return img == null ? null : (BufferedImage) img.getImage();
  }

  static Object get(Class c, String field) throws Exception {
    Field f = c.getDeclaredField(field);
    f.setAccessible(true);
    return f.get(null);
  }

  static int state() throws Exception {
    return (Integer) get(GameCanvas2.class, "currentState");
  }

  /** Waits until the condition holds, or fails after the given seconds. */
  static void await(String what, int seconds, Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(50);
    }
  }

  /** Starts the game and waits for its main menu. */
  static void startGame(String... args) throws Exception {
    start("unnamed.Startup", args);
    awaitState(3, 30);
  }

  /** Picks an item of the main menu: 0 play, 1 register a name, 2 retrieve it, 3 high scores. */
  static void menu(int item) throws Exception {
    awaitState(3, 5);
    for (int i = 0; i < 5 && (Integer) get(GameCanvas2.class, "selectedIndex") != item; i++)
      press("DOWN");
    press("SELECT");
  }

  /** From the main menu: Play, the help pages, the level load, the battle. */
  static void newGame() throws Exception {
    press("SELECT");
    awaitState(15, 5);
    press("SELECT");
    awaitState(23, 5);
    while (state() == 23)
      press("SELECT");
    awaitState(5, 30);
  }

  /** The first entity of the level of this type. */
  static int entity(int type) {
    for (int i = 0; i < EntityWorld.entityCount; i++)
      if (EntityWorld.type[i] == type)
        return i;
    throw new AssertionError("no entity of type " + type);
  }

  /** Drives the tank with the arrow keys, along y, then along x, or the other way round. */
  static void driveTo(int x, int y, boolean xFirst) throws InterruptedException {
    if (xFirst)
      driveTo(x, Tank.screenY, false);
    approach(y, "DOWN", "UP", false);
    approach(x, "RIGHT", "LEFT", true);
  }

  /** The tank is heavy: it is driven on while far, left to roll out, then nudged. */
  private static void approach(int to, String more, String less, boolean alongX) throws InterruptedException {
    for (int d; Math.abs(d = to - (alongX ? Tank.screenX : Tank.screenY)) > 5;) {
      hold(d > 0 ? more : less, Math.abs(d) > 90 ? 100 : 150);
      if (Math.abs(d) <= 90)
        settle();
    }
    settle();
  }

  /** Waits until the tank has come to rest. */
  static void settle() throws InterruptedException {
    int x, y;
    do {
      x = Tank.screenX;
      y = Tank.screenY;
      Thread.sleep(300);
    } while (x != Tank.screenX || y != Tank.screenY);
  }

  /**
   * Drives up to the entity from the left (dy 0) or from above (dx 0), locks on with fire, waits
   * for the condition and, back in the battle, lets go of the lock.
   */
  static void shoot(int id, int dx, int dy, String what, Callable<Boolean> done) throws Exception {
    driveTo(EntityWorld.getX(id) - dx, EntityWorld.getY(id) - dy, dx == 0);
    // turn to face it
    int facing = dx != 0 ? 0 : 90 << 10;
    while (Math.abs(MathUtil.angleDiff(Tank.heading, facing)) > 5 << 10)
      hold(dx != 0 ? "RIGHT" : "DOWN", 60);
    press("SELECT");
    await(what, 20, done);
    if (Tank.hasTarget && state() == 5)
      press("SELECT");
  }

  /** The view's frame rate, read right after its timing was reset, as the engine may. */
  static long rateAfterReset() {
    Screen view = (Screen) current();
    view.resetTiming();
    return view.getFrameRateMilli();
  }

  static void awaitState(int state, int seconds) throws Exception {
    await("state " + state, seconds, () -> state() == state);
  }
}
