/*
 * Plays a scripted cut scene as a state machine driven by the byte phase. Mode 0 runs the intro
 * through phases 0, 4, 1, 5, 2, 6 and 3, then opens a MapWalk screen; mode 1 runs the outro
 * through phases 7 and 8, then goes to high score entry or the main menu. The constructor installs
 * a LoadingScreen and starts a thread whose run loads the sprites and hands this screen back
 * through that LoadingScreen. Each update call advances the timers, reacts to the skip and advance
 * keys and moves between phases, while render draws the scene for the current phase. Dialogue
 * strings are split by wrapText into lines of limited pixel width and shown four at a time by
 * drawDialogueText.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Runnable is implemented so run can load the assets on the thread started by the constructor.
 */
public class CutsceneScreen extends Screen implements Runnable
{
	/* Variables */
	private byte phase;
	
	/* Text and flags */
	private static final String[] scriptLines = { TextResources.getText(0), TextResources.getText(1), TextResources.getText(2) };
	/**
	 * Gives the speaker of each script line, indexed in step with scriptLines: 0 makes render
	 * blink yogi's mouth and 1 bobo's. Render indexes a flags array by lineIndex, so each one must
	 * be at least as long as the lines array it is paired with.
	 */
	private static final byte[] mouthFlags  = { 0, 1, 0 };
	/**
	 * The ranger lines have no flags array, because phase 2 draws only the ranger's mouth and
	 * never reads currentFlags.
	 */
	private static final String[] rangerLines = {TextResources.getText(3),
												TextResources.getText(4)};
	private static final String[] closingLines = { TextResources.getText(5)  };
	private static final byte[] closingFlags   = { 0  };
	private static final String[] outroLines  = {TextResources.getText(6),
												 TextResources.getText(7) };
	/**
	 * The first outro line blinks bobo's mouth and the second blinks yogi's.
	 */
	private static final byte[] outroFlags    = { 1, 0  };

	/**
	 * These hold the lines and flags of the dialogue phase in progress; each points at one of the
	 * static arrays above and is swapped on every phase change.
	 */
	private String[] currentLines = null;
	private byte[] currentFlags = null;
	/**
	 * Holds currentLines[lineIndex] wrapped to 156 pixels; textOffset is the first of the up to
	 * four wrapped lines on screen.
	 */
	private String[] wrappedText = null;
	private int textOffset = 0;
	private byte lineIndex = 0;
	/**
	 * Horizontal shift in pixels used by the slide phases. It runs from 0 down to -220 in phases 4
	 * and 5 and back up to 0 in phase 6, so anything drawn at slideOffset + 220 enters from the
	 * right while the rest leaves on the left.
	 */
	private int slideOffset = 0;
	private boolean blinkOn = false;
	/**
	 * Grows by 50 on each update call; blinkTime and animTime store the elapsedTime of their last
	 * toggle, so differences with them measure time in the same units.
	 */
	private int elapsedTime = 0;
	private int blinkTime = 0;
	private int animTime = 0;
	
	private byte mode;
	/**
	 * Vertical offset of the next and skip buttons, toggled between 0 and 2.
	 */
	private short bobFrame = 0;

	/* Assets */
	private Sprite signSprite;
	private Sprite yogiSpeech;
	private Sprite boboSpeech;
	private Sprite rangerSpeech;
	private Sprite speechBackground;
	private Sprite familyImage;
	private Sprite yogiMouth;
	private Sprite boboMouth;
	private Sprite rangerMouth;
	private Sprite theEndImage;
	private Sprite nextButton;
	private Sprite skipButton;

	private Font font;
	

	public CutsceneScreen(byte mode) throws Exception
	{
		this.mode = mode;
		// The LoadingScreen must be in game.screen before the thread starts, because run casts
		// game.screen to LoadingScreen when loading ends.
		game.screen = new LoadingScreen();
		new Thread(this).start();
	}

	/**
	 * Only the sprites the chosen mode draws are created, so familyImage and theEndImage stay null
	 * in mode 0, and the ranger and sign sprites stay null in mode 1. Mode 1 starts straight at
	 * phase 7 with its first line already wrapped, while mode 0 leaves the dialogue setup to phase
	 * 4.
	 */
	public void loadAssets() throws IOException
	{
		if(mode == 0)
		{
			phase = 0;
			boboMouth = new Sprite("bobo_mouth.png");
			boboSpeech = new Sprite("bobo_speech.png");
			rangerMouth = new Sprite("ranger_mouth.png");
			rangerSpeech = new Sprite("ranger_speech.png");
			signSprite = new Sprite("sign.png");
			speechBackground = new Sprite("speech_bg0.png");
			yogiMouth = new Sprite("yogi_mouth.png");
			yogiSpeech = new Sprite("yogi_speech.png");
			
			GameCanvas.playSound(0, 0);
		}
		else if(mode == 1)
		{
			currentLines = outroLines;
			currentFlags = outroFlags;
			phase = 7;
			boboMouth = new Sprite("bobo_mouth.png");
			boboSpeech = new Sprite("bobo_speech.png");
			familyImage = new Sprite("family.png");
			speechBackground = new Sprite("speech_bg1.png");
			theEndImage = new Sprite("theend.png");
			yogiMouth = new Sprite("yogi_mouth.png");
			yogiSpeech = new Sprite("yogi_speech.png");
		}
		nextButton = new Sprite("next.png");
		skipButton = new Sprite("skip.png");
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		// Wrapping comes after the font is fetched, since wrapText measures widths with this same
		// font that drawDialogueText draws with.
		if(mode == 1)
			wrappedText = wrapText(currentLines[0], 156, font);
	}

	public void update() throws Exception
	{
		// Because each call counts 50, the 250 threshold below flips bobFrame every fifth call,
		// and the 200 blink threshold toggles every fourth call.
		elapsedTime += 50;
		boolean needRepaint = false;
		// This is the number of wrapped lines shown per page; it must match the count in
		// drawDialogueText, or paging would skip lines or repeat them.
		int maxLines = 4;
		
		// Key 64 skips the cut scene, key 32 advances it
		if(game.keyState == 64)
		{
			// Skipping the intro stops its sound and drops the sprite references before switching
			// to the map, the same exit that phase 3 takes at its end.
			if(mode == 0)
			{
				GameCanvas.stopSound(0);
				clearSprites();
				game.screen = new MapWalk(0, null);
			}
			else if(mode == 1)
			{
				// Skipping the outro takes the same exit as phase 8: the continue command is
				// removed, and the main menu is shown directly only when insertScore returns
				// false.
				MainMenu.mainMenu.removeCommand(GameScreen.continueCommand);
				if(!game.highScores.insertScore(GameScreen.score, MainMenu.mainMenu, this))
					game.display.setCurrent(MainMenu.mainMenu);
			}
			// Keys are cleared before returning so the same press is not read again on a later
			// update.
			game.clearKeys();
			return;
		}
		
		if(elapsedTime - animTime >= 250)
		{
			if(bobFrame == 0) bobFrame = 2;
			else bobFrame = 0;
			
			animTime = elapsedTime;
			needRepaint = true;
		}
		
		switch(phase)
		{
		  case 0: // Scene 1: Initial shot with sign
			if(game.keyState == 32)
			{
				phase = 4;
				game.clearKeys();
			}
			needRepaint = true;
			break;
		  case 1: // Scene 1: Dialogue between yogi and bobo
			if(game.keyState == 32)
			{
				if(textOffset + maxLines < wrappedText.length)
				{
					textOffset += maxLines;
					needRepaint = true;
				}
				else if(lineIndex >= scriptLines.length - 1)
				{
					// lineIndex is reset because the next dialogue phase indexes its own arrays
					// from 0.
					lineIndex = 0;
					phase = 5;
				}
				else
				{
					lineIndex++;
					wrappedText = wrapText(currentLines[lineIndex], 156, font);
					textOffset = 0;
					needRepaint = true;
				}
				game.clearKeys();
			}
			if(elapsedTime - blinkTime >= 200)
			{
				// Alternating blinkOn makes render show and hide the speaker's mouth sprite while
				// the phase waits for input.
				blinkOn = !blinkOn;
				blinkTime = elapsedTime;
				needRepaint = true;
			}
			break;
		  case 2: // Scene 2: Ranger dialogue
			if(game.keyState == 32)
			{
				if(textOffset + maxLines < wrappedText.length)
				{
					textOffset += maxLines;
					needRepaint = true;
				}
				else if(lineIndex >= rangerLines.length - 1)
				{
					lineIndex = 0;
					// Phase 6 starts at -220, where the ranger stands in place and yogi is off
					// screen; sliding back up to 0 reverses the earlier move.
					slideOffset = -220;
					phase = 6;
				}
				else
				{
					lineIndex++;
					wrappedText = wrapText(currentLines[lineIndex], 156, font);
					textOffset = 0;
					needRepaint = true;
				}
				game.clearKeys();
			}
			if(elapsedTime - blinkTime >= 200)
			{
				blinkOn = !blinkOn;
				blinkTime = elapsedTime;
				needRepaint = true;
			}
			break;
		  case 3: // Scene 2: Closing line
			if(game.keyState == 32)
			{
				if(textOffset + maxLines < wrappedText.length)
				{
					textOffset += maxLines;
					needRepaint = true;
				}
				else if(lineIndex >= closingLines.length - 1)
				{
					// We're done with the cut scene, start the game!
					GameCanvas.stopSound(0);
					lineIndex = 0;
					clearSprites();
					game.screen = new MapWalk(0, null);
					return;
				}
				else
				{
					lineIndex++;
					wrappedText = wrapText(currentLines[lineIndex], 156, font);
					textOffset = 0;
					needRepaint = true;
				}
				game.clearKeys();
			}
			if(elapsedTime - blinkTime >= 200)
			{
				blinkOn = !blinkOn;
				blinkTime = elapsedTime;
				needRepaint = true;
			}
			break;
		  case 4: // Reveal yogi and bobo
			// At 6 pixels per call, the slide from 0 to -220 takes 37 calls, since 36 calls reach
			// only -216. The advance key ends it early and snaps to the final layout.
			slideOffset -= 6;
			if(slideOffset <= -220 || game.keyState == 32)
			{
				currentLines = scriptLines;
				currentFlags = mouthFlags;
				phase = 1;
				wrappedText = wrapText(currentLines[0], 156, font);
				textOffset = 0;
				slideOffset = 0;
				game.clearKeys();
				blinkTime = elapsedTime;
			}
			needRepaint = true;
			break;
		  case 5: // Slide yogi and bobo out, ranger in
			slideOffset -= 6;
			if(slideOffset <= -220 || game.keyState == 32)
			{
				currentLines = rangerLines;
				phase = 2;
				wrappedText = wrapText(currentLines[0], 156, font);
				textOffset = 0;
				slideOffset = -220;
				game.clearKeys();
				blinkTime = elapsedTime;
			}
			needRepaint = true;
			break;
		  case 6: // Slide ranger out, yogi back in
			slideOffset += 6;
			if(slideOffset >= 0 || game.keyState == 32)
			{
				currentLines = closingLines;
				currentFlags = closingFlags;
				wrappedText = wrapText(currentLines[0], 156, font);
				textOffset = 0;
				phase = 3;
				slideOffset = 0;
				game.clearKeys();
				blinkTime = elapsedTime;
			}
			needRepaint = true;
			break;
		  case 7: // Scene 3: Dialogue
			if(game.keyState == 32)
			{
				if(textOffset + maxLines < wrappedText.length)
				{
					textOffset += maxLines;
					needRepaint = true;
				}
				else if(lineIndex >= outroLines.length - 1)
				{
					lineIndex = 0;
					phase = 8;
					// The outro dialogue ends by calling playSound(0, 1) and switching to the
					// closing picture of phase 8.
					GameCanvas.playSound(0, 1);
				}
				else
				{
					lineIndex++;
					wrappedText = wrapText(currentLines[lineIndex], 156, font);
					textOffset = 0;
					needRepaint = true;
				}
				game.clearKeys();
			}
			if(elapsedTime - blinkTime >= 200)
			{
				blinkOn = !blinkOn;
				blinkTime = elapsedTime;
				needRepaint = true;
			}
			break;
		  case 8: // Scene 3: Done
			if(game.keyState == 32)
			{
				// Phase 8 waits for the advance key and then leaves the same way the skip key does
				// in mode 1.
				MainMenu.mainMenu.removeCommand(GameScreen.continueCommand);
				if(!game.highScores.insertScore(GameScreen.score, MainMenu.mainMenu, this))
					game.display.setCurrent(MainMenu.mainMenu);
				return;
			}
			break;
		}
		
		if(needRepaint)
		{
			// serviceRepaints forces the repaint to finish now, so render draws the state this
			// update left.
			game.repaint();
			game.serviceRepaints();
		}
	}

	/**
	 * Each phase branch draws the background first and its figures over it; the skip and next
	 * buttons are drawn last in every phase, shifted down by bobFrame.
	 */
	public void render(Graphics g)
	{
		if(phase == 0)
		{
			speechBackground.draw(g, 0, 0, Graphics.LEFT | Graphics.TOP);
			signSprite.draw(g, 2, 56, Graphics.LEFT | Graphics.TOP);
		}
		else if(phase == 1 || phase == 3 || phase == 7)
		{
			speechBackground.draw(g, 0, 0, Graphics.LEFT | Graphics.TOP);
			if(phase == 3)
			{
				// Phase 3 draws yogi mirrored at x 35 without bobo, so the yogi mouth below is
				// mirrored and moved to x 90 to match.
				yogiSpeech.drawTransformed(g, 35, 79, Graphics.LEFT | Graphics.TOP, Sprite.flipFlagX);
			}
			else
			{
				yogiSpeech.draw(g, 81, 79, Graphics.LEFT | Graphics.TOP);
				boboSpeech.draw(g, -13, 113, Graphics.LEFT | Graphics.TOP);
			}
			g.setColor(0xffffff);
			// The text box spans x 5 to 171; lines wrapped to 156 pixels and drawn from x 10 end
			// by x 166, inside its right border.
			g.fillRect(5, 5, 166, 64);
			g.setColor(0x000000);
			g.drawRect(5, 5, 166, 64);
			
			// The flag of the current line picks whose mouth blinks; a value other than 0 or 1
			// would draw neither the mouth nor the text.
			switch(currentFlags[lineIndex])
			{
				case 0:
					if(blinkOn)
					{
						if(phase == 3)
						{
							yogiMouth.drawTransformed(g, 90, 135, Graphics.LEFT | Graphics.TOP, Sprite.flipFlagX);
						}
						else yogiMouth.draw(g, 115, 135, Graphics.LEFT | Graphics.TOP);
					}
					drawDialogueText(g);
					break;
				case 1:
					if(blinkOn)
					{
						boboMouth.draw(g, 59, 171, Graphics.LEFT | Graphics.TOP);
					}
					drawDialogueText(g);
					break;
			}
		}
		else if(phase == 2)
		{
			speechBackground.draw(g, 0, 0, Graphics.LEFT | Graphics.TOP);
			rangerSpeech.draw(g, 32, 55, Graphics.LEFT | Graphics.TOP);
			g.setColor(0xffffff);
			g.fillRect(5, 5, 166, 64);
			g.setColor(0x000000);
			g.drawRect(5, 5, 166, 64);
			if(blinkOn) rangerMouth.draw(g, 92, 122, Graphics.LEFT | Graphics.TOP);
			
			drawDialogueText(g);
		}
		else if(phase == 4)
		{
			speechBackground.draw(g, 0, 0, Graphics.LEFT | Graphics.TOP);
			signSprite.draw(g, slideOffset + 2, 56, Graphics.LEFT | Graphics.TOP);
			// In phase 4 the sign slides left while yogi and bobo, placed 220 pixels further
			// right, reach their phase 1 spots (x 81 and -13) as slideOffset reaches -220.
			yogiSpeech.draw(g, slideOffset + 220 + 81, 79, Graphics.LEFT | Graphics.TOP);
			boboSpeech.draw(g, slideOffset + 220 - 13, 113, Graphics.LEFT | Graphics.TOP);
		}
		else if(phase == 5 || phase == 6)
		{
			speechBackground.draw(g, 0, 0, Graphics.LEFT | Graphics.TOP);
			if(phase == 6)
			{
				yogiSpeech.drawTransformed(g, slideOffset + 35, 79, Graphics.LEFT | Graphics.TOP, Sprite.flipFlagX);
			}
			else
			{
				yogiSpeech.draw(g, slideOffset + 81, 79, Graphics.LEFT | Graphics.TOP);
				boboSpeech.draw(g, slideOffset - 13, 113, Graphics.LEFT | Graphics.TOP);
			}
			// The ranger trails 220 pixels behind, so at slideOffset -220 it sits at x 32, its
			// position in phase 2.
			rangerSpeech.draw(g, slideOffset + 220 + 32, 55, Graphics.LEFT | Graphics.TOP);
		}
		else if(phase == 8)
		{
			speechBackground.draw(g, 0, 0, Graphics.LEFT | Graphics.TOP);
			theEndImage.draw(g, 40, 31, Graphics.LEFT | Graphics.TOP);
			familyImage.draw(g, 24, 78, Graphics.LEFT | Graphics.TOP);
		}
		skipButton.draw(g, 140, 190 + bobFrame, Graphics.LEFT | Graphics.TOP);
		nextButton.draw(g, 2, 190 + bobFrame, Graphics.LEFT | Graphics.TOP);
	}
	
	/**
	 * Draws up to four lines from textOffset, one font height apart, starting at y 10. The end is
	 * clamped so a short last page stays inside wrappedText.
	 */
	private void drawDialogueText(Graphics g)
	{
		int maxLines = 4;
		int last = textOffset + maxLines;
		if(last >= wrappedText.length) last = wrappedText.length;
		int y = 10;
		
		for(int i = textOffset; i < last; i++)
		{
			g.drawString(wrappedText[i], 10, y, Graphics.LEFT | Graphics.TOP);
			y += font.getHeight();
		}

	}

	/**
	 * Wraps greedily: each pass of the outer loop emits one line starting at begIndex. The inner
	 * loop extends endIndex break by break through nextBreak until the trimmed text would be wider
	 * than pixelWidth, then falls back to the previous break. A newline character ends a line
	 * early and is skipped.
	 */
	public static String[] wrapText(String str, int pixelWidth, Font font) {
        Vector lines = new Vector();
        int begIndex = 0;
        int hyphIndex = 0;
        int newLine = 0;
        int endIndex = 0;
        int length = str.length();
        String line = null, previousLine;

        do {
            endIndex = begIndex;
            newLine = str.indexOf(0xA, endIndex); // check for manual linebreaks;
            do {
                hyphIndex = endIndex;
                // previousLine keeps the last candidate that fit, so an overflow can fall back to
                // it.
                previousLine = line;

                endIndex = nextBreak(str, endIndex);
                // Manual linebreak comes before the next break:
                if (newLine > -1 && newLine < endIndex)
                    endIndex = newLine;
                // If too wide, then break at previous break,
                // unless entire line is too wide at first break
                line = str.substring(begIndex, endIndex).trim();

                if (font.stringWidth(line) > pixelWidth) { // previousLine may be null
                    // An overflow at the first break of a line means a single word is wider than
                    // pixelWidth, so it is cut to the widest prefix that fits. If no prefix down
                    // to one character fits, line and endIndex stay as they are and the whole word
                    // stays on one line.
                    if (hyphIndex == begIndex)
                    {
                        // cut the word at the widest prefix that fits
                        int hyph = line.length() - 1;
                        while (hyph > 0)
                        {
                            String prefix = line.substring(0, hyph);
                            if (font.stringWidth(prefix) <= pixelWidth)
                            {
                                line = prefix;
                                // hyphIndex equals begIndex here, so the next line resumes right
                                // after the kept prefix.
                                endIndex = hyphIndex + hyph;
                                break;
                            }
                            hyph--;
                        }
                        break;
                    }
                    line = previousLine;
                    endIndex = hyphIndex;
                    break;
                }

                if(endIndex == newLine) { endIndex++; break; } // Stop at manual linebreak
            }while (endIndex < length);

            lines.addElement(line);
            begIndex = endIndex;
        } while (begIndex < length);

        String[] items = new String[lines.size()];
        lines.copyInto(items);

        return items;
    }

    /**
     * Given a String and a start index, returns next index of a space or
     * special (astral) char
     */
    private static int nextBreak(String str, int index) {
        // A wide character is a break by itself, so the index just past it is returned.
        char c2 = str.charAt(index);
        if (isWideChar(c2)) return ++index;

        int spaceIndex = 0;

        do {
            spaceIndex = str.indexOf(' ', index);
            // indexOf returns 0 only when index is 0 and the string starts with a space; the
            // search then restarts from 1, so that leading space is not taken as the break.
            if(spaceIndex == 0) index++;
        } while(spaceIndex == 0);

        // The break falls just past the space, so the space closes the current segment; with no
        // space left, the segment runs to the end of the string.
        int breakIndex = (spaceIndex == -1) ? str.length() : spaceIndex + 1;

        // A wide character inside the segment cuts the segment before it, so text without spaces
        // still wraps at such characters.
        for (int x = index + 1; x < breakIndex; ++x) {
            c2 = str.charAt(x);

            if (isWideChar(c2)) return x;
        }
        return breakIndex;
    }

     private static boolean isWideChar(int z) {
        // CJK, CJK compatibility and fullwidth ranges
        if ((z >= 0x2e80 && z < 0xac00)
              || (z >= 0xf900 && z < 0xfb00)
              || (z >= 0xff00 && z < 0xffe0)) return true;

		return false;
    }

	/**
	 * Dropping the references lets the images be reclaimed after leaving the screen; render would
	 * fail if it ran after this call.
	 */
	public void clearSprites()
	{
		yogiSpeech = null;
		boboSpeech = null;
		rangerSpeech = null;
		signSprite = null;
		speechBackground = null;
		familyImage = null;
		yogiMouth = null;
		boboMouth = null;
		rangerMouth = null;
		theEndImage = null;
		nextButton = null;
		skipButton = null;
	}

	// Loading assets in a separate thread
	public void run()
	{
		try
		{
			// nextScreen is set before setProgress(100) because LoadingScreen switches to
			// nextScreen once progress reaches 100.
			loadAssets();
			((LoadingScreen) game.screen).nextScreen = this;
			((LoadingScreen) game.screen).setProgress(100);
		}
		catch(Exception e)
		{
			// On failure only the stack trace is printed; nextScreen and the progress stay unset,
			// so the loading screen keeps showing.
			e.printStackTrace();
		}
	}
}
