/*
 * Plays tournaments with the finish key code, so each race ends at once. It covers a full
 * three-slope run for two players, the points given for each finishing place, shared ranks, the
 * checks on player names, and resuming a saved tournament with Continue after a restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TournamentTest extends Play
{
	/** Tournament for the named players, up to the first race's start. */
	private void enter(String... names)
	{
		phone.menu("Tournament");
		// List item i chooses i + 1 players.
		phone.pick(names.length - 1);
		assertEquals(12, phone.phase());
		for (String name : names)
		{
			// Names are typed as keypad digits: 2 gives A and 3 gives D.
			phone.type(name);
			phone.left();
		}
		phone.until(15, 20);
	}

	/** Takes the finish time at once with the key code, up to the screen after the race. */
	private void race()
	{
		phone.until(15, 20);
		phone.press('5');
		phone.until(18, 20);
		phone.tick(5);
		// Five ticks into the race, this code takes the finish time, and the race ends in phase
		// 21.
		phone.type("2667#");
		phone.until(21, 40);
	}

	@Test
	public void twoPlayersPlayThroughToTheWinners()
	{
		enter("2", "3");
		assertEquals("A", phone.main.getCurrentName());
		assertEquals("Finish!", phone.main.getText(5));
		for (int slope = 0; slope < 3; slope++)
		{
			race();
			phone.press('5');
			// Players take turns on each slope, A then D.
			assertEquals("D", phone.main.getCurrentName());
			race();
			assertTrue(phone.main.isLastName());
			phone.press('5');
			phone.until(26, 20);
			// The first press in phase 26 only calls enableFastMode, the second moves to standings
			// 27, and the third moves on to the next slope or the winners.
			phone.press('5');
			assertEquals(26, phone.phase());
			phone.press('5');
			assertEquals(27, phone.phase());
			phone.press('5');
		}
		assertEquals(28, phone.phase());
		// The players took their times at once, so they share the top places, and one wins.
		assertEquals(1, phone.main.countTied());
		String top = phone.main.getRankName(0) + phone.main.getRankName(1);
		assertTrue(top, top.equals("AD") || top.equals("DA"));
		phone.press('5');
		// Confirming the winners resets the tournament, so no Continue is left.
		assertEquals(10, phone.phase());
		assertFalse(phone.main.isPaused());
	}

	@Test
	public void pointsGoByFinishingOrderAndEqualTotalsShareARank()
	{
		enter("2");
		race();
		int[] times = {900, 300, 100, 800, 200, 700, 400, 600};
		// Overwrites the eight race times before the results are computed.
		System.arraycopy(times, 0, (int[]) phone.get("scoreValues"), 0, 8);
		phone.press('5');
		phone.until(26, 20);
		// Points go by order of time: 100 gets 100, 200 gets 80, 300 gets 60, 400 gets 40, 600
		// gets 25, 700 gets 15, 800 gets 10 and 900 gets 5.
		int[] points = {5, 60, 100, 10, 80, 15, 40, 25};
		for (int i = 0; i < 8; i++) assertEquals(String.valueOf(points[i]), ((String[]) phone.get("scoreTexts"))[i]);
		int[] totals = {100, 100, 80, 60, 60, 60, 10, 5};
		System.arraycopy(totals, 0, (int[]) phone.get("scores"), 0, 8);
		phone.press('5');
		phone.press('5');
		assertEquals(27, phone.phase());
		// Equal totals share a rank and the next rank skips ahead: two 100s rank 1, 80 ranks 3,
		// three 60s rank 4, then come ranks 7 and 8.
		assertArrayEquals(new String[] {"1", "1", "3", "4", "4", "4", "7", "8"}, (String[]) phone.get("rankTexts"));
		assertEquals(2, phone.main.countTied());
	}

	@Test
	public void namesMustBeGivenAndDiffer()
	{
		phone.menu("Tournament");
		phone.pick(1);
		phone.left();
		// An empty name is refused, so the cursor stays at 0; a second A is refused too, so the
		// cursor stays at 1.
		assertEquals(0, (int) (Integer) phone.get("nameCursor"));
		phone.type("2");
		phone.left();
		assertEquals(1, (int) (Integer) phone.get("nameCursor"));
		phone.type("2");
		phone.left();
		assertEquals(1, (int) (Integer) phone.get("nameCursor"));
		phone.right();
		assertEquals("A", phone.get("typedName"));
		// Back removes the last name and reloads A; back again returns to the list, phase 11.
		phone.right();
		assertEquals(11, phone.phase());
	}

	@Test
	public void continueAfterARestartResumesTheSameSlopeAndPlayer()
	{
		enter("2", "3");
		race();
		phone.press('5');
		phone.until(15, 20);
		// Leaving at get-ready returns through 10 to the menu with the tournament still saved, so
		// Continue is the first of five items.
		phone.right();
		phone.until(1, 30);
		assertEquals("Continue", Engine.keyLabel(0));
		assertEquals(5, phone.main.getItemCount());
		phone.right();
		phone.tick(5);
		phone = phone.startAgain();
		phone.menu("Continue");
		phone.until(15, 20);
		// After the restart, Continue resumes slope 0 with the second player, D.
		assertEquals("D", phone.main.getCurrentName());
		assertEquals(0, (int) (Integer) phone.get("level"));
		phone.right();
		phone.until(1, 30);
		phone.menu("Single race");
		phone.pick(0);
		// Starting a single race clears the saved tournament.
		assertFalse(phone.main.isPaused());
	}

	@Test
	public void continueAfterLeavingAtTheNextSlopeStartsThatSlope()
	{
		enter("2");
		race();
		phone.press('5');
		phone.until(26, 20);
		phone.press('5');
		phone.press('5');
		assertEquals(27, phone.phase());
		phone.press('5');
		phone.until(15, 20);
		phone.right();
		phone.until(1, 30);
		phone.right();
		phone.tick(5);
		phone = phone.startAgain();
		phone.menu("Continue");
		// Because the save followed the standings, Continue now opens phase 8 directly, on slope 1
		// with the first player.
		assertEquals(8, phone.phase());
		phone.until(15, 20);
		assertEquals(1, (int) (Integer) phone.get("level"));
		assertEquals("A", phone.main.getCurrentName());
	}
}
