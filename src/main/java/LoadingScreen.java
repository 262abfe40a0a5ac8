/*
 * Shows a centered loading image with a three-frame overlay animation until a loader calls
 * setProgress(100). It then waits 1500 time units, which is 30 update calls at 50 each, and
 * replaces game.screen with nextScreen.
 */
import javax.microedition.lcdui.Graphics;

public class LoadingScreen extends Screen
{
	private int progress = 0;
	private int prevProgress = 0;
	private Sprite loadingImage;
	private int imageX, imageY;
	private int barColor = 0xff0000;
	private long elapsedTime = 0;
	private long progressStartTime = 0;
	private long frameTime = 0;
	public Screen nextScreen;

	private boolean done = false;
	private byte frame = 0;

	public LoadingScreen() throws Exception
	{
		loadingImage = new Sprite("loading.png");
		imageX = (game.width - loadingImage.width)/2;
		imageY = (game.height - loadingImage.height)/2;
	}
	
	public void setProgress(int progress)
	{
		prevProgress = this.progress;
		this.progress = progress;
		// The 1500 wait is counted from this call.
		progressStartTime = elapsedTime;
	}

	public void update()
	{
		elapsedTime += 50;
		
		// if we're done loading, give it 1.5 seconds before continuing
		if(progress >= 100 && elapsedTime - progressStartTime >= 1500)
		{
			unloadImage();
			// nextScreen is copied as it stands, so it must be assigned before progress reaches
			// 100.
			game.screen = nextScreen;
			return;
		}
		
		if(elapsedTime - frameTime >= 150)
		{
			// The frame advances every third call (150 / 50) and cycles through 0, 1 and 2.
			frame = (byte) ((frame + 1) % 3);
			game.repaint();
			game.serviceRepaints();
			frameTime = elapsedTime;
		}
	}

	public void render(Graphics g)
	{
		g.setClip(0, 0, game.width, game.height);
		g.setColor(0xffffff);
		g.fillRect(0, 0, game.width, game.height);
		
		int x = (game.width - loadingImage.width)/2;
		int y = (game.height - loadingImage.height)/2;
		loadingImage.draw(g, x, y, Graphics.LEFT | Graphics.TOP);
		
		switch(frame)
		{
			// The overlay rectangles use the white color set above, covering parts of the image.
			case 0: g.fillRect(x, y, 21, 15); break;
			case 1: g.fillRect(x, y, 7, 7); g.fillRect(x + 14, y + 22, 4, 5); break;
			case 2: g.fillRect(x + 14, y + 8, 7, 19); break;
		}
	}

	public void unloadImage()
	{
		loadingImage = null;
	}
}
