/**
 * A short-lived effect: kind 0 is snow spray, kind 1 the rising penalty mark. Each step raises
 * amount (degrees for the spray, percent for the mark) until the effect removes itself.
 */
final class Bonus extends SceneObject
{
	final int kind;
	private int amount, angle;


	private Bonus(Main main, int kind)
	{
		this.main = main;
		this.kind = kind;
	}


	static void spawn(Main main, int kind, long position)
	{
		new Bonus(main, kind).setPosition(position);
	}


	int getAmount()
	{
		return amount;
	}


	int getAngle()
	{
		return angle;
	}


	public void refresh()
	{
		super.refresh();
		autoAdvance = true;
	}


	public void onIdle()
	{
		// The spray runs 0..90 degrees in 6 steps, the mark 0..100 percent in 20.
		amount += kind == 0 ? 15 : 5;
		angle += 20;
		if (amount >= (kind == 0 ? 90 : 100)) reportSelf();
	}
}
