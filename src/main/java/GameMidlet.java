/*
 * Launches the game once, setting the shared instance and showing a new game canvas, and offers a
 * static call that ends the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Main class for the game
// This takes care of application startup and shutdown
public class GameMidlet extends MIDlet
{
   public static GameMidlet instance = null;

   public GameMidlet()
   {

   }

   public void startApp()
   {
      if( instance == null )
      {
         // Set before the canvas is built, because its resource loading reads this instance.
         instance = this;
         try
         {
            Display.getDisplay(this).setCurrent( new GameCanvas(this) );
         }
         catch( Exception e )
         {
            e.printStackTrace();
            // Cleared so a later start can try again.
            instance = null;
         }
      }
   }

   public void pauseApp()
   {

   }

   public void destroyApp( boolean unconditional )
   {
      instance = null;
   }

   public static void exitApp()
   {
      instance.notifyDestroyed();
   }
}
