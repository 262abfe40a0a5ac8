/*
 * Checks what the main menu's entries do and what they save: unlocked levels, named high scores
 * and settings. Each is read back after restart, which starts the MIDlet anew with its record
 * stores kept. Static fields are reset before restarting, so the values seen afterwards can only
 * come from the stores.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MenuTest extends GameHarness
{
   // Unlocks levels as finishing them does, and restarts the MIDlet
   private void unlock( int maxLevel ) throws Exception
   {
      // maxLevel is set only for saveLevels to store it. Zeroing it again means the value after
      // restart is the stored one.
      GameScreen.maxLevel = (byte) maxLevel;
      MainMenu.saveLevels();
      GameScreen.maxLevel = 0;
      restart();
   }

   private GameScreen selectLevel( int index ) throws Exception
   {
      menu(1);
      waitUntil(() -> game.display.getCurrent() instanceof List && game.display.getCurrent() != MainMenu.mainMenu);
      List levels = (List) game.display.getCurrent();
      // The list holds levels 1 to maxLevel + 1, and entry i is labelled "Level i+1".
      assertEquals(GameScreen.maxLevel + 1, levels.size());
      assertEquals("Level " + (index + 1), levels.getString(index));
      choose(levels, index);
      waitShown(game);
      tickUntil(5, () -> game.screen instanceof MapWalk);
      anyKey();
      tickUntil(200, () -> game.screen instanceof GameScreen);
      return (GameScreen) game.screen;
   }

   @Test
   public void levelSelectListsTheUnlockedLevelsAndPlaysTheChosenOne() throws Exception
   {
      unlock(2);
      // Unlocking up to 2 lists three levels; entry 2 is level 3, which is 16 columns wide.
      assertEquals(16, selectLevel(2).mapColumns);
   }

   @Test
   public void highScoresShowUntilAnyKey() throws Exception
   {
      menu(2);
      waitShown(game);
      tick(3);
      assertTrue(game.screen == game.highScores);
      anyKey();
      waitShown(MainMenu.mainMenu);
   }

   private void enterName( String name ) throws Exception
   {
      Form form = (Form) game.display.getCurrent();
      ((TextField) form.get(0)).setString(name);
      command(form, firstCommand(form));
      waitShown(game);
   }

   @Test
   public void aNewScoreTakesItsPlaceAndIsSavedWithTheName() throws Exception
   {
      HighScoreScreen table = game.highScores;
      // The table first takes 3000 and offers the default name "Yogi". 1000 then ranks second and
      // offers the last name entered. 2000 lands between the two.
      assertTrue(table.insertScore(3000, MainMenu.mainMenu, game.screen));
      waitUntil(() -> game.display.getCurrent() instanceof Form);
      assertEquals("Yogi", ((TextField) ((Form) game.display.getCurrent()).get(0)).getString());
      enterName("Boo Boo");
      assertTrue(table.insertScore(1000, MainMenu.mainMenu, game.screen));
      waitUntil(() -> game.display.getCurrent() instanceof Form);
      TextField name = (TextField) ((Form) game.display.getCurrent()).get(0);
      assertEquals("You are number 2 with 1000 points. Your name:", name.getLabel());
      assertEquals("Boo Boo", name.getString());
      enterName("Ranger");
      assertTrue(table.insertScore(2000, MainMenu.mainMenu, game.screen));
      waitUntil(() -> game.display.getCurrent() instanceof Form);
      enterName("Cindy");
      assertTrue(game.screen == table);
      // A score of 0 only ties the zeros left in the table, so it makes no entry.
      assertFalse(table.insertScore(0, MainMenu.mainMenu, game.screen));

      restart();
      // Scores and names come back from the store in rank order. Untaken slots keep 0 and "Yogi",
      // and the last name entered stays the default.
      assertArrayEquals(new int[] { 3000, 2000, 1000, 0, 0 }, game.highScores.scores);
      assertArrayEquals(new String[] { "Boo Boo", "Cindy", "Ranger", "Yogi", "Yogi" }, game.highScores.names);
      assertEquals("Cindy", game.highScores.playerName);
   }

   @Test
   public void settingsAreSavedWithVibrationKeptAndReadAfterRestart() throws Exception
   {
      menu(3);
      waitShown(MainMenu.settingsForm);
      assertTrue(MainMenu.settingsChoices.isSelected(0) && MainMenu.settingsChoices.isSelected(1));
      MainMenu.settingsChoices.setSelectedIndex(0, false);
      command(MainMenu.settingsForm, MainMenu.saveCommand);
      waitShown(MainMenu.mainMenu);
      assertFalse(GameCanvas.musicEnabled);
      RecordStore settings = RecordStore.openRecordStore("settings", false);
      // With music off, the saved byte is 2 | 4: the 1 bit is clear and the other two bits stay
      // set.
      assertEquals(2 | 4, settings.getRecord(1)[0]);
      settings.closeRecordStore();

      // Turning musicEnabled back on shows that restart reads the setting from the store.
      GameCanvas.musicEnabled = true;
      restart();
      assertFalse(GameCanvas.musicEnabled || MainMenu.settingsChoices.isSelected(0));
      assertTrue(GameCanvas.sfxEnabled && GameCanvas.vibrationEnabled && MainMenu.settingsChoices.isSelected(1));
   }

   @Test
   public void helpAndAboutShowTheirTextsAndGoBack() throws Exception
   {
      menu(4);
      waitShown(MainMenu.helpForm);
      // Help shows text 20 and About text 21. Back returns to the main menu, where About is entry
      // 5.
      assertEquals(TextResources.getText(20), ((StringItem) MainMenu.helpForm.get(0)).getText());
      command(MainMenu.helpForm, MainMenu.backCommand);
      choose(MainMenu.mainMenu, 5);
      waitShown(MainMenu.aboutForm);
      assertEquals(TextResources.getText(21), ((StringItem) MainMenu.aboutForm.get(0)).getText());
      command(MainMenu.aboutForm, MainMenu.backCommand);
      waitShown(MainMenu.mainMenu);
   }

   @Test
   public void exitEndsTheMidlet() throws Exception
   {
      menu(6);
      // Exit leaves the MIDlet with no context in the host.
      assertNull(MIDletBridge.getMIDletContext(GameMidlet.instance));
   }

   // Level 14 in the list is the last level; its door leads to the ending
   private void finishTheLastLevel() throws Exception
   {
      // Unlocking 13 makes list entry 13, "Level 14", the last level. With its rangers walled in,
      // clearing it leads through the map walk to the ending cutscene.
      unlock(13);
      GameScreen level = selectLevel(13);
      wallInRangers(level);
      playing(level);
      clearLevel(level);
      tickUntil(300, () -> game.screen instanceof MapWalk);
      tickUntil(100, () -> game.screen instanceof CutsceneScreen);
   }

   @Test
   public void theEndingLeadsToTheNewHighScoreEntry() throws Exception
   {
      finishTheLastLevel();
      // The left soft key, pressed up to ten times five frames apart, steps the ending through to
      // the high-score table. There the score earns a name entry.
      for( int presses=0; presses<10 && game.screen != game.highScores; presses++ )
      {
         softKey(-6);
         tick(5);
      }
      waitUntil(() -> game.display.getCurrent() instanceof Form);
   }

   @Test
   public void theEndingReturnsToTheMenuWhenTheScoreMakesNoEntry() throws Exception
   {
      finishTheLastLevel();
      // With every slot at Integer.MAX_VALUE no score can enter, so the right soft key leads
      // straight back to the main menu.
      java.util.Arrays.fill(game.highScores.scores, Integer.MAX_VALUE);
      softKey(-7);
      waitShown(MainMenu.mainMenu);
   }
}
