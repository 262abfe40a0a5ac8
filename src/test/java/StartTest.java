/*
 * The first screen moves from mode 0 to mode 1 within 30 frames, and then the left soft key opens
 * the seven-entry main menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest extends GameHarness
{
   @Test
   public void logoThenTitleThenMenu() throws Exception
   {
      MainMenu title = (MainMenu) game.screen;
      assertEquals(0, title.mode);
      tick(30);
      assertEquals(1, title.mode);
      softKey(-6);
      waitShown(MainMenu.mainMenu);
      assertEquals(7, MainMenu.mainMenu.size());
   }
}
