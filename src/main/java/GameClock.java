/** The race clock in ms, advanced by the game's 60 ms ticks while it runs. */
final class GameClock
{
	private int time;
	private boolean running;


	void tick()
	{
		if (running) time += 60;
	}


	void pump()
	{
		running = true;
	}


	void stop()
	{
		running = false;
	}


	void reset()
	{
		time = 0;
		running = false;
	}


	int getTime()
	{
		return time;
	}
}
