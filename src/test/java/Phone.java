import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.Semaphore;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Boots the real MIDlet in MicroEmulator headless, with its records in memory, and plays it as
 * a person does: keys on the game's screen, and the game's own 60 ms ticks. The display's event
 * thread is held for good, so that painting runs no ticks of its own.
 */
final class Phone
{
	final Main main;
	final GameScreen screen;

	private Phone(Main main)
	{
		this.main = main;
		screen = main.canvas;
		Display.getDisplay(main).callSerially(new Runnable()
		{
			public void run()
			{
				new Semaphore(0).acquireUninterruptibly();
			}
		});
	}

	/** A new phone with empty records, on the main menu. */
	static Phone boot()
	{
		Object before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--appclassloader", "system", "Main"});
		return started(before);
	}

	/** The game started again on the same phone, once it has ended. */
	Phone startAgain()
	{
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return started(main);
	}

	private static Phone started(Object old)
	{
		for (int i = 0; i < 1000; i++)
		{
			Object m = MIDletBridge.getCurrentMIDlet();
			if (m instanceof Main && m != old && ((Main) m).isRunning())
			{
				Phone phone = new Phone((Main) m);
				phone.until(1, 30);
				return phone;
			}
			sleep(10);
		}
		fail("the game did not start");
		return null;
	}

	/** Ends the game. */
	void close()
	{
		if (!ended()) main.quit();
	}

	boolean ended()
	{
		return MIDletBridge.getCurrentMIDlet() != main;
	}

	int phase()
	{
		return Engine.phase();
	}

	void tick(int n)
	{
		for (int i = 0; i < n; i++) main.repaintIfReady();
	}

	/** Ticks until the phase is reached, failing after max ticks. */
	void until(int phase, int max)
	{
		for (int i = 0; phase() != phase; i++)
		{
			if (i == max) fail("phase " + phase + " not reached; at " + phase());
			tick(1);
		}
	}

	/** A key pressed and released between two ticks. */
	void press(int code)
	{
		screen.keyPressed(code);
		screen.keyReleased(code);
		tick(1);
	}

	void action(int gameAction)
	{
		press(screen.getKeyCode(gameAction));
	}

	void left()
	{
		press(-6);
	}

	void right()
	{
		press(-7);
	}

	void type(String digits)
	{
		for (int i = 0; i < digits.length(); i++) press(digits.charAt(i));
	}

	/** From the main menu or the Options list, picks an item by its label. */
	void menu(String label)
	{
		for (int i = 0; i < Engine.defaultCount(); i++)
		{
			if (label.equals(Engine.keyLabel(i)))
			{
				while (Engine.defaultSelection() != i) action(Canvas.DOWN);
				action(Canvas.FIRE);
				return;
			}
		}
		fail("no item " + label);
	}

	/** In a list, moves to item i and selects it with the left soft key. */
	void pick(int i)
	{
		while (Engine.defaultSelection() != i) action(Canvas.DOWN);
		left();
	}

	/**
	 * From the main menu, starts a single race on a slope and ticks to the start of the race.
	 */
	void race(int slope)
	{
		menu("Single race");
		pick(slope);
		until(15, 20);
		press('5');
		until(18, 20);
	}

	/** Steers the racer for one tick: the keys turn the skis towards x, y (in pixels). */
	void steer(int x, int y)
	{
		if (phase() < 18 || phase() > 21) fail("no race; at phase " + phase());
		Player p = main.player;
		int want = (int) Math.toDegrees(Math.atan2(x - p.getX() / 256, Math.max(16, y - p.getY() / 256)));
		int code = p.getSkiAngle() < want - 8 ? Canvas.RIGHT : p.getSkiAngle() > want + 8 ? Canvas.LEFT : 0;
		if (code != 0) screen.keyPressed(screen.getKeyCode(code));
		tick(1);
		if (code != 0) screen.keyReleased(screen.getKeyCode(code));
	}

	/** Races through every gate on its right side, touching the poles, up to the given phase. */
	void slalom(int phase)
	{
		for (int i = 0; phase() != phase; i++)
		{
			if (i == 3000) fail("phase " + phase + " not reached; at " + phase());
			slalom();
		}
	}

	/** One tick of the race, steering for the next gate, or else the finish. */
	void slalom()
	{
		Marker gate = main.getNextTarget();
		if (gate == null) gate = main.goal;
		steer(gate.getX() / 256 + (gate.kind == 1 ? -8 : 8), gate.getY() / 256);
	}

	Object get(String name)
	{
		try
		{
			Field f = Main.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(main);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static byte[] record()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("gamedata", false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static void sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}
}
