/*
 * Checks the option and help screens: toggling the sound options and keeping them across a
 * restart, the music option's effect on the title sound, paging a help text with stops at both
 * ends, and the high score table shown for a chosen slope.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ScreensTest extends Play
{
	private int sound()
	{
		return (Integer) phone.get("currentSoundId");
	}

	@Test
	public void optionToggledIsKeptAfterExit()
	{
		phone.menu("Options");
		phone.menu("Sound");
		assertEquals(9, phone.phase());
		assertEquals("Sound effects", phone.main.getOptionLabel(0));
		assertTrue(phone.main.isOptionOn(0));
		// The left soft key toggles the selected option 0 and leaves option 1 on.
		phone.left();
		assertFalse(phone.main.isOptionOn(0));
		assertTrue(phone.main.isOptionOn(1));
		phone.right();
		phone.right();
		phone.right();
		// Three backs lead from 9 to 3, then 1, then 25, and five ticks outlast its 240 ms, so the
		// game ends.
		phone.tick(5);
		phone = phone.startAgain();
		assertFalse(phone.main.isOptionOn(0));
		assertTrue(phone.main.isOptionOn(1));
	}

	@Test
	public void musicOptionStopsAndStartsTheTitleMusic()
	{
		assertEquals(2, sound());
		phone.menu("Options");
		phone.menu("Sound");
		phone.pick(1);
		assertFalse(phone.main.isOptionOn(1));
		// Turning music off stops the title sound (-1), and turning it on again restarts it (2).
		assertEquals(-1, sound());
		phone.left();
		assertEquals(2, sound());
	}

	@Test
	public void upAndDownPageThroughAHelpTextAndStopAtTheEnds()
	{
		phone.menu("Options");
		phone.menu("Rules");
		assertEquals(6, phone.phase());
		TextWrapper box = (TextWrapper) phone.get("textBoxA");
		int pages = box.getPageCount();
		assertTrue(pages > 1);
		phone.action(Canvas.UP);
		// UP on the first page stays at page 0.
		assertEquals(0, box.getPage());
		for (int i = 1; i <= pages; i++)
		{
			phone.action(Canvas.DOWN);
			// DOWN stops at the last page, so the loop's final press leaves pages - 1.
			assertEquals(Math.min(i, pages - 1), box.getPage());
		}
		phone.action(Canvas.UP);
		assertEquals(pages - 2, box.getPage());
		assertEquals(6, phone.phase());
		phone.action(Canvas.FIRE);
		assertEquals(3, phone.phase());
	}

	@Test
	public void highScoresShowTheChosenSlope()
	{
		phone.menu("High scores");
		assertEquals(13, phone.phase());
		phone.pick(2);
		assertEquals(14, phone.phase());
		assertEquals(2, phone.get("slopeChoice"));
		// Slope 2's table holds its starting times, 28:50 in row 0 through 35:00 in row 7.
		assertEquals("28:50", phone.main.getTimeText(2, 0));
		assertEquals("35:00", phone.main.getTimeText(2, 7));
		phone.press('5');
		assertEquals(13, phone.phase());
		// Back from the table returns to the list with the same item selected.
		assertEquals(2, phone.main.getSelection());
		// The slope chosen leaves the remembered number of players as it was.
		phone.right();
		phone.menu("Tournament");
		assertEquals(0, phone.main.getSelection());
	}
}
