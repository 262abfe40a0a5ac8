import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

// Boots the real MIDlet in MicroEmulator's headless host (record stores in
// memory) before each test, stops its timer and steps it from the test.
public abstract class GameHarness
{
   protected GameCanvas game;

   @Before
   public void boot() throws Exception
   {
      // Ends any MIDlet left over from an earlier test and records its canvas, so started can tell
      // the new one apart.
      stop();
      Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
      started();
   }

   // Ends the MIDlet and starts it anew in the same host, record stores kept
   public void restart() throws Exception
   {
      stop();
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
      started();
   }

   private GameCanvas previous;

   // The host ends the running MIDlet
   private void stop()
   {
      previous = Screen.game;
      if( GameMidlet.instance != null )
      {
         // The timer is cancelled first so its task stops driving updates during teardown.
         previous.timer.cancel();
         GameMidlet.instance.destroyApp(true);
      }
   }

   private void started() throws Exception
   {
      // A shown canvas that differs from the old one, with a timer, marks a fully started MIDlet.
      waitUntil(() -> Screen.game != previous && Screen.game != null && Screen.game.timer != null && Screen.game.isShown());
      game = Screen.game;
      // With the timer stopped, only tick advances the game, so each test steps frames itself.
      game.timer.cancel();
      // The test thread acts for the MIDlet, as the host's own threads do
      MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(GameMidlet.instance));
      // No keys start out held.
      game.keyState = 0;
   }

   public interface Condition
   {
      boolean holds() throws Exception;
   }

   // Waits for the host's event thread or a loading thread
   public static void waitUntil( Condition condition ) throws Exception
   {
      // At most 500 waits of 10 ms each, about 5 seconds.
      for( int i=0; i<500 && !condition.holds(); i++ )
         Thread.sleep(10);
      assertTrue("timed out", condition.holds());
   }

   // One 50 ms frame of the game
   public void tick( int frames )
   {
      for( int i=0; i<frames; i++ )
      {
         game.update();
         // An Alert taking over the display is treated as the game reporting an error.
         if( game.display.getCurrent() instanceof Alert )
            fail(((Alert) game.display.getCurrent()).getString());
      }
   }

   // Ticks until the condition holds, at most the given frames
   public void tickUntil( int frames, Condition condition ) throws Exception
   {
      for( int i=0; i<frames && !condition.holds(); i++ )
      {
         tick(1);
         // Loading and display switches run on other threads, and the short sleep lets them
         // progress between ticks.
         if( game.screen instanceof LoadingScreen || !game.isShown() )
            Thread.sleep(5);
      }
      assertTrue("not reached in " + frames + " frames", condition.holds());
   }

   public void press( int gameAction )
   {
      game.keyPressed(game.getKeyCode(gameAction));
   }

   public void release( int gameAction )
   {
      game.keyReleased(game.getKeyCode(gameAction));
   }

   // Presses and releases a soft key (-6 left, -7 right)
   public void softKey( int keyCode )
   {
      game.keyPressed(keyCode);
      tick(1);
      game.keyReleased(keyCode);
   }

   public void waitShown( Displayable displayable ) throws Exception
   {
      waitUntil(() -> game.display.getCurrent() == displayable && displayable.isShown());
   }

   // Fires a command through the displayable's own listener
   public void command( Displayable displayable, Command command ) throws Exception
   {
      // Reflection reaches the listener the emulator's Displayable keeps, so the command fires
      // without going through a soft key.
      Method getter = Displayable.class.getDeclaredMethod("getCommandListener");
      getter.setAccessible(true);
      ((CommandListener) getter.invoke(displayable)).commandAction(command, displayable);
   }

   // Chooses an entry of a shown list
   public void choose( List list, int index ) throws Exception
   {
      waitShown(list);
      list.setSelectedIndex(index, true);
      command(list, List.SELECT_COMMAND);
   }

   // From the title screen: the main menu's entry
   public void menu( int index ) throws Exception
   {
      // Waits for the title screen to finish starting before its left soft key opens the menu.
      tickUntil(40, () -> ((MainMenu) game.screen).started);
      softKey(-6);
      choose(MainMenu.mainMenu, index);
   }

   // Play, skip the intro, leave the map: level 1 in the ready state
   public GameScreen startGame() throws Exception
   {
      menu(0);
      waitShown(game);
      tickUntil(200, () -> game.screen instanceof CutsceneScreen);
      // The right soft key skips the intro cutscene.
      softKey(-7);
      tickUntil(5, () -> game.screen instanceof MapWalk);
      anyKey();
      tickUntil(200, () -> game.screen instanceof GameScreen);
      return (GameScreen) game.screen;
   }

   public void anyKey()
   {
      press(Canvas.FIRE);
      tick(1);
      release(Canvas.FIRE);
   }

   // Sets the player on a cell, in a Player state (0 standing, 2 falling)
   public void place( GameScreen level, int column, int row, int state )
   {
      // Cells are 16 pixels. The state byte is set directly, with no checks.
      level.player.setPosition(column * 16, row * 16);
      level.player.state = (byte) state;
   }

   // Holds a direction until the condition holds
   public void walk( int gameAction, int frames, Condition condition ) throws Exception
   {
      press(gameAction);
      tickUntil(frames, condition);
      release(gameAction);
   }

   public void playing( GameScreen level ) throws Exception
   {
      tickUntil(80, () -> level.state == 1);
   }

   // Falls onto every pickup, then walks into the door
   public void clearLevel( GameScreen level ) throws Exception
   {
      // Rows start at 1 because the player is dropped from the row above each pickup.
      for( int c=0; c<level.mapColumns; c++ )
         for( int r=1; r<level.mapRows; r++ )
            if( level.hasTileFlag((byte) 4, c, r) )
            {
               // The arrow must stay hidden until the last pickup is taken.
               assertFalse(game.sprites.contains(level.arrowSprite));
               final int column = c, row = r;
               place(level, c, r - 1, 2);
               tickUntil(10, () -> !level.hasTileFlag((byte) 4, column, row));
            }
      assertTrue(game.sprites.contains(level.arrowSprite));
      // Starts one column left of the door, already facing right, so the first right press walks
      // instead of only turning.
      place(level, (level.doorSprite.left + 4) / 16 - 1, (level.doorSprite.top + 12) / 16, 0);
      level.player.facing = 8;
      walk(Canvas.RIGHT, 10, () -> level.state == 6);
   }

   // Walls in every ranger where it stands
   public void wallInRangers( GameScreen level )
   {
      for( int i=0; i<level.rangers.size(); i++ )
      {
         Roamer ranger = (Roamer) level.rangers.elementAt(i);
         // Only the cells directly left and right of each ranger change, to tile value 4, and
         // cells outside the map are skipped.
         for( int c = ranger.left / 16 - 1; c <= ranger.left / 16 + 1; c += 2 )
            if( c >= 0 && c < level.mapColumns )
               level.tileMap[c][ranger.top / 16] = 4;
      }
   }

   // The first command of a displayable, as its soft key would fire it
   public Command firstCommand( Displayable displayable ) throws Exception
   {
      Method getter = Displayable.class.getDeclaredMethod("getCommands");
      getter.setAccessible(true);
      // Throws if the displayable has no commands.
      return (Command) ((java.util.Vector) getter.invoke(displayable)).elementAt(0);
   }
}
