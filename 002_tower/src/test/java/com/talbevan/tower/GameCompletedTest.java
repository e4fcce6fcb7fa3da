/*
 * Plays all eight levels by killing each boss in turn, then checks the closing message and the
 * result that is saved once the menu returns.
 */
package com.talbevan.tower;

import static com.talbevan.tower.Harness.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameCompletedTest {

  @Test
  public void afterTheEighthLevelTheGameEndsSavedAndTheMenuReturns() throws Exception {
    startMidlet("screenState");
    startGame();
    for (int level = 0; level < 8; level++) {
      // A copy is needed because the lambda below can only capture an effectively final variable.
      int next = level;
      await("level " + (level + 1), () -> game("level") == next && game("state") == 1);
      killBoss();
    }
    await("the game's end", () -> game("state") == 8);
    assertEquals(5, game("messageIndex"));
    int score = game("score");
    await("the menu", () -> GameMidlet.display.getCurrent() == GameMidlet.menuScreen);
    RecordStore rs = RecordStore.openRecordStore("towerdb", false);
    // The record holds the score in two bytes, high byte first, then the last level index, 7. For
    // example, a score of 1234 gives 4, 210, 7.
    assertArrayEquals(new byte[] {(byte) (score / 256), (byte) (score % 256), 7}, rs.enumerateRecords(null, null, false).nextRecord());
    rs.closeRecordStore();
  }
}
