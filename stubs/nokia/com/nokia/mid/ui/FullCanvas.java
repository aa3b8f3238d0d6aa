/*
 * Stand-in for the Nokia UI API's full-screen canvas (com.nokia.mid.ui.FullCanvas), which no
 * registry serves. It holds only what the game's Nokia views use: a Canvas that takes the whole
 * screen, so the soft keys reach keyPressed as raw key codes. The game jar does not carry it; on
 * the emulator's classpath it makes the emulator a Nokia phone.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
