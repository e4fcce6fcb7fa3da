package com.talbevan.tower;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

import com.talbevan.tower.stubs.StubSynthProvider;

/** Runs the real MIDlet in MicroEmulator's headless runner, drives its keys and reads its state. */
public class Harness {

  /** Starts the MIDlet in this JVM and waits for the splash to end in the main menu. */
  public static void startMidlet(String menuState) throws InterruptedException {
    launch();
    // The state field's name differs between builds; 1 is the main menu.
    await("the main menu", () -> num(GameMidlet.menuScreen, menuState) == 1);
  }

  public static void launch() {
    // The system class loader lets the tests see the same GameMidlet statics the running MIDlet
    // sets.
    Headless.main(new String[] {"--usesystemclassloader", "com.talbevan.tower.GameMidlet"});
  }

  public static Object get(Object o, String name) {
    try {
      // Only the object's own class is searched, not its superclasses; setAccessible opens private
      // fields.
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
    } catch (ReflectiveOperationException e) {
      // A missing or renamed field fails the test rather than the run.
      throw new AssertionError(e);
    }
  }

  public static int num(Object o, String name) {
    // The field must hold an int; any other type throws ClassCastException here.
    return (Integer) get(o, name);
  }

  public static int game(String name) {
    return num(GameMidlet.gameScreen, name);
  }

  public static void await(String what, BooleanSupplier done) throws InterruptedException {
    // Polls every 5 ms and fails after 20 s; the condition is checked before each timeout check.
    for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(5))
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
  }

  public static void menuKeys(int... keys) {
    for (int k : keys)
      GameMidlet.menuScreen.keyPressed(k);
  }

  /** Notes the stand-in synthesizer receives in the given time. */
  public static int notesIn(long ms) throws InterruptedException {
    return notesAfter(() -> {}, ms);
  }

  /** Notes the stand-in synthesizer receives from the action on, in the given time. */
  public static int notesAfter(Runnable action, long ms) throws InterruptedException {
    // The count is shared by the whole JVM, so any notes in the window count, not just the
    // action's.
    int before = StubSynthProvider.notes();
    action.run();
    Thread.sleep(ms);
    return StubSynthProvider.notes() - before;
  }

  /** Select on "Start game", then on the first row if the level list opened; waits for play. */
  public static void startGame() throws InterruptedException {
    menuKeys(-7);
    // The game's state is still 0 while the level list shows, so a second Select takes its first
    // row.
    if (game("state") == 0)
      menuKeys(-7);
    await("play", () -> game("state") == 1);
  }

  /** Right soft key, then yes: the game saves its result and shows the menu. */
  public static void quitGame() throws InterruptedException {
    // -7 asks to quit and -6 answers yes.
    press(-7);
    press(-6);
    await("the menu", () -> GameMidlet.display.getCurrent() == GameMidlet.menuScreen);
  }

  /** Holds LEFT or RIGHT until the hero stands at the given angle. */
  public static void walk(int key, int angle) throws InterruptedException {
    press(key);
    // The angle must be hit exactly, so a hero that passes it between polls times the wait out.
    await("angle " + angle, () -> game("heroAngle") == angle);
    GameMidlet.gameScreen.keyReleased(key);
  }

  public static void press(int key) {
    GameMidlet.gameScreen.keyPressed(key);
  }

  /** Climbs the stairs to the lift and rides it up. */
  public static void rideLift() throws InterruptedException {
    walk(Canvas.KEY_NUM6, 130);
    press(Canvas.KEY_NUM2);
    await("the lift's top", () -> game("heroY") == 48);
  }

  /** From the lift's top, walks to the door and goes through it to its pair. */
  public static void passDoor() throws InterruptedException {
    walk(Canvas.KEY_NUM6, 165);
    press(Canvas.KEY_NUM2);
    await("the paired door", () -> game("doorStep") == -1 && game("heroY") == 72);
  }

  /** State of the level's enemy i: 0 alive, -1 gone. */
  public static int enemy(int i) {
    // Indexed by level, then by enemy; slot 3 holds the enemy's state.
    return GameMidlet.gameScreen.enemies[game("level")][i][3];
  }

  /** Plays the current level from its start: the lift, the door, the red ball, then the boss. */
  public static void killBoss() throws InterruptedException {
    rideLift();
    passDoor();
    walk(Canvas.KEY_NUM6, 247);
    press(Canvas.KEY_NUM5);
    await("the red ball's death", () -> enemy(1) == -1);
    walk(Canvas.KEY_NUM6, 307);
    press(Canvas.KEY_NUM5);
  }
}
