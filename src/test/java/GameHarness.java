import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// Boots the real MIDlet in MicroEmulator's headless host (record stores in
// memory) before each test, stops its timer and steps it from the test.
public abstract class GameHarness
{
   protected GameCanvas game;

   @Before
   public void boot() throws Exception
   {
      // The host ends the previous test's MIDlet
      final GameCanvas previous = Screen.game;
      if( GameMidlet.instance != null )
      {
         previous.timer.cancel();
         GameMidlet.instance.destroyApp(true);
      }
      Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
      waitUntil(() -> Screen.game != previous && Screen.game != null && Screen.game.timer != null && Screen.game.isShown());
      game = Screen.game;
      game.timer.cancel();
      // The test thread acts for the MIDlet, as the host's own threads do
      MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(GameMidlet.instance));
      game.keyState = 0;
   }

   public interface Condition
   {
      boolean holds() throws Exception;
   }

   // Waits for the host's event thread or a loading thread
   public static void waitUntil( Condition condition ) throws Exception
   {
      for( int i=0; i<500 && !condition.holds(); i++ )
         Thread.sleep(10);
      assertTrue("timed out", condition.holds());
   }

   // One 50 ms frame of the game
   public void tick( int frames )
   {
      for( int i=0; i<frames; i++ )
         game.update();
   }

   // Ticks until the condition holds, at most the given frames
   public void tickUntil( int frames, Condition condition ) throws Exception
   {
      for( int i=0; i<frames && !condition.holds(); i++ )
      {
         tick(1);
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
}
