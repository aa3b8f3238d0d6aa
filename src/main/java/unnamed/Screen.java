package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Contract for a displayable screen: score, level, pause and timing, commands, font, and the
 * GameCanvas it shows.
 */
public interface Screen
{

  public int getScore();

  public int getLevel();

  public void reset();

  public void setPaused(boolean pause);

  public long getElapsedTime();

  public long getStartTime();

  public void tick();

  public void addCommand2(Command command);

  public void removeCommand(Command command);

  public void setFont(Font font);

  public GameCanvas2 getCurrentScreen();

  public void show(MIDlet midlet);

  public void setDelay(long duration);

}
