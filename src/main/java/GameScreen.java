/*
 * Declares what a game screen exposes: pause and resume, lives, score and time values, sound,
 * font, soft-key commands, its game canvas and Startup.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

public interface GameScreen {
   int getLives();

   int getScore();

   void pause();

   void setSoundEnabled(boolean enabled);

   long getStartTime();

   long getElapsedTime();

   void resume();

   void addSoftKey(Command command);

   void removeCommand(Command command);

   void setFont(Font font);

   unnamed.GameCanvas2 getGame();

   void setStartup(Startup startup);

   void setTime(long time);
}
