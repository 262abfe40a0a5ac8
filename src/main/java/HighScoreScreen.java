import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

// Screen showing the highscores of the game
public class HighScoreScreen extends Screen implements CommandListener
{
   /**
    * The store holds one record, id 1: five entries of score (int) and name (UTF), followed by the
    * last player name (UTF).
    */
   public final String recordName = "YogiBear HighScore";
   public final int maxEntries = 5;

   // Members for keeping all the resources
   public Sprite highscoreImage;
   public Sprite panelImage;
   public Sprite poleImage;
   public Sprite backgroundImage;

   public String[] names;
   public int[] scores;

   // Save command for the add highscore screen
   private Command saveCommand = new Command(TextResources.getText(17), Command.BACK, 1);

   // Name of the previous displayable
   public Displayable previousDisplayable = null;
   public Screen previousScreen = null;

   // Index of the entry currently being added
   public int entryIndex;

   // Text box for the name of the player entering
   // a new highscore
   public TextField nameField;

   // Cached version of the player name
   public String playerName = TextResources.getText(25);     // Default

   // Constructor loads in all the resources it needs
   // and also reads the score entries from the record store
   public HighScoreScreen()
   {
      int i;
      RecordStore rs = null;

      // Create the highscore arrays
      names = new String[maxEntries];
      scores = new int[maxEntries];

      try
      {
         // Load in the resources
         backgroundImage = new Sprite("background.png");
         highscoreImage = new Sprite("highscores.png");
         panelImage = new Sprite("highscore_panel.png");
         poleImage = new Sprite("highscore_pole.png");

         // Open the recordstore
         rs = RecordStore.openRecordStore(recordName, true);

         // If the record store does not hold exactly one record
         // it is recreated with default scores
         if( rs.getNumRecords() != 1 )
         {
            rs.closeRecordStore();
            // Deleting and reopening makes the single record added below get id 1, which the read
            // branch and commandAction address directly.
            RecordStore.deleteRecordStore(recordName);

            // Create new recordstore
            rs = RecordStore.openRecordStore(recordName, true);

            // Write the recordstore with default scores
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bas);

            // Write the actual scores into the record store
            String defaultName = TextResources.getText(25);
            for( i=0; i<maxEntries; i++ )
            {
               scores[i] = 0;
               names[i] = defaultName;

               dos.writeInt(scores[i]);
               dos.writeUTF(names[i]);
            }

            dos.writeUTF(playerName);

            // Write the data to the record store
            byte[] b = bas.toByteArray();
            rs.addRecord(b,0,b.length);

            // Cleanup
            rs.closeRecordStore();
         }
         // If the recordstore was previously initialised
         // then we read in the scores here
         else
         {
            // Read the scores from a data input stream
            ByteArrayInputStream bas = new ByteArrayInputStream(rs.getRecord(1));
            DataInputStream dis = new DataInputStream(bas);

            // The read order must match the write order above and in commandAction.
            for( i=0; i<maxEntries; i++ )
            {
               scores[i] = dis.readInt();
               names[i] = dis.readUTF();
            }

            // Read player name
            playerName = dis.readUTF();
            rs.closeRecordStore();
         }
      }
      catch( Exception e )
      {
         System.out.println( e.toString() );
         e.printStackTrace();
      }

   }

   // Render the highscore screen
   // (called by the game canvas)
   public void render(Graphics g)
   {
      int posy;
      int i;

      int panelpolex = 19;

      // Set the initial clip to the screen width and height
      g.setClip(0,0,game.width,game.height);

      // First clear the screen
      g.setColor(186,204,227);
      g.fillRect(0,0,game.width,game.height);

      // Draw the background according to the screen height
      int bgheight = (game.height - 60*3);
      if( bgheight < 0 )
         bgheight = 0;

      // The background image holds three 60x60 tiles side by side, and the clip picks one per
      // draw. The first tile fills the top row. The second and third form two rows ending at the
      // screen bottom, at y 88 and 148 for height 208.
      for( i=0; i<game.width; i+=60 )
      {
         g.setClip(i,0,60,60);
         backgroundImage.draw( g, i, 0, Graphics.TOP|Graphics.LEFT );
         g.setClip(i,bgheight+60,60,60);
         backgroundImage.draw( g, i-60, 60+bgheight, Graphics.TOP|Graphics.LEFT );
         g.setClip(i,bgheight+(60*2),60,60);
         backgroundImage.draw( g, i-60*2, (60*2)+bgheight, Graphics.TOP|Graphics.LEFT );
      }
      g.setClip( 0, 0, game.width, game.height );

      // Draw the highscores image
      highscoreImage.draw( g, 0, 0, Graphics.TOP|Graphics.LEFT );
      posy = highscoreImage.height;

      // Draw the scores themselves
      g.setFont(Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      g.setColor(0x00000000);

      // Each entry is a pole strip followed by a panel, stacked downward from the bottom of the
      // title image.
      for( i=0; i<maxEntries; i++ )
      {
         // Draw the pole images
         poleImage.draw( g, panelpolex, posy, Graphics.TOP|Graphics.LEFT );
         // Poles sit at the fixed x positions 19 and 134 and do not follow the screen width.
         poleImage.draw( g, 134, posy, Graphics.TOP|Graphics.LEFT );

         // Draw the panel
         posy += poleImage.height;
         panelImage.draw(g,0,posy,Graphics.TOP|Graphics.LEFT);
         g.drawString((i+1) + ".", 4+4, posy+8, Graphics.TOP|Graphics.LEFT);
         g.drawString(names[i], panelpolex+19, posy+8, Graphics.TOP|Graphics.LEFT);
         // The score is right-anchored 36 pixels from the right edge.
         g.drawString(""+scores[i], game.width-36, posy+8, Graphics.TOP|Graphics.RIGHT);
         posy += panelImage.height;
      }

      // Draw the extra pole images as if they were a complete panel
      poleImage.draw( g, panelpolex, posy, Graphics.TOP|Graphics.LEFT );
      poleImage.draw( g, 134, posy, Graphics.TOP|Graphics.LEFT );

      // Show "press any key ..."
      game.anyKeyImage.draw(g,(game.width-game.anyKeyImage.width) / 2, game.height - game.anyKeyImage.height, Graphics.TOP|Graphics.LEFT);
   }

   // Command callback for the textbox with
   // ask for the name for the insert highscore screen
   public void commandAction (Command c, Displayable d)
   {
      // After saving, the canvas is shown again. game.screen is already this screen, so the table
      // appears, and any key then returns to the previous screen.
      if( c == saveCommand )
      {
         try
         {
            // Store player name
            playerName = nameField.getString();
            // insertScore has already set the score. The name is filled in only now, and the
            // remembered playerName is updated to match.
            names[entryIndex] = playerName;

            // Open the record store
            RecordStore rs = RecordStore.openRecordStore(recordName, true);

            // Write the actual scores into the record store
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bas);

            // Write the scores to a data output stream
            for( byte i=0; i<maxEntries; i++ )
            {
               dos.writeInt(scores[i]);
               dos.writeUTF(names[i]);
            }

            // Also write the persistent name to the file
            dos.writeUTF( playerName );

            // Write the data to the record store
            byte[] b = bas.toByteArray();
            // Overwrites record 1 with all entries, so the layout must match what the constructor
            // reads.
            rs.setRecord(1,b,0,b.length);

            // Cleanup
            rs.closeRecordStore();
         }
         catch( Exception e )
         {
            System.out.println( e.toString() );
            e.printStackTrace();
         }

         // Return to the highscores screen
         game.display.setCurrent(game);
      }
   }

   // Function for inserting a new score into
   // the highscore screen
   public boolean insertScore( int score, Displayable currentDisplayable, Screen currentScreen )
   {
      int i,j;
      String[] args;

      previousScreen = currentScreen;
      previousDisplayable = currentDisplayable;

      // Check to see if the score will be in the top 5
      for( i=0; i< maxEntries; i++ )
      {
         // The comparison is strictly greater, so a tie ranks below the existing score. A score
         // not above any entry returns false and shows nothing.
         if( score > scores[i] )
         {
            // Insert the score, but first move all
            // the scores below this score down a spot

            // If not the last entry
            for( j=maxEntries-1; j>i; j-- )
            {
               // Shifts lower entries down one and drops the last. For example, 50,40,30,20,10
               // with 35 inserted at index 2 becomes 50,40,35,30,20.
               scores[j] = scores[j-1];
               names[j] = names[j-1];
            }

            entryIndex = i;

            // Store the new score
            scores[i] = score;

            // Display the textbox where the user
            // can enter the name and press ok/done/menu

            // Create the screen with the name entering
            // textbox, for this the user can enter the
            // name of the player with the highscore
            Form form = new Form(TextResources.getText(26));

            // Create textfield for the player
            args = new String[2];
            args[0] = "" + (i+1);
            args[1] = "" + score;
            // The label is text 27 with the 1-based rank and the score filled in. The field starts
            // with the last player name and takes at most 10 characters.
            nameField = new TextField( TextResources.formatText(27, args ), playerName, 10, TextField.ANY );
            form.append(nameField);

            form.addCommand(saveCommand);
            form.setCommandListener(this);

            // Display screen
            game.display.setCurrent(form);

            // Make this the active screen within the game
            // so we can intercept the command
            game.screen = this;

            return true;
         }
      }

      return false;
   }

   // Function which displays the highscore screen
   public void show( Displayable currentDisplayable, Screen currentScreen )
   {
      previousDisplayable = currentDisplayable;
      previousScreen = currentScreen;
      game.screen = this;
      game.display.setCurrent(game);
   }

   // Update function for the highscores screen (just
   // checks for a keypress to move back to the previous screen)
   public void update()
   {
      // Any set key bit leaves this screen, restoring both the stored screen and the stored
      // displayable.
      if( game.keyState != 0 )
      {
         game.screen = previousScreen;
         game.display.setCurrent(previousDisplayable);
      }
   }
}
