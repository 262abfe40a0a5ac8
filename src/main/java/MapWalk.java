import javax.microedition.lcdui.Graphics;

/**
 * Map shown before a level, where one icon walks along its route to the level point. Even levels
 * use route A and odd levels use route B.
 */
public class MapWalk extends Screen implements Runnable
{
	// Side of the map we're walking with.
	// 0 for path A, 1 for path B.
	private byte side;

	// Holds the coordinates of the walking path.
	private static final short[][] routeA = {
		{39, 24},
		{44, 55},
		{77, 39},
		{108, 25},
		{124, 51},
		{101, 68},
		{111, 92},
		{93, 100}
	};
	/**
	 * Both routes end at the same point. They must stay the same length, because pointIndex
	 * indexes both and the end test uses routeA.length.
	 */
	private static final short[][] routeB = {
		{137, 173},
		{128, 158},
		{109, 154},
		{91, 167},
		{56, 175},
		{43, 156},
		{94, 134},
		{93, 100}
	};

	// Animation frame between 0 and 6.
	private byte animationFrame = 0;

	// Level point coordinates.
	private byte pointIndex;

	// Index of level selected.
	private int levelIndex;

	// Loaded level.
	private GameScreen level = null;

	// States whether Yogi or BoBo's icon is visible.
	private boolean iconVisible = true;

	// Image of the map.
	private Sprite mapImage;

	// Image of Yogi.
	private Sprite yogiImage;

	// Image of BoBo.
	private Sprite boboImage;

	// Time of last animation step or icon blink.
	private long lastAnimTime = 0;

	// Time since the screen activated.
	private long time = 0;

	// States if text's visible.
	public boolean blinkOn = true;

	// Time of last on-screen text blink.
	public long lastBlinkTime;

	/**
	 * Constructor that accepts the level index and an already loaded level.
	 * 
	 * @param levelIndex  level index which the user selected.
	 * @param loadedLevel the loaded level, or null to load it after the walk.
	 */
	public MapWalk(int levelIndex, GameScreen loadedLevel) throws Exception
	{
		level = loadedLevel;

		if ((levelIndex % 2) == 0)
			side = 0;
		else
			side = 1;

		// Two levels share each point. For example, level 5 is side 1, point 2.
		pointIndex = (byte)(levelIndex / 2);

		// Without a preloaded level, or at the first point, the icon starts already arrived. Point
		// 0 has no previous point to walk from.
		if (level == null || pointIndex == 0)
			animationFrame = 6;

		this.levelIndex = levelIndex;
		boboImage = new Sprite("icon_bobo.png");
		yogiImage = new Sprite("icon_yogi.png");
		mapImage = new Sprite("map.png");
	}

	public void update() throws Exception
	{
		time += 50;

		// "Press any key" blink.
		if (time - lastBlinkTime >= 300)
		{
			blinkOn = !blinkOn;
			lastBlinkTime = time;
		}

		// Arrived at the level point.
		if (animationFrame >= 6)
		{
			// Reached the end of the path?
			if (pointIndex >= routeA.length - 1)
			{
				// At the last point, path A hands over to path B's walk. The end of path B goes to
				// the cutscene.
				if (side == 0)
				{
					side = 1;
					animationFrame = 0;
				}
				else
				{
					iconVisible = true;
					new CutsceneScreen((byte)1);
					return;
				}
			}

			if (time - lastAnimTime >= 300)
			{
				iconVisible = !iconVisible;
				lastAnimTime = time;
			}

			if (game.keyState != 0)
			{
				iconVisible = true;

				if (level == null)
				{
					// Images are released before the level loads on its own thread behind a
					// loading screen.
					releaseImages();
					game.screen = new LoadingScreen();
					new Thread(this).start();
					return;
				}
				else
				{
					level.startLevel(levelIndex);
					game.screen = level;
				}
			}
		}
		// Walking towards the level point.
		else if (time - lastAnimTime >= 100)
		{
			animationFrame++;

			if (animationFrame >= 6)
				animationFrame = 6;

			lastAnimTime = time;
		}

		game.repaint();
		game.serviceRepaints();
	}

	public void render(Graphics g)
	{
		// Render the map.
		mapImage.draw(g, 0, 0, Graphics.TOP | Graphics.LEFT);

		switch (side)
		{
			// Path A.
			case 0:
				// Draw BoBo.
				short[] boboPoint;

				// While route A walks, BoBo waits at the previous route B point.
				if (pointIndex == 0)
					boboPoint = routeB[pointIndex];
				else
					boboPoint = routeB[pointIndex - 1];

				// The -9/-11 offset centers the icon over the route point.
				boboImage.draw(g, boboPoint[0] - 9, boboPoint[1] - 11, Graphics.TOP | Graphics.LEFT);

				// Draw Yogi.
				short[] yogiPosition = new short[2];

				if (animationFrame >= 6)
				{
					yogiPosition[0] = routeA[pointIndex][0];
					yogiPosition[1] = routeA[pointIndex][1];
				}
				else
				{
					// Fixed-point step in sixths. From (39,24) to (44,55) at frame 3: 5*100/6=83,
					// 83*3/100=2, so x=41. Frame 6 uses the point itself, which avoids truncation
					// error.
					yogiPosition[0] = (short)(routeA[pointIndex - 1][0] + (((routeA[pointIndex][0] - routeA[pointIndex - 1][0]) * 100 / 6) * animationFrame) / 100);
					yogiPosition[1] = (short)(routeA[pointIndex - 1][1] + (((routeA[pointIndex][1] - routeA[pointIndex - 1][1]) * 100 / 6) * animationFrame) / 100);
				}

				if (iconVisible)
					yogiImage.draw(g, yogiPosition[0] - 9, yogiPosition[1] - 11, Graphics.TOP | Graphics.LEFT);
			break;

			// Path B.
			case 1:
				// Draw Yogi.
				short[] yogiPoint = routeA[pointIndex];
				yogiImage.draw(g, yogiPoint[0] - 9, yogiPoint[1] - 11, Graphics.TOP | Graphics.LEFT);

				// Draw BoBo.
				short[] boboPosition = new short[2];

				if (animationFrame >= 6)
				{
					boboPosition[0] = routeB[pointIndex][0];
					boboPosition[1] = routeB[pointIndex][1];
				}
				else
				{
					boboPosition[0] = (short)(routeB[pointIndex - 1][0] + (((routeB[pointIndex][0] - routeB[pointIndex - 1][0]) * 100 / 6) * animationFrame) / 100);
					boboPosition[1] = (short)(routeB[pointIndex - 1][1] + (((routeB[pointIndex][1] - routeB[pointIndex - 1][1]) * 100 / 6) * animationFrame) / 100);
				}

				if (iconVisible)
					boboImage.draw(g, boboPosition[0] - 9, boboPosition[1] - 11, Graphics.TOP | Graphics.LEFT);
			break;
		}

		// Render "Press any key"
		if (blinkOn)
			game.anyKeyImage.draw(g, (game.width - game.anyKeyImage.width) / 2, game.height - game.anyKeyImage.height, Graphics.TOP | Graphics.LEFT);
	}

	public void releaseImages()
	{
		mapImage = null;
		yogiImage = null;
		boboImage = null;
		level = null;
	}

	public void run()
	{
		try
		{
			// Built off the update thread and handed to the loading screen set up in update.
			GameScreen screen = new GameScreen(levelIndex);
			((LoadingScreen)game.screen).nextScreen = screen;
			((LoadingScreen)game.screen).setProgress(100);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			game.showFatalError(e.toString());
		}
	}
}
