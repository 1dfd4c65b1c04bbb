import org.junit.After;
import org.junit.Before;

/** Each test plays on a phone of its own, started on the main menu. */
abstract class Play
{
	Phone phone;

	@Before
	public void start()
	{
		phone = Phone.boot();
	}

	@After
	public void stop()
	{
		phone.close();
	}
}
