/*
 * Plays the real game on the built levels, stepping frames by hand, and checks walking, digging,
 * rangers, pickups, the door and lives. Cells are 16 pixels, so column c, row r sits at pixel
 * (16c, 16r). Most tests begin at level 1 in its ready state through startGame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LevelTest extends GameHarness
{
   /**
    * Tile ids as held in tileMap: a refilled hole turns back into BRICK, and PICKUP is one a
    * ranger can carry.
    */
   static final byte BRICK = 0, PICKUP = 7;

   @Test
   public void everyLevelAndTheTextsLoadFromTheBuiltResources() throws Exception
   {
      assertEquals(33, TextResources.texts.length);
      String[] labels = { "Play", "Select level", "High scores", "Settings", "Help", "About", "Exit" };
      for( int i=0; i<labels.length; i++ )
         assertEquals(labels[i], MainMenu.mainMenu.getString(i));

      GameScreen level = startGame();
      // Loads levels 0 to 14 on one GameScreen. Each must place a bear, a ranger and a door
      // sprite, and must have a cell with flag 4, the flag clearLevel treats as a pickup.
      for( int n=0; n<=14; n++ )
      {
         level.startLevel(n);
         int pickups = 0;
         for( int c=0; c<level.mapColumns; c++ )
            for( int r=0; r<level.mapRows; r++ )
               if( level.hasTileFlag((byte) 4, c, r) )
                  pickups++;
         assertTrue("level " + n, level.player != null && pickups > 0 && level.rangers.size() > 0);
         assertTrue("level " + n, game.sprites.contains(level.doorSprite));
      }
      // The last level loaded, level 14, must be at least 31 rows tall.
      assertTrue(level.mapRows >= 31);
   }

   // Level 1 with its ranger walled in where it stands
   private GameScreen levelOneWithRangerWalledIn() throws Exception
   {
      GameScreen level = startGame();
      wallInRangers(level);
      playing(level);
      return level;
   }

   @Test
   public void theBearWalksClimbsHangsFallsAndCollects() throws Exception
   {
      GameScreen level = levelOneWithRangerWalledIn();
      Player bear = level.player;
      // From (16, 112) the bear goes right to x 80 and up to y 16. It walks left along that row
      // for two pickups at 2500 each. It then goes down to y 64 and hangs left (state 3) for a
      // third pickup, and drops to y 80.
      walk(Canvas.RIGHT, 30, () -> bear.left == 80);
      walk(Canvas.UP, 40, () -> bear.top == 16);
      assertEquals(1, bear.state);
      walk(Canvas.LEFT, 30, () -> bear.left == 16);
      assertEquals(2 * 2500, GameScreen.score);
      walk(Canvas.RIGHT, 30, () -> bear.left == 80);
      walk(Canvas.DOWN, 30, () -> bear.top == 64);
      walk(Canvas.LEFT, 10, () -> bear.state == 3);
      walk(Canvas.LEFT, 40, () -> bear.left == 16);
      assertEquals(3 * 2500, GameScreen.score);
      tickUntil(10, () -> bear.state == 0);
      assertEquals(80, bear.top);
   }

   private void digRight( GameScreen level ) throws Exception
   {
      // Up to two frames of RIGHT turn the bear to facing 8, then one frame of FIRE digs.
      walk(Canvas.RIGHT, 2, () -> level.player.facing == 8);
      press(Canvas.FIRE);
      tick(1);
      release(Canvas.FIRE);
   }

   @Test
   public void aDugHoleOpensClosesAndKillsWhoIsInside() throws Exception
   {
      GameScreen level = levelOneWithRangerWalledIn();
      // The bear stands at column 1, row 7, so digging right opens column 2, row 8.
      digRight(level);
      assertEquals(4, level.player.state);
      tickUntil(5, () -> level.tileMap[2][8] == GameScreen.holeTileId);
      tickUntil(2, () -> level.player.state == 0);
      walk(Canvas.RIGHT, 10, () -> level.player.top == 128);
      // The bear fell into the hole, and the hole refilling kills it. Lives go from 2 to 1, and
      // the ready state 4 returns the bear to y 112.
      tickUntil(70, () -> level.tileMap[2][8] == BRICK);
      tickUntil(20, () -> level.state == 3);
      assertEquals(1, level.lives);
      tickUntil(40, () -> level.state == 4);
      assertEquals(112, level.player.top);
   }

   @Test
   public void aTrappedRangerScoresAndDropsWhatItCarries() throws Exception
   {
      GameScreen level = startGame();
      playing(level);
      Roamer ranger = (Roamer) level.rangers.elementAt(0);
      // Column 5, row 7 with direction 4 takes the ranger left, over the pickup set at column 4,
      // to the hole at column 2.
      ranger.setPosition(80, 112);
      ranger.direction = 4;
      level.tileMap[4][7] = PICKUP;
      digRight(level);
      tickUntil(20, () -> ranger.carriedTile == PICKUP);
      assertEquals(GameScreen.emptyTileId, level.tileMap[4][7]);
      // Trapped at y 128, the ranger scores 500 and drops the pickup into the cell above the hole.
      // After the hole closes it stands at y 112 again, and the bear still has 2 lives.
      tickUntil(40, () -> ranger.state == 4);
      assertEquals(500, GameScreen.score);
      assertEquals(128, ranger.top);
      assertEquals(PICKUP, level.tileMap[2][7]);
      assertEquals(-1, ranger.carriedTile);
      tickUntil(80, () -> level.tileMap[2][8] == BRICK);
      tickUntil(20, () -> ranger.state == 0);
      assertEquals(112, ranger.top);
      assertEquals(2, level.lives);
   }

   @Test
   public void aRangerFallingOntoTheBottomRowStaysThere() throws Exception
   {
      GameScreen level = startGame();
      Roamer ranger = (Roamer) level.rangers.elementAt(0);
      // Opens column 8 from row 6 down, under the ranger. It falls to the bottom row at y 144,
      // scores 500 and stays there.
      for( int r=6; r<level.mapRows; r++ )
         level.tileMap[8][r] = GameScreen.emptyTileId;
      playing(level);
      tickUntil(20, () -> ranger.state == 4);
      assertEquals(144, ranger.top);
      assertEquals(500, GameScreen.score);
      tick(80);
      assertEquals(144, ranger.top);
   }

   @Test
   public void theLastPickupOpensTheDoorToTheNextLevel() throws Exception
   {
      GameScreen level = levelOneWithRangerWalledIn();
      // Level 1 holds four pickups. The door then adds to the score and unlocks level 2, both in
      // memory and in the "levels" store. The same GameScreen then plays level 2 with boboFrames.
      clearLevel(level);
      assertEquals(4 * 2500, GameScreen.score);
      tickUntil(300, () -> game.screen instanceof MapWalk);
      assertTrue(GameScreen.score > 4 * 2500);
      assertEquals(1, GameScreen.maxLevel);
      RecordStore levels = RecordStore.openRecordStore("levels", false);
      assertEquals(1, levels.getRecord(1)[0]);
      levels.closeRecordStore();
      anyKey();
      tickUntil(5, () -> game.screen == level);
      assertTrue(level.player.sprites == level.boboFrames);
   }

   @Test
   public void livesGoToRangersAndFallsUntilTheGameIsOver() throws Exception
   {
      GameScreen level = startGame();
      playing(level);
      // Blinking at the start of a level, the bear is safe from the rangers
      place(level, 8, 5, 0);
      tick(5);
      assertEquals(0, level.player.state);
      // Falling from column 1, row 0 scores a pickup and powers the bear up. Once the power-up
      // ends, standing at column 10, row 5 lets a ranger take a life.
      place(level, 1, 0, 2);
      tickUntil(10, () -> GameScreen.score == 2500);
      tickUntil(60, () -> !level.player.poweredUp);
      place(level, 10, 5, 0);
      tickUntil(60, () -> level.state == 3);
      assertEquals(1, level.lives);
      // Each pass opens column 1 below row 7 and drops the bear through it. Lives reach -1, and
      // the name form for rank 1 follows.
      for( int lives=0; lives>=-1; lives-- )
      {
         playing(level);
         level.tileMap[1][8] = level.tileMap[1][9] = GameScreen.emptyTileId;
         place(level, 1, 7, 2);
         tickUntil(20, () -> level.state == 3);
         assertEquals(lives, level.lives);
      }
      tickUntil(40, () -> game.display.getCurrent() instanceof Form);
      TextField name = (TextField) ((Form) game.display.getCurrent()).get(0);
      assertEquals("You are number 1 with 2500 points. Your name:", name.getLabel());
   }
}
