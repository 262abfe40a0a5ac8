import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Opening screen: a timed brand logo (mode 0), then the title splash (mode 1). It also builds the
 * menu list and the settings, help and about forms.
 */
public class MainMenu extends Screen implements CommandListener
{
	// Current mode of this screen: 0 for the brand logo, 1 for the title screen.
	public byte mode;

	// Set once the title screen accepts input.
	public boolean started = false;

	// Elapsed time since the screen activated.
	public int elapsed;

	// Brand logo image.
	public Sprite logoImage;

	// Title splash image.
	public Sprite splashImage;

	// Blinking "press" prompt image.
	public Sprite promptImage;

	// Position of the blinking prompt.
	public short promptX = 2;
	public short promptY;

	// Vertical offset of the blinking prompt.
	private int blinkFrame = 0;

	// Time of last prompt blink.
	private long lastBlinkTime = 0;

	// Commands.
	public static Command backCommand = new Command(TextResources.getText(18), Command.BACK, 1);
	/**
	 * Same label and type as backCommand, but a separate object. commandAction tells them apart by
	 * identity, so only the settings form saves.
	 */
	public static Command saveCommand = new Command(TextResources.getText(18), Command.BACK, 1);
	private Command cancelCommand = new Command(TextResources.getText(19), Command.CANCEL, 1);

	// Menu choices.
	public static List mainMenu;
	/**
	 * Order matters: commandAction matches selections against these indices, and entry i shows
	 * icon cell i.
	 */
	public static String[] menuItems =
	{
		TextResources.getText(9),
		TextResources.getText(10),
		TextResources.getText(11),
		TextResources.getText(12),
		TextResources.getText(14),
		TextResources.getText(15),
		TextResources.getText(16)
	};

	// Various menu screens.
	public static Form settingsForm;
	public static Form helpForm;
	public static Form aboutForm;

	// Checkboxes for the settings screen.
	public static ChoiceGroup settingsChoices;

	// Icon image for each entry of the level select menu.
	public static Image cursorImage;

	// Level select menu.
	private List levelSelect;

	/**
	 * Creates the screen.
	 *
	 * @param startup true if the game just started.
	 */
	public MainMenu(boolean startup) throws Exception
	{
		// Setup current mode.
		if (startup)
		{
			mode = 0;
			logoImage = new Sprite("brand_logo.png");
		}
		else
			mode = 1;

		// Load menu images.
		byte[] data = ResourcePak.readResource("icons.png");
		Image tempImage = Image.createImage(data, 0, data.length);
		Image[] images = new Image[7];

		// Cell i of the icon strip starts at x = 16*i. Cells 0-6 are menu icons; cells 7 and 8 are
		// used for the settings checkboxes.
		images[0] = cropImage(tempImage, 0, 0, 16, 16);
		images[1] = cropImage(tempImage, 1, 0, 16, 16);
		images[2] = cropImage(tempImage, 2, 0, 16, 16);
		images[3] = cropImage(tempImage, 3, 0, 16, 16);
		images[4] = cropImage(tempImage, 4, 0, 16, 16);
		images[5] = cropImage(tempImage, 5, 0, 16, 16);
		images[6] = cropImage(tempImage, 6, 0, 16, 16);

		// The level select icon is reused for every row of the level list.
		cursorImage = images[1];

		// Load title screen images.
		promptImage = new Sprite("press.png");
		splashImage = new Sprite("splash.png");

		// Place the prompt at the bottom of the screen.
		promptY = (short)(game.height - promptImage.height);

		// Load saved settings and unlocked levels, creating defaults if missing.
		try
		{
			// Record 1 holds one flags byte: bit 1 music, bit 2 sound effects, bit 4 vibration.
			RecordStore file = RecordStore.openRecordStore("settings", true);
			byte[] settings;

			if (file.getNumRecords() == 0)
			{
				settings = new byte[1];
				// 7 = 1|2|4, so everything starts enabled.
				settings[0] = 7;
				file.addRecord(settings, 0, 1);
			}
			else
				settings = file.getRecord(1);

			file.closeRecordStore();

			GameCanvas.musicEnabled = (settings[0] & 1) != 0;
			GameCanvas.sfxEnabled = (settings[0] & 2) != 0;
			GameCanvas.vibrationEnabled = (settings[0] & 4) != 0;

			RecordStore levelsFile = RecordStore.openRecordStore("levels", true);
			byte[] levels;

			if (levelsFile.getNumRecords() == 0)
			{
				levels = new byte[1];
				levels[0] = 0;
				levelsFile.addRecord(levels, 0, 1);
			}
			else
				levels = levelsFile.getRecord(1);

			levelsFile.closeRecordStore();

			// Index of the highest unlocked level. 0 means only the first level is unlocked.
			GameScreen.maxLevel = levels[0];
		}
		catch (Exception e)
		{
		}

		// Settings screen.
		settingsForm = new Form("Settings");
		settingsChoices = new ChoiceGroup("", Choice.MULTIPLE);

		// saveSettings reads positions 0 and 1, so music must be appended before sound effects.
		int index = 0;
		Image musicIcon = cropImage(tempImage, 7, 0, 16, 16);
		settingsChoices.append(TextResources.getText(22), musicIcon);
		settingsChoices.setSelectedIndex(index, GameCanvas.musicEnabled);
		index++;

		Image sfxIcon = cropImage(tempImage, 8, 0, 16, 16);
		settingsChoices.append(TextResources.getText(23), sfxIcon);
		settingsChoices.setSelectedIndex(index, GameCanvas.sfxEnabled);
		index++;

		settingsForm.append(settingsChoices);
		settingsForm.addCommand(saveCommand);
		settingsForm.setCommandListener(this);

		// Help screen.
		helpForm = new Form(TextResources.getText(14));
		helpForm.append(TextResources.getText(20));
		helpForm.addCommand(backCommand);
		helpForm.setCommandListener(this);

		// About screen.
		aboutForm = new Form(TextResources.getText(15));
		aboutForm.append(TextResources.getText(21));
		aboutForm.addCommand(backCommand);
		aboutForm.setCommandListener(this);

		// Main menu.
		mainMenu = new List(TextResources.getText(8), Choice.IMPLICIT, menuItems, images);
		mainMenu.setCommandListener(this);

		// When the screen is not created at startup, it skips the logo and accepts input at once.
		if (mode == 1)
		{
			started = true;
			GameCanvas.playSound(0, 0);
		}
	}

	/**
	 * Helper function to take a cell from an image.
	 *
	 * @param original the original image.
	 * @param x        the cell's X-offset in the image.
	 * @param y        the cell's Y-offset in the image.
	 * @param width    width of each cell.
	 * @param height   height of each cell.
	 * @return a <code>Image</code> that contains the cell.
	 */
	public Image cropImage(Image original, int x, int y, int width, int height)
	{
		Image sliced = Image.createImage(width, height);
		Graphics g = sliced.getGraphics();

		// Shifts the sheet so the wanted cell lands at the origin. For example, x=3 with width 16
		// draws the sheet at -48, so columns 48-63 fill the cell.
		g.drawImage(original, -width * x, -height * y, Graphics.TOP | Graphics.LEFT);

		// Returns an immutable copy, because MIDP 1.0 rejects mutable images as list element
		// images.
		return Image.createImage(sliced);
	}

	/**
	 * Saves the settings.
	 */
	public static void saveSettings()
	{
		// If the settings have changed.
		if (settingsChoices.isSelected(0) != GameCanvas.musicEnabled || settingsChoices.isSelected(1) != GameCanvas.sfxEnabled)
		{
			GameCanvas.musicEnabled = settingsChoices.isSelected(0);
			GameCanvas.sfxEnabled = settingsChoices.isSelected(1);

			// Create settings data.
			try
			{
				RecordStore file = RecordStore.openRecordStore("settings", true);
				// Rebuilt from zero with the same bit layout the constructor decodes. Vibration
				// keeps its current value because no checkbox controls it.
				byte[] settings = new byte[] {0};

				if (GameCanvas.musicEnabled)
					settings[0] |= 1;
				if (GameCanvas.sfxEnabled)
					settings[0] |= 2;
				if (GameCanvas.vibrationEnabled)
					settings[0] |= 4;

				// Overwrites record 1, which the constructor creates when the store is empty.
				file.setRecord(1, settings, 0, 1);
				file.closeRecordStore();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Saves unlocked levels data.
	 */
	public static void saveLevels()
	{
		try
		{
			RecordStore file = RecordStore.openRecordStore("levels", true);

			// Stored as a single byte, the same layout the constructor reads back.
			file.setRecord(1, new byte[] {GameScreen.maxLevel}, 0, 1);
			file.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void commandAction(Command command, Displayable screen)
	{
		try
		{
			// Back from other form.
			if (command == backCommand)
			{
				game.display.setCurrent(mainMenu);
			}
			else if (command == saveCommand)
			{
				saveSettings();

				// Applies the music setting immediately instead of waiting for the next track.
				if (!GameCanvas.musicEnabled)
					GameCanvas.stopSound(0);
				else
					GameCanvas.playSound(0, 0);

				game.display.setCurrent(mainMenu);
			}
			else if (command == cancelCommand)
			{
				game.display.setCurrent(mainMenu);
			}
			// OK button.
			else if (command == List.SELECT_COMMAND)
			{
				// Level chosen from the level select menu.
				if (screen == levelSelect)
				{
					// The index is -1 when nothing is selected. The display still returns to the
					// canvas.
					if (levelSelect.getSelectedIndex() >= 0)
					{
						GameCanvas.stopSound(0);
						game.screen = new MapWalk(levelSelect.getSelectedIndex(), null);
						// Runs after game.screen is replaced, and drops this screen's images.
						reset();
					}

					game.display.setCurrent(game);
				}
				else
				{
					// Get the selected text.
					String selected = mainMenu.getString(mainMenu.getSelectedIndex());

					// Play game.
					if (selected.equals(menuItems[0]))
					{
						reset();
						new CutsceneScreen((byte)0);
						game.display.setCurrent(game);
					}
					// Level select screen.
					else if (selected.equals(menuItems[1]))
					{
						// One row per unlocked level, 0..maxLevel. Labels are 1-based: maxLevel 2
						// gives rows for 1, 2 and 3.
						String[] texts = new String[GameScreen.maxLevel + 1];
						Image[] images = new Image[GameScreen.maxLevel + 1];

						for (int i = 0; i < GameScreen.maxLevel + 1; i++)
						{
							images[i] = cursorImage;
							texts[i] = TextResources.formatText(29, new String[] {i + 1 + ""});
						}

						levelSelect = new List(TextResources.getText(10), Choice.IMPLICIT, texts, images);
						levelSelect.addCommand(backCommand);
						levelSelect.setCommandListener(this);
						game.display.setCurrent(levelSelect);
					}
					// High Scores screen.
					else if (selected.equals(menuItems[2]))
					{
						game.highScores.show(mainMenu, this);
					}
					// Settings screen.
					else if (selected.equals(menuItems[3]))
					{
						game.display.setCurrent(settingsForm);
					}
					// Help screen.
					else if (selected.equals(menuItems[4]))
					{
						game.display.setCurrent(helpForm);
					}
					// About screen.
					else if (selected.equals(menuItems[5]))
					{
						game.display.setCurrent(aboutForm);
					}
					// Exit App.
					else if (selected.equals(menuItems[6]))
						GameMidlet.exitApp();
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while handling a command is shown as a fatal error.
			game.showFatalError(e.toString());
		}
	}

	public void update() throws Exception
	{
		// Each call counts as 50 ms of screen time.
		elapsed += 50;

		switch (game.keyState)
		{
			case 32:
			case 64:
				// Keys open the menu only after the logo has finished.
				if (started)
				{
					game.display.setCurrent(mainMenu);
					game.clearKeys();
				}
			break;
		}

		switch (mode)
		{
			case 0:
				// The logo stays up for 1500 ms, which is 30 updates.
				if (elapsed >= 1500)
				{
					// Set to title screen.
					try
					{
						logoImage = null;
						mode = 1;
						started = true;
						game.repaint();
						// The first prompt blink comes 250 ms after the title appears.
						lastBlinkTime = elapsed;
						GameCanvas.playSound(0, 0);
					}
					catch (Exception e)
					{
					}
				}
			break;

			case 1:
				if (elapsed - lastBlinkTime >= 250)
				{
					// blinkFrame alternates between 0 and 2, so the prompt moves down 2 px and
					// back every 250 ms.
					if (blinkFrame == 0)
						blinkFrame = 2;
					else
						blinkFrame = 0;

					game.repaint();
					game.serviceRepaints();
					lastBlinkTime = elapsed;
				}
			break;
		}
	}

	public void render(Graphics g)
	{
		switch (mode)
		{
			// Brand logo on white, centered with the caption below.
			case 0:
			{
				Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
				Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

				g.setFont(font);
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, game.width, game.height);
				g.setColor(0, 0, 0);

				// Centers the logo and caption block vertically. With a logo 40 high and fonts 16
				// and 12, the block is 68 high and starts 34 px above center.
				int y = game.height / 2 - (logoImage.height + font.getHeight() + smallFont.getHeight()) / 2;
				logoImage.draw(g, game.width / 2, y, Graphics.TOP | Graphics.HCENTER);

				// 10 px gap between the logo and the caption.
				y += logoImage.height + 10;
				g.setFont(font);
				g.drawString(TextResources.getText(32), game.width / 2, y, Graphics.TOP | Graphics.HCENTER);
			}
			break;

			// Title splash with the blinking prompt.
			case 1:
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, game.width, game.height);
				splashImage.draw(g, 0, 0, Graphics.TOP | Graphics.LEFT);
				promptImage.draw(g, promptX, promptY + blinkFrame, Graphics.TOP | Graphics.LEFT);
			break;
		}
	}

	/**
	 * Drops the images and commands so this screen's memory can be reclaimed.
	 */
	public void reset()
	{
		logoImage = null;
		promptImage = null;
		splashImage = null;
		cancelCommand = null;
		levelSelect = null;
	}
}
