package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Contract for a displayable screen: its size, frame timing and rate, soft keys, font, and the
 * GameCanvas2 it shows.
 */
public interface Screen
{

  public int getScreenWidth();

  public int getScreenHeight();

  public void resetTiming();

  public void setThrottle(boolean throttle);

  public long getFrameRate();

  public long getFrameRateMilli();

  public void exit();

  public void addSoftKey(Command command);

  public void removeCommand(Command command);

  public void setFont(Font font);

  public GameCanvas2 getGame();

  public void show(MIDlet midlet);

  public void setFramePeriod(long period);

}
