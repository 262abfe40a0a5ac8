/*
 * Follows play from the menu through the intro and the map walk into level 1. It also checks the
 * exit to the bonus level, whose door leads on, and the in-game menu's continue, level select and
 * new game.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlayTest extends GameHarness
{
   @Test
   public void playRunsTheIntroThenTheMapWalkThenLevelOne() throws Exception
   {
      menu(0);
      waitShown(game);
      tickUntil(200, () -> game.screen instanceof CutsceneScreen);
      int presses = 0;
      for( ; presses<30 && !(game.screen instanceof MapWalk); presses++ )
      {
         softKey(-6);
         tick(40);
      }
      // The intro needs at least seven left soft key presses 40 frames apart. After that the map
      // walk waits for a key instead of moving on by itself.
      assertTrue("presses: " + presses, presses >= 7 && game.screen instanceof MapWalk);
      tick(10);
      assertTrue(game.screen instanceof MapWalk);
      anyKey();
      tickUntil(200, () -> game.screen instanceof GameScreen);
      GameScreen level = (GameScreen) game.screen;
      assertTrue(level.player.sprites == level.yogiFrames);
      assertEquals(4, level.state);
      playing(level);
   }

   @Test
   public void theExitLeadsToTheBonusLevelWhoseDoorLeadsOn() throws Exception
   {
      GameScreen level = startGame();
      level.startLevel(1);
      playing(level);
      place(level, 1, 0, 0);
      // On level 2, walking left from column 1, row 0 takes the exit into the 31-row bonus level,
      // where the arrow sprite shows at once.
      walk(Canvas.LEFT, 10, () -> level.mapRows == 31);
      assertTrue(game.sprites.contains(level.arrowSprite));
      // A life lost here restarts the bonus level with the same bear and door
      playing(level);
      // Opening row 30, the bottom row, under column 6 makes the fall cost a life.
      level.tileMap[6][30] = GameScreen.emptyTileId;
      place(level, 6, 29, 2);
      tickUntil(20, () -> level.state == 3);
      playing(level);
      assertTrue(level.player.sprites == level.boboFrames);
      place(level, 6, 29, 0);
      level.player.facing = 8;
      // Walking right from column 6, row 29 brings lives back to 2 and clears starPositions. The
      // door then leads on to a 16-column level on the same GameScreen.
      walk(Canvas.RIGHT, 10, () -> level.lives == 2);
      assertTrue(level.starPositions == null);
      walk(Canvas.RIGHT, 20, () -> level.state == 6);
      tickUntil(300, () -> level.mapColumns == 16);
      assertTrue(game.screen == level);
   }

   @Test
   public void theInGameMenuContinuesSelectsALevelAndStartsANewGame() throws Exception
   {
      GameScreen level = startGame();
      playing(level);
      walk(Canvas.RIGHT, 10, () -> level.player.left == 32);
      softKey(-6);
      waitShown(MainMenu.mainMenu);
      command(MainMenu.mainMenu, GameScreen.continueCommand);
      waitShown(game);
      tick(2);
      // Continue resumes where play stopped, at x 32 in state 1.
      assertEquals(32, level.player.left);
      assertEquals(1, level.state);

      // Another screen hides the canvas: the menu shows instead
      game.display.setCurrent(new Form("call"));
      waitShown(MainMenu.mainMenu);
      choose(MainMenu.mainMenu, 1);
      waitUntil(() -> game.display.getCurrent() instanceof List && game.display.getCurrent() != MainMenu.mainMenu);
      // The first entry of the level list restarts level 1, with the bear back at x 16.
      choose((List) game.display.getCurrent(), 0);
      waitShown(game);
      tickUntil(5, () -> game.screen instanceof MapWalk);
      anyKey();
      tickUntil(5, () -> game.screen == level);
      assertEquals(16, level.player.left);

      playing(level);
      // The right soft key during play also opens the menu, and choosing Play there starts a new
      // game with the intro.
      softKey(-7);
      choose(MainMenu.mainMenu, 0);
      tickUntil(200, () -> game.screen instanceof CutsceneScreen);
   }
}
