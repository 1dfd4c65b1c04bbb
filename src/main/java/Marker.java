/**
 * Scene object with a fixed kind, lock flag and hit time.
 */
final class Marker extends SceneObject
{
	final int kind;
	boolean locked;
	int hitTime;


	Marker(Main main, int kind)
	{
		super.main = main;

		this.kind = kind;
	}
}
