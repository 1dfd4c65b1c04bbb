/*
 * Checks the menu flow from start-up: the main menu's items and soft key labels, the phase that
 * each Options item opens and the way back, selection that wraps at both ends, and the exit path
 * that ends the game and leaves a stored record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest extends Play
{
	@Test
	public void startUpReachesTheMainMenuAndItsListsFitTheirFrame()
	{
		assertEquals(1, phone.phase());
		assertItems("Single race", "Tournament", "High scores", "Options");
		assertEquals("Select", Engine.label(0));
		assertEquals("Exit", Engine.label(1));
		phone.menu("Options");
		assertEquals(3, phone.phase());
		String[] screens = {"Sound", "Controls", "Rules", "About"};
		assertItems(screens);
		// Sound, Controls, Rules and About open phases 9, 5, 6 and 4, and the right soft key leads
		// back to Options (3) from each.
		int[] phases = {9, 5, 6, 4};
		for (int i = 0; i < screens.length; i++)
		{
			phone.menu(screens[i]);
			assertEquals(phases[i], phone.phase());
			phone.right();
			assertEquals(3, phone.phase());
		}
		phone.right();
		assertEquals(1, phone.phase());
	}

	/** The list frame holds five rows. */
	private void assertItems(String... items)
	{
		assertEquals(items.length, phone.main.getItemCount());
		assertTrue(items.length <= 5);
		for (int i = 0; i < items.length; i++) assertEquals(items[i], Engine.keyLabel(i));
	}

	@Test
	public void upAndDownMoveTheSelectionAndWrap()
	{
		phone.action(Canvas.DOWN);
		assertEquals(1, phone.main.getSelection());
		phone.action(Canvas.UP);
		phone.action(Canvas.UP);
		// From 0, two UP presses wrap past the top to the last item 3, and DOWN from 3 wraps to 0.
		assertEquals(3, phone.main.getSelection());
		phone.action(Canvas.DOWN);
		assertEquals(0, phone.main.getSelection());
		phone.action(Canvas.DOWN);
		phone.action(Canvas.FIRE);
		// Selection 1 without a saved tournament is Tournament, so FIRE opens phase 11.
		assertEquals(11, phone.phase());
		phone.right();
		assertEquals(1, phone.phase());
	}

	@Test
	public void rightSoftKeyEndsTheGame()
	{
		phone.right();
		assertEquals(25, phone.phase());
		// Phase 25 lasts 240 ms, so four 60 ms ticks end the game.
		phone.tick(4);
		assertTrue(phone.ended());
		assertNotNull(Phone.record());
	}
}
