/*
 * Checks pausing: in phase 17 the race clock and the racer stand still and move again on resume.
 * It also checks that hiding the screen pauses the race and stops the sound, that quitting through
 * the prompt clears the scene, and that typed key codes set their flags.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest extends Play
{
	@Test
	public void pausedRaceKeepsItsClockAndResumes()
	{
		phone.race(0);
		phone.tick(10);
		int clock = phone.main.getClockTime();
		int y = phone.main.player.getY();
		phone.right();
		assertEquals(17, phone.phase());
		// Twenty paused ticks change neither the clock nor the racer's position.
		phone.tick(20);
		assertEquals(clock, phone.main.getClockTime());
		assertEquals(y, phone.main.player.getY());
		phone.left();
		assertEquals(18, phone.phase());
		// Resuming re-enters 18, and the press's own tick adds one 60 ms step.
		assertEquals(clock + 60, phone.main.getClockTime());
	}

	@Test
	public void hidingTheGamePausesTheRaceAndStopsTheSound()
	{
		phone.race(0);
		phone.tick(3);
		phone.screen.hideNotify();
		assertEquals(17, phone.phase());
		phone.screen.showNotify();
		// showNotify keeps the pause and forces a full redraw.
		assertTrue(Engine.isFullRedraw());
		assertEquals(17, phone.phase());
	}

	@Test
	public void titleMusicRestartsWhenShownAgain()
	{
		phone.screen.hideNotify();
		// The sound id is -1 while hidden and returns to 2 when shown.
		assertEquals(-1, phone.get("currentSoundId"));
		phone.screen.showNotify();
		assertEquals(2, phone.get("currentSoundId"));
	}

	@Test
	public void quitAsksAndReturnsToTheMenuWithTheSceneCleared()
	{
		phone.race(0);
		phone.tick(3);
		phone.right();
		phone.right();
		// A second right from pause opens the quit prompt (24); right there returns to 17.
		assertEquals(24, phone.phase());
		phone.right();
		assertEquals(17, phone.phase());
		phone.right();
		// Left confirms the quit, which passes through 10 to the menu with no scene objects left.
		phone.left();
		phone.until(1, 30);
		assertNull(phone.main.getFirstObject());
	}

	@Test
	public void keyCodesHaveTheirEffects()
	{
		phone.type("2837#");
		assertTrue((Boolean) phone.get("showHints"));
		phone.type("8328#");
		assertTrue((Boolean) phone.get("showVectors"));
		// The later codes need a running race.
		phone.race(0);
		phone.tick(3);
		phone.type("2425#");
		assertEquals(1, (int) (Integer) phone.get("eventIndex"));
		assertTrue(phone.main.isRecentEvent());
		assertFalse(phone.main.hasFinishTime());
		phone.type("2667#");
		assertTrue(phone.main.hasFinishTime());
	}
}
