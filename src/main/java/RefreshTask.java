/*
 * Timer task that forwards each run to the given canvas's update method.
 */
import java.util.TimerTask;

public class RefreshTask extends TimerTask
{
	public GameCanvas target;

	public RefreshTask(GameCanvas target)
	{
		this.target = target;
	}

	public void run()
	{
		// Runs on the Timer's own background thread.
		target.update();
	}
}
