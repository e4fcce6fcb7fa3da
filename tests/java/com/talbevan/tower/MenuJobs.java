/*
 * Holds the menu checks shared by both games, which differ only in the menu's field names and its
 * on and off labels passed in by each subclass. The jobs send key codes straight to the one
 * MenuScreen and read its private fields by reflection through the harness. Every job after the
 * first starts on the main menu with its first row selected and leaves it that way, as the next
 * job's key counts assume: Start game, Settings, Help, High score, Exit. The b jobs save results,
 * and their maxima carry into the jobs that follow.
 */
package com.talbevan.tower;

import static com.talbevan.tower.Harness.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The menu jobs, run by each suite against its own MenuScreen. One MIDlet serves the class, so
 * the jobs run in name order: the splash first, those that store a result late, Exit last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public abstract class MenuJobs {
  /**
   * These hold the names of the menu state, selected row, label lists and high score fields, and
   * the label suffixes that mark a setting on or off.
   */
  private final String state, selected, items, score, on, off;

  protected MenuJobs(String state, String selected, String items, String score, String on, String off) {
    this.state = state;
    this.selected = selected;
    this.items = items;
    this.score = score;
    this.on = on;
    this.off = off;
  }

  /**
   * Only launches the MIDlet and does not wait, so a1 can still see the splash (state 0) before
   * the main menu.
   */
  @BeforeClass
  public static void start() {
    launch();
  }

  private int menu(String field) {
    return num(GameMidlet.menuScreen, field);
  }

  /**
   * The label lists are indexed by list: 1 holds the settings rows and 2 the level rows.
   */
  private String label(int list, int row) {
    return ((String[][]) get(GameMidlet.menuScreen, items))[list][row];
  }

  @Test
  public void a1SplashEndsInMainMenu() throws Exception {
    assertEquals(0, menu(state));
    assertSame(GameMidlet.menuScreen, GameMidlet.display.getCurrent());
    await("the main menu", () -> menu(state) == 1);
    assertEquals(0, menu(selected));
  }

  @Test
  public void a2UpAndDownMoveTheSelection() {
    // From row 0, down twice reaches row 2. The second up from row 1 must stop at row 0 rather
    // than wrap to the last row.
    menuKeys(Canvas.KEY_NUM8, Canvas.KEY_NUM8);
    assertEquals(2, menu(selected));
    menuKeys(Canvas.KEY_NUM2);
    assertEquals(1, menu(selected));
    menuKeys(Canvas.KEY_NUM2, Canvas.KEY_NUM2);
    assertEquals(0, menu(selected));
  }

  @Test
  public void a3SettingsToggleALabelAndBackReturns() {
    menuKeys(Canvas.KEY_NUM8, -7, Canvas.KEY_NUM8);
    assertEquals(2, menu(state));
    assertTrue(label(1, 1).endsWith(" " + on));
    // In the settings, fire and Select both toggle the selected row, and the options array follows
    // its label.
    menuKeys(Canvas.KEY_NUM5);
    assertTrue(label(1, 1).endsWith(" " + off));
    assertFalse(GameMidlet.menuScreen.options[1]);
    menuKeys(-7);
    assertTrue(label(1, 1).endsWith(" " + on));
    menuKeys(-6);
    assertEquals(1, menu(state));
  }

  @Test
  public void a4HelpScrollsDownToItsEndAndBackUp() {
    menuKeys(Canvas.KEY_NUM8, Canvas.KEY_NUM8, -7);
    assertEquals(3, menu(state));
    menuKeys(Canvas.KEY_NUM2);
    // Help text starts at offset 0, which up cannot raise. Each down moves the text 10 pixels up.
    assertEquals(0, menu("textScroll"));
    menuKeys(Canvas.KEY_NUM8, Canvas.KEY_NUM8);
    assertEquals(-20, menu("textScroll"));
    menuKeys(Canvas.KEY_NUM2);
    assertEquals(-10, menu("textScroll"));
    for (int i = 0; i < 100; i++)
      menuKeys(Canvas.KEY_NUM8);
    int end = menu("textScroll");
    int lines = ((Vector) get(GameMidlet.menuScreen, "wrappedLines")).size();
    int lineHeight = ((Font) get(GameMidlet.menuScreen, "font")).getHeight() + 2;
    // A hundred downs must stop where the last line's bottom lies within textHeight and less than
    // 10 above it. For example, 30 lines of 12 pixels against a height of 200 leave an offset of
    // -160.
    assertTrue(end + lines * lineHeight <= menu("textHeight"));
    assertTrue(end + lines * lineHeight > menu("textHeight") - 10);
    menuKeys(-7);
    assertEquals(1, menu(state));
  }

  @Test
  public void a5SoundsOffStopsTheTitleMusicAndOnStartsIt() throws Exception {
    menuKeys(Canvas.KEY_NUM8, -7, -7);
    assertTrue(label(1, 0).endsWith(" " + off));
    // The pause keeps notes sent before the stop out of the count.
    Thread.sleep(300);
    assertEquals(0, notesIn(1500));
    menuKeys(-7);
    assertTrue(label(1, 0).endsWith(" " + on));
    assertTrue(notesIn(1500) > 0);
    menuKeys(-6);
  }

  @Test
  public void a6StartGameWithNoLevelReachedOpensLevelOne() throws Exception {
    menuKeys(-7);
    await("the game screen", () -> GameMidlet.display.getCurrent() == GameMidlet.gameScreen);
    assertEquals(0, game("level"));
    assertEquals(7, game("state"));
    quitGame();
    assertEquals(1, menu(state));
  }

  @Test
  public void b1HighscoreShowsTheStoredScore() {
    GameMidlet.menuScreen.saveHighscore(1234, 0);
    menuKeys(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, -7);
    assertEquals(4, menu(state));
    assertTrue(((Vector) get(GameMidlet.menuScreen, "wrappedLines")).elementAt(0).toString().endsWith(": 1234"));
    menuKeys(-6);
    assertEquals(1, menu(state));
  }

  @Test
  public void b2StartGameWithALevelReachedOpensTheLevelList() throws Exception {
    // A max level of 2 makes Start game open the level list (state 5), whose row 2 reads Level 3.
    // Fire on that row starts level 2.
    GameMidlet.menuScreen.saveHighscore(0, 2);
    menuKeys(-7);
    assertEquals(5, menu(state));
    assertEquals("Level 3", label(2, 2));
    menuKeys(-6);
    assertEquals(1, menu(state));
    menuKeys(-7, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
    await("the game screen", () -> GameMidlet.display.getCurrent() == GameMidlet.gameScreen);
    assertEquals(2, game("level"));
    quitGame();
  }

  @Test
  public void b3ASavedResultIsReadBackByANewMenu() throws Exception {
    GameMidlet.menuScreen.saveHighscore(2000, 3);
    RecordStore rs = RecordStore.openRecordStore("towerdb", false);
    // Saves are expected to rewrite a single record rather than add new ones.
    assertEquals(1, rs.getNumRecords());
    rs.closeRecordStore();
    // A new MenuScreen is expected to read the stored record back when it is built.
    MenuScreen fresh = new MenuScreen((GameMidlet) GameMidlet.midlet);
    assertEquals(2000, num(fresh, score));
    assertEquals(3, fresh.maxLevel);
  }

  @Test
  public void b4EachSavedFieldKeepsItsOwnMaximum() throws Exception {
    int best = menu(score);
    // Score and level keep separate maxima. The first save raises only the level and the second
    // only the score, so a best of 2000 gives the record 7, 209, 5.
    GameMidlet.menuScreen.saveHighscore(best - 1, 5);
    GameMidlet.menuScreen.saveHighscore(best + 1, 4);
    RecordStore rs = RecordStore.openRecordStore("towerdb", false);
    byte[] record = rs.enumerateRecords(null, null, false).nextRecord();
    rs.closeRecordStore();
    assertArrayEquals(new byte[] {(byte) ((best + 1) / 256), (byte) ((best + 1) % 256), 5}, record);
    assertEquals(best + 1, menu(score));
    assertEquals(5, GameMidlet.menuScreen.maxLevel);
  }

  @Test
  public void z9ExitEndsTheMidlet() {
    assertSame(GameMidlet.midlet, MIDletBridge.getCurrentMIDlet());
    // Exit is the fifth row. This job's name puts it last, because the MIDlet is gone afterwards.
    menuKeys(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, -7);
    assertNotSame(GameMidlet.midlet, MIDletBridge.getCurrentMIDlet());
  }
}
