/*
 * Plays the first level through its keys in one MIDlet. Each job starts a game from the main menu,
 * moves the hero to fixed angles on the tower and reads the game screen's state, score, lives and
 * level by reflection. It then quits back to the menu, which saves a result. The jobs share that
 * saved result, so their order matters: b3 reaches the second level and saves it before c1 picks
 * it from the level list.
 */
package com.talbevan.tower;

import static com.talbevan.tower.Harness.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The play jobs, each a game started from the menu and ended back in it. They run in name order,
 * so that the first result saved is the soft keys' one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

  @BeforeClass
  public static void start() throws InterruptedException {
    startMidlet("screenState");
  }

  @Test
  public void a1TheIntroAndRocketEndInPlay() throws Exception {
    // Start game opens play at once, with no level list, so the game shows its intro (state 7).
    // The rocket (state 9) follows before play (state 1).
    menuKeys(-7);
    assertEquals(7, game("state"));
    await("the rocket", () -> game("state") == 9);
    await("the rocket's flight", () -> game("rocketX") > 0);
    await("play", () -> game("state") == 1);
    quitGame();
  }

  @Test
  public void b1LeftAndRightWalkRoundAndAHigherStairIsClimbed() throws Exception {
    startGame();
    walk(Canvas.KEY_NUM6, 65);
    // Walking right to angle 65 climbs one stair, to height 16, for 3 points.
    assertEquals(16, game("heroY"));
    assertEquals(3, game("score"));
    // Walking back to 40 turns the hero (facing 1) and drops him to height 8. The 3 points are
    // kept.
    walk(Canvas.KEY_NUM4, 40);
    assertEquals(1, game("facing"));
    assertEquals(8, game("heroY"));
    assertEquals(3, game("score"));
    quitGame();
  }

  @Test
  public void b2UpRidesALiftAndCarriesThroughADoor() throws Exception {
    startGame();
    rideLift();
    passDoor();
    // The door at 165 leads to its pair, where the hero comes out at angle 207.
    assertEquals(207, game("heroAngle"));
    quitGame();
  }

  @Test
  public void b3FireKillsTheRedBallAndTheBossEndsTheLevel() throws Exception {
    startGame();
    int level = game("level");
    rideLift();
    passDoor();
    walk(Canvas.KEY_NUM6, 247);
    int score = game("score");
    press(Canvas.KEY_NUM5);
    await("the red ball's death", () -> enemy(1) == -1);
    assertEquals(score + 5, game("score"));
    walk(Canvas.KEY_NUM6, 307);
    score = game("score");
    // The shot at 307 kills the boss for 50 points. The exit rocket (state 10) follows, then the
    // level-completed message (state 4, message 2), then the next level's intro (state 7).
    press(Canvas.KEY_NUM5);
    await("the exit rocket", () -> game("state") == 10);
    assertEquals(score + 50, game("score"));
    await("level completed", () -> game("state") == 4 && game("messageIndex") == 2);
    await("the next level", () -> game("level") == level + 1 && game("state") == 7);
    quitGame();
  }

  @Test
  public void b4TheShotPassesThroughTheEnemyThatCannotBeShot() throws Exception {
    startGame();
    rideLift();
    walk(Canvas.KEY_NUM6, 160);
    int score = game("score");
    press(Canvas.KEY_NUM5);
    // The first enemy must still be alive, and the score unchanged, once the shot has flown to
    // angle 40.
    await("the shot's end", () -> game("shotAngle") >= 40);
    assertEquals(0, enemy(0));
    assertEquals(score, game("score"));
    quitGame();
  }

  @Test
  public void b5EnemiesAndWaterCostAndTheLastLifeEndsTheGame() throws Exception {
    startGame();
    rideLift();
    walk(Canvas.KEY_NUM6, 165);
    int score = game("score");
    // Holding right from 165 walks into an enemy. The touch sets hitStep and costs 10 points.
    press(Canvas.KEY_NUM6);
    await("the enemy's touch", () -> game("hitStep") != -1);
    GameMidlet.gameScreen.keyReleased(Canvas.KEY_NUM6);
    assertEquals(score - 10, game("score"));
    await("the knock down", () -> game("heroY") < 48);
    await("the water", () -> game("lives") == 2 && game("state") == 1);
    for (int lives = 1; lives >= 0; lives--) {
      // Each walk left to 355 leads into the water. The wait lasts until a life is gone and the
      // game has left state 2. Losing the last life ends the game with message 1 in state 3.
      walk(Canvas.KEY_NUM4, 355);
      int left = lives;
      await("the water", () -> game("lives") == left && game("state") != 2);
    }
    assertEquals(1, game("messageIndex"));
    assertEquals(3, game("state"));
    // No quit is needed, because the game over returns to the menu itself. The expected best
    // assumes the water left the score as the touch left it.
    int best = Math.max(score - 10, GameMidlet.menuScreen.highScore);
    await("the menu", () -> GameMidlet.display.getCurrent() == GameMidlet.menuScreen);
    assertEquals(best, GameMidlet.menuScreen.highScore);
  }

  @Test
  public void a2SoftKeysPauseAndAskToQuit() throws Exception {
    startGame();
    // The left soft key pauses play (state 6) and freezes the tick counter. Pressing it again
    // resumes.
    press(-6);
    assertEquals(6, game("state"));
    int tick = game("tick");
    Thread.sleep(200);
    assertEquals(tick, game("tick"));
    press(-6);
    assertEquals(1, game("state"));
    // The right soft key asks whether to quit (state 5). Pressing it again answers no, while
    // quitGame's left soft key answers yes.
    press(-7);
    assertEquals(5, game("state"));
    press(-7);
    assertEquals(1, game("state"));
    walk(Canvas.KEY_NUM6, 65);
    quitGame();
    // This holds only if the one result saved before, by a1, is below 3.
    assertEquals(3, GameMidlet.menuScreen.highScore);
  }

  @Test
  public void c1StartingALevelReleasesTheLevelLoadedBefore() throws Exception {
    // The level saved by b3 opens the level list. Down and Select then pick its second row, level
    // index 1.
    menuKeys(-7, Canvas.KEY_NUM8, -7);
    await("play", () -> game("state") == 1);
    assertEquals(1, game("level"));
    quitGame();
    startGame();
    assertEquals(0, game("level"));
    // Starting level 0 must leave the stairs of level 1, loaded before, empty.
    assertEquals(0, GameMidlet.gameScreen.stairs[1].length);
    quitGame();
  }
}
