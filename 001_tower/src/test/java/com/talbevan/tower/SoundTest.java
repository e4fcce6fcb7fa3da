/*
 * Checks the game's music and sound effects by counting the notes the stub synthesizer receives
 * over fixed intervals. All three jobs share one MIDlet. Each job ends back on the main menu with
 * sounds on, so the others still find the title music playing.
 */
package com.talbevan.tower;

import static com.talbevan.tower.Harness.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The sound jobs, heard through the stand-in synthesizer's note count. */
public class SoundTest {

  @BeforeClass
  public static void start() throws InterruptedException {
    startMidlet("state");
  }

  @Test
  public void theTitleMusicStartsWithTheMidletAndKeepsPlaying() throws Exception {
    assertTrue(notesIn(1500) > 0);
    assertTrue(notesIn(1500) > 0);
  }

  @Test
  public void aGameStopsTheTitleMusicAndItsEndStartsIt() throws Exception {
    startGame();
    assertEquals(0, notesIn(1500));
    quitGame();
    assertTrue(notesIn(1500) > 0);
  }

  @Test
  public void fireSendsItsNotesOnlyWithSoundsOn() throws Exception {
    // Down, then Select, opens the settings. Select again turns the first row, sounds, off, and
    // Back returns to the main menu with its first row selected.
    menuKeys(Canvas.KEY_NUM8, -7, -7, -6);
    assertFalse(GameMidlet.menuScreen.options[0]);
    startGame();
    assertEquals(0, notesAfter(() -> press(Canvas.KEY_NUM5), 1500));
    quitGame();
    menuKeys(Canvas.KEY_NUM8, -7, -7, -6);
    startGame();
    // The pause keeps notes sent around the start of play out of the count for the shot.
    Thread.sleep(300);
    assertTrue(notesAfter(() -> press(Canvas.KEY_NUM5), 1000) > 0);
    quitGame();
  }
}
