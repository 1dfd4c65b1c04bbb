/*
 * Plays single races on slope 0 with Phone's steering to check timing and scoring. It covers the
 * clock and the finish score, split lines, gates passed on the wrong side or touched,
 * disqualification, a fall on a tree, the jump, and a record table entry that is kept after a
 * restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RaceTest extends Play
{
	private static String shown(int hundredths)
	{
		// Formats hundredths as seconds and two-digit hundredths: 2850 gives 28:50, and 2805 gives
		// 28 plus ":0" plus 5, that is 28:05.
		return hundredths / 100 + (hundredths % 100 < 10 ? ":0" : ":") + hundredths % 100;
	}

	private int penalty()
	{
		return (Integer) phone.get("penalty");
	}

	@Test
	public void raceFinishesWithTheTimeOfTheClock()
	{
		phone.race(0);
		assertEquals(0, phone.main.getClockTime());
		phone.tick(10);
		// Ten 60 ms ticks make 600 ms on the clock.
		assertEquals(600, phone.main.getClockTime());
		while (!phone.main.hasFinishTime()) phone.slalom();
		int clock = phone.main.getClockTime();
		int score = (Integer) phone.get("newScore");
		// The score in hundredths lies within 9 above clock/10 plus the penalty; clock 30000 with
		// no penalty allows 3000 to 3009.
		assertTrue(score + " from " + clock, score >= clock / 10 + penalty() && score <= clock / 10 + penalty() + 9);
		assertEquals(18, phone.phase());
		phone.until(19, 20);
		// The clock runs on for over a second between the finish and the result phase.
		assertTrue(phone.main.getClockTime() - clock > 1000);
		assertEquals(shown(score), phone.main.getMessage());
	}

	@Test
	public void splitLinesShowTheRunningTime()
	{
		phone.race(0);
		while ((Integer) phone.get("eventIndex") == 0) phone.slalom();
		assertTrue(phone.main.isRecentEvent());
		// The first split time is what the message line shows.
		int split = ((int[]) phone.get("recordTimes"))[0];
		assertEquals(shown(split), phone.main.getMessage());
		phone.slalom(19);
		assertEquals(3, (int) (Integer) phone.get("eventIndex"));
	}

	@Test
	public void gatePassedOnTheWrongSideAddsASecondAndTouchingOneTakesItOff()
	{
		phone.race(0);
		Marker first = phone.main.getNextTarget();
		// Kind 1 gates are passed at x - 8 by slalom, and the others at x + 8.
		assertEquals(1, first.kind);
		while (phone.main.getNextTarget() == first) phone.steer(150, first.getY() / 256);
		assertEquals(100, penalty());
		SceneObject o = phone.main.getFirstObject();
		while (!(o instanceof Bonus && ((Bonus) o).kind == 1)) o = o.findActiveNext();
		Marker second = phone.main.getNextTarget();
		phone.slalom();
		while (phone.main.getNextTarget() == second) phone.slalom();
		assertTrue(second.hitTime > 0);
		// Touching a pole takes 20 off the penalty, so 100 becomes 80.
		assertEquals(80, penalty());
	}

	@Test
	public void moreThanTwoSecondsOfPenaltiesDisqualify()
	{
		phone.race(0);
		while (penalty() <= 200) phone.steer(150, 1000);
		assertTrue(phone.main.isGameOver());
		assertEquals(19, phone.phase());
		assertFalse(phone.main.canRank());
		phone.action(Canvas.FIRE);
		assertEquals(10, phone.phase());
	}

	@Test
	public void hittingATreeIsAFallWithNoTime()
	{
		phone.race(0);
		Marker tree = phone.main.getNextTree();
		assertEquals(0, tree.kind);
		while (!phone.main.player.isFinished()) phone.steer(tree.getX() / 256, tree.getY() / 256);
		assertTrue(tree.hitTime > 0);
		phone.until(19, 20);
		assertTrue(phone.main.isGameOver());
		assertFalse(phone.main.hasFinishTime());
		assertFalse(phone.main.canRank());
	}

	@Test
	public void dropGivesAJump()
	{
		phone.race(0);
		int most = 0;
		// Positions are in 1/256 pixel, so this runs until y reaches 260 pixels.
		while (phone.main.player.getY() < 260 * 256)
		{
			assertEquals(18, phone.phase());
			phone.slalom();
			most = Math.max(most, phone.main.player.airHeight);
		}
		assertTrue("air " + most, most > 50);
	}

	@Test
	public void recordEntersTheTableAndIsKeptAfterExit()
	{
		phone.race(0);
		phone.slalom(19);
		int score = (Integer) phone.get("newScore");
		int row = 0;
		while (score >= ((int[]) phone.get("rankScores"))[row]) row++;
		phone.press('5');
		assertEquals(20, phone.phase());
		phone.type("22");
		phone.type("3");
		// The first press closes the letter still open for tapping, the second adds the space.
		phone.action(Canvas.RIGHT);
		phone.action(Canvas.RIGHT);
		phone.type("9");
		phone.action(Canvas.LEFT);
		phone.type("4");
		// 22 gives B and 3 gives D. LEFT removes the letter typed with 9, and 4 then adds G.
		assertEquals("BD G", phone.get("typedName"));
		phone.left();
		assertEquals(22, phone.phase());
		assertEquals(row, (int) (Integer) phone.get("newRecordRow"));
		assertEquals("BD G", phone.main.getName(0, row));
		String time = phone.main.getTimeText(0, row);
		phone.press('5');
		phone.until(1, 30);
		phone.right();
		phone.tick(5);
		// After exit and a restart, the name and time are read back from the stored record.
		phone = phone.startAgain();
		assertEquals("BD G", phone.main.getName(0, row));
		assertEquals(time, phone.main.getTimeText(0, row));
	}

	@Test
	public void emptyNameIsRefused()
	{
		phone.race(0);
		// This code gives a finish time at once, as PauseTest shows.
		phone.type("2667#");
		phone.until(19, 40);
		phone.press('5');
		phone.action(Canvas.RIGHT);
		phone.left();
		assertEquals(20, phone.phase());
		phone.type("2");
		phone.action(Canvas.LEFT);
		phone.action(Canvas.FIRE);
		// With no letters, neither the left soft key nor FIRE, after one letter is typed and
		// removed, leaves phase 20.
		assertEquals(20, phone.phase());
	}
}
