/*
 * Builds the menu canvas and the game canvas once, shares them and the Display through static
 * fields that the screens use to switch between each other, and shows the menu first; exit clears
 * the current displayable before reporting the MIDlet destroyed.
 */
package com.talbevan.tower;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet{
  public static GameScreen gameScreen;
  
  public static MenuScreen menuScreen;
  
  public static Display display;
  public static MIDlet midlet = null;
  public GameMidlet() {
    midlet = this;
    display = Display.getDisplay(this);
    menuScreen = new MenuScreen(this);
    display.setCurrent(menuScreen);
    gameScreen = new GameScreen();
  }

  public final void exit() {
    destroyApp(false);
    notifyDestroyed();
  }

  public final void startApp() {

  }

  public final void pauseApp() {

  }

  protected final void destroyApp(boolean unconditional) {
    Display.getDisplay(this).setCurrent(null);
  }
}
