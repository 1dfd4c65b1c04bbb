/** Phone-level helpers: soft keys, time, repaint requests and the idle state. */
final class Device
{
	/**
	 * When the game became idle, or 0 while it is not.
	 */
	static long idleStart;


	/** Soft key 0 (left) and 1 (right) reach the engine as events 0 and 1. */
	static void pressSoftKey(int key)
	{
		Engine.trigger(key);
	}


	static long currentTime()
	{
		return System.currentTimeMillis();
	}


	static void notifyPageChange()
	{
		Engine.refreshText();
	}


	static void setState(boolean idle)
	{
		idleStart = idle ? currentTime() : 0;
	}
}
