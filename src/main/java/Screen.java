import javax.microedition.lcdui.Graphics;

// Class which each screen within the game is an instance of
// (each screen implements and overrides the update and render
// functions to control behaviour)
public abstract class Screen
{
   // Reference to the main game instance
   public static GameCanvas game;

   /**
    * Screens use the shared static game canvas, which GameCanvas sets. An exception thrown from
    * update ends the game with a fatal error alert.
    */
   public Screen()
   {

   }

   // Render function (called every frame)
   public abstract void render(Graphics g);

   // Update function (called every frame)
   public abstract void update() throws Exception;

   // Function called when the game screen
   // is displayed
   public void onShow()
   {

   }

   // Function called when the game screen
   // is hidden
   public void onHide()
   {

   }
}
