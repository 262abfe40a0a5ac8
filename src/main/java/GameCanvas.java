import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

// Main game canvas, takes care of rendering
// and keyboard events.
public class GameCanvas extends FullCanvas
{
   public static boolean sfxEnabled = true;
   public static boolean musicEnabled = true;
   public static boolean vibrationEnabled = false;

   public Display display;                // Main MIDlet Display instance
   private RefreshTask loopTask;          // Animation timer task
   public Timer timer = null;             // Animation timer
   public Screen screen;                  // Currently active screen
   public HighScoreScreen highScores;     // High score screen

   // Keyboard state variable
   // (bits: up 1, down 2, left 4, right 8, fire 16, soft keys 32 and 64)
   public int keyState = -1;

   // Dynamic sprite list
   public Vector sprites = new Vector();
   // Image for "press any key..."
   public Sprite anyKeyImage;

   // The canvas width and height
   public int width, height;

   // In-game sound playback stuff
   public static final String[] soundNames = { "main_theme",
                                   "pick_up_coin",
                                   "dig",
                                   "diemid",
                                   "pick_up_last_coin",
                                   "level_complete",
                                   "extra_life" };
   public static Player[] players = new Player[soundNames.length];
   public static Player currentPlayer;

   public GameCanvas( MIDlet midlet ) throws Exception
   {
      // Get the screen width and height
      width = getWidth();
      height = getHeight();

      // Load in the textual resources
      TextResources.loadTexts("/local.bin");
      // Load the resource pak
      ResourcePak.load();
      // Load the high score screen
      highScores = new HighScoreScreen();

      // Initalize the sound engine
      loadSounds();

      // Init things
      display = Display.getDisplay(midlet);
      anyKeyImage = new Sprite("anykey.png");

      // Keep a static reference to the game canvas
      // within the screen and sprite classes
      Screen.game = this;
      AnimatedSprite.game = this;

      // Create the main menu
      screen = new MainMenu(true);

      // Create and start the animation timer
      loopTask = new RefreshTask( this );
      timer = new Timer();
      // Runs the task at once and then every 50 ms, about 20 times a second.
      timer.schedule( loopTask, 0, 50);
   }

   public void hideNotify()
   {
      // Held keys are dropped on hide, so a key released while the canvas is hidden is not left
      // set.
      keyState = 0;
      screen.onHide();
   }

   public void showNotify()
   {
      screen.onShow();
   }

   // Clear all keystate
   public void clearKeys()
   {
      keyState = 0;
   }

   // Add dynamic animated sprite to the
   // canvas (makes sure they are ordered
   // according to type)
   public void addSprite( AnimatedSprite sprite )
   {
      // Inserts before the first sprite whose type is equal or higher. The list stays sorted by
      // ascending type, and a new sprite goes in front of older ones of the same type.
      for( int i=0; i<sprites.size(); i++ )
      {
         AnimatedSprite other = (AnimatedSprite) sprites.elementAt(i);

         if( sprite.spriteType <= other.spriteType )
         {
            sprites.insertElementAt(sprite,i);
            return;
         }
      }
      sprites.addElement(sprite);
   }

   // Remove dynamic animated sprite from
   // the canvas
   public void removeSprite( AnimatedSprite sprite )
   {
      sprites.removeElement(sprite);
   }

   // Removes all dynamic animated sprites
   // from the canvas
   public void clearSprites()
   {
      sprites.removeAllElements();
   }

   // Paint all dynamic sprites to the canvas
   public void paintSprites( Graphics g, int sx, int sy )
   {
      // Sprites are drawn in list order, so a higher spriteType is painted over lower ones. The sx
      // and sy offsets shift every sprite.
      for( int i=0; i<sprites.size(); i++ )
      {
         AnimatedSprite sprite = (AnimatedSprite) sprites.elementAt(i);

         // Check if the current sprite should be drawn
         if( sprite.blinkOn == true )
         {
            // Draw the current frame of the current
            // animation of the sprite
            sprite.sprites[sprite.frame].draw( g, sprite.left + sx, sprite.top + sy, Graphics.TOP|Graphics.LEFT );
         }
      }
   }


   public void paint(Graphics g)
   {
      // Render the current screen
      screen.render(g);
   }


   public void keyPressed(int keyCode)
   {
      switch( keyCode )
      {
         // Soft keys replace the whole key state instead of adding a bit, so a soft key press
         // drops any held direction or fire.
         case -7:
            keyState = 64;
            return;

         case -6:
            keyState = 32;
            return;
      }

      switch( getGameAction( keyCode ) )
      {
         case LEFT:
            keyState |= 4;
            break;

         case RIGHT:
            keyState |= 8;
            break;

         case UP:
            keyState |= 1;
            break;

         case DOWN:
            keyState |= 2;
            break;

         case FIRE:
            keyState |= 16;
            break;
      }
   }

   public void keyReleased( int keyCode )
   {
      switch( keyCode )
      {
         // Releasing either soft key clears every bit, including directions that are still held.
         case -7:
         case -6:
            keyState = 0;
            return;
      }

      switch( getGameAction( keyCode ) )
      {
         case LEFT:
            clearKeyBit((byte) 4 );
            break;

         case RIGHT:
            clearKeyBit((byte) 8 );
            break;

         case UP:
            clearKeyBit((byte) 1 );
            break;

         case DOWN:
            clearKeyBit((byte) 2 );
            break;

         case FIRE:
            clearKeyBit((byte) 16 );
            break;
      }
   }

   public void clearKeyBit( byte mask )
   {
      // Clears one bit by and-ing with 255 minus the mask. For example, state 21 with the FIRE
      // mask 16 gives 21 & 239 = 5. Any bits above the low eight are cleared as well.
      keyState &= (0xff - mask);
   }

   public void showFatalError( String text )
   {
      // Shut down animation thread
      shutdown();
      // Create an Alert
      Alert a = new Alert( "fatal error!", text, null, AlertType.ERROR );
      a.setTimeout( Alert.FOREVER );
      // Set as current Display
      display.setCurrent( a );
   }

   public static void vibrate( int iterations )
   {
      try
      {
         // Any exception from the vibra call is ignored.
         if( vibrationEnabled == true )
            DeviceControl.startVibra( 50, iterations );
      }
      catch( Exception e )
      {

      }
   }

   public void shutdown()
   {
      // Kill the animation timer
      timer.cancel();
      loopTask = null;

      // Run garbage collections
      System.gc();
   }

   public void update()
   {
      if( isShown() == false )
         return;

      try
      {
         // Update the current screen (activate, move logo, check input)
         screen.update();
      }
      catch( Exception e )
      {
         // Any exception from a screen stops the timer and replaces the display with an alert.
         showFatalError( e.toString() );
         // Shut down animation thread
         shutdown();
      }
   }

   // Function which loads all the MIDI sound
   // files from the Jar
   public void loadSounds()
   {
      int i;
      VolumeControl vc;
      InputStream is;
      int length = soundNames.length;

      for( i=0; i<length; i++ )
      {
         try
         {
            is = getClass().getResourceAsStream("/" + soundNames[i] + ".mid");
            players[i] = Manager.createPlayer( is, "audio/midi" );
            // Realized and prefetched at load time so that start() does not have to acquire
            // resources on first play.
            players[i].realize();
            players[i].prefetch();

            // Only index 0, the music, gets its volume set, to level 80 out of 100.
            if( i == 0 )
            {
               vc = (VolumeControl) players[i].getControl("VolumeControl");
               if( vc != null )
               {
                  vc.setLevel(80);
               }
            }
         }
         catch( Exception e )
         {
            // A sound that fails to load leaves its slot null. Playing it later throws, and
            // playSound ignores the exception.
            e.printStackTrace();
         }
      }
   }

   // Function for playing one of the loaded MIDI sounds
   public static void playSound( int index, int loops )
   {
      try
      {
         // If a sound is already playing
         // stop it and reset it
         if( currentPlayer != null )
         {
            currentPlayer.stop();
            currentPlayer.setMediaTime(0);
         }

         // Play sound only if the sound is enabled (sfx/music)
         if( (index == 0 && musicEnabled == true) ||
             (index != 0 && sfxEnabled == true) )
         {
            // Retrieve the newly requested sound to
            // the current sound player
            currentPlayer = players[index];

            // If loop is set to 0 it is
            // continous for an infinite amount of loops
            if( loops == 0 )
               currentPlayer.setLoopCount(-1);
            else
               currentPlayer.setLoopCount(loops);

            // Start the sound
            currentPlayer.start();
         }
      }
      catch( Exception e )
      {

      }
   }

   public static void stopSound( int index )
   {
      try
      {
         players[index].stop();
         players[index].setMediaTime(0);
         // Clears currentPlayer only when it is this player, so playSound will not stop it again.
         if( currentPlayer == players[index] )
            currentPlayer = null;
      }
      catch( Exception e )
      {

      }
   }
}
