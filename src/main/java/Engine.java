/*
 * Runs the game's screens as a state machine over phases 0 to 28, with all of its state in static
 * fields that every method shares. attach stores the game and enters phase 0. After that, tick
 * adds 60 ms of phase time while not paused, runs race frames in phases 18 to 21 and ends a timed
 * phase through end. trigger maps each key or game event to the current phase's action. Both end
 * and trigger change phase through go, which resets the phase time, selection, text box and idle
 * state, so render and the label lookups read the phase just entered.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The screen flow: one phase at a time, each with its screen, its 60 ms tick, its soft keys and
 * the events it answers. Events are 0 confirm, 1 back, 27 any other key, 28 hidden during the
 * race and 29 the race is over; a phase ignores the events it lacks.
 */
final class Engine
{
	/** Ms that a timed phase lasts, 0 for the others. */
	private static final int[] duration = {
		240, 0, 480, 0, 0, 0, 0, 0, 480, 0, 480, 0, 0, 0, 0, 0, 480, 0, 0, 0, 0, 0, 0, 480, 0,
		240, 0, 0, 0
	};

	/** Item counts of the lists; phase 1 counts Continue only while a tournament is saved. */
	private static final int[] itemCount = {
		0, 4, 0, 4, 0, 0, 0, 3, 0, 2, 0, 4, 0, 3
	};

	/** Soft key labels as getHintText indices, -1 for none. */
	private static final int[] leftLabel = {
		-1, 10, -1, 10, -1, -1, -1, 10, -1, 10, -1, 10, 12, 10, -1, 12, -1, 0, -1, 12, 12, 12, 12,
		-1, 14, -1, 12, 12, 12
	};
	/**
	 * Indexed by phase like leftLabel, so each of these arrays and duration needs 29 entries, one
	 * per phase.
	 */
	private static final int[] rightLabel = {
		-1, 7, -1, 11, 11, 11, 11, 11, -1, 11, -1, 11, 11, 11, 11, 11, -1, 16, 13, -1, 17, -1, -1,
		-1, 15, -1, -1, -1, -1
	};

	/** Main menu items after Continue lead to these phases. */
	private static final int[] menuTarget = {
		0, 7, 11, 13, 3
	};

	/** The Options list's items: their labels as getHintText indices, and their phases. */
	private static final int[] optionLabel = {
		5, 8, 9, 6
	};
	/**
	 * commit uses the Options selection as the index into this array, so it must keep the same
	 * order as optionLabel: Sound 9, Controls 5, Rules 6, About 4.
	 */
	private static final int[] optionTarget = {
		9, 5, 6, 4
	};

	/**
	 * Set once by attach; nearly every method dereferences it, so attach must run before anything
	 * else.
	 */
	private static Main main;
	/**
	 * Indexes duration, leftLabel and rightLabel, and indexes itemCount only below that array's
	 * length of 14.
	 */
	private static int phase;
	/**
	 * Ms spent in the current phase, raised in 60 ms steps by tick and zeroed by go.
	 */
	private static int time;
	/**
	 * For the list phases 7, 9, 11 and 13, go restores this from main's remembered selection;
	 * every other phase starts at 0.
	 */
	private static int selection;
	/**
	 * Text box of phases 4 to 6, 12, 20 and 24, scrolled on each tick; null in all other phases.
	 */
	private static TextWrapper box;
	private static boolean fullRedraw;
	/**
	 * Starts true, so tick does nothing until resumeEngine runs.
	 */
	private static boolean paused = true;
	/**
	 * clock is the wall time at the last poll; elapsed sums only the gaps that ended while
	 * unpaused.
	 */
	private static long clock, elapsed;


	static void attach(Main game, Object canvas)
	{
		main = game;
		go(0);
	}


	/**
	 * poll runs first while still paused, so the paused stretch moves clock without adding to
	 * elapsed.
	 */
	static void resumeEngine()
	{
		poll();
		paused = false;
	}


	/**
	 * poll runs while still unpaused, so the last running stretch is counted before the time
	 * stops.
	 */
	static void pauseEngine()
	{
		poll();
		paused = true;
	}


	static void suspend()
	{
		pauseEngine();
	}


	/** Reads the time; paused time is left out of millis(). */
	static void poll()
	{
		long now = System.currentTimeMillis();
		// Example: unpaused, clock 1000 and now 1060 add 60 to elapsed; paused, the same gap only
		// moves clock.
		if (!paused) elapsed += now - clock;
		clock = now;
	}


	static int millis()
	{
		return (int) elapsed;
	}


	static int phase()
	{
		return phase;
	}


	static int phaseTime()
	{
		return time;
	}


	static int phaseTimeLeft()
	{
		// Clamped at zero, so duration 240 with time 300 gives 0 and not -60; untimed phases
		// always give 0.
		return Main.maxInt(0, duration[phase] - time);
	}


	static boolean isFullRedraw()
	{
		// Timed phases redraw fully on every frame, whatever the flag holds.
		return fullRedraw || duration[phase] > 0;
	}


	static void setFullRedraw(boolean redraw)
	{
		// The OR keeps a pending request, so passing false never clears it; only render does.
		fullRedraw |= redraw;
	}


	static void refreshText()
	{
		fullRedraw = true;
	}


	/** One 60 ms tick. */
	static void tick()
	{
		if (paused) return;
		int p = phase;
		time += 60;
		// A race frame may move the game to another phase, so the p == phase checks below skip the
		// old phase's text box and timeout.
		if (p >= 18 && p <= 21) main.tickFrame();
		if (p == phase && box != null) box.scroll(main);
		// A timed phase ends on the first tick that reaches its duration; for 240 ms that is the
		// fourth tick (60, 120, 180, 240).
		if (p == phase && duration[p] > 0 && time >= duration[p]) end(p);
	}


	static void render(Graphics g)
	{
		main.setGraphics(g);
		switch (phase)
		{
			case 0: main.clearWhite(); break;
			case 1: main.drawMenu(); break;
			case 2: main.drawResultBars(); break;
			case 3: main.drawStatic(); break;
			case 4: main.drawTextScreen(); break;
			case 5: main.drawHeader(); break;
			case 6: main.drawScoreHeader(); break;
			case 7: main.drawLevelSelect(); break;
			case 8: main.drawStatusBars(); break;
			case 9: main.drawOptionsScreen(); break;
			case 10: main.drawProgressBars(); break;
			case 11: main.drawGeneric(); break;
			case 12: main.drawNamesList(); break;
			case 13: main.drawScoreMenu(); break;
			case 14: main.drawScoresTable(); break;
			case 15: main.drawGetReady(); break;
			case 16: main.drawHud(); break;
			case 17: main.drawPauseScreen(); break;
			case 18: main.drawTopBar(); break;
			case 19: main.drawStatusText(); break;
			case 20: main.drawNameEntry(); break;
			case 21: main.drawDialogText(); break;
			case 22: main.drawNewRecord(); break;
			case 23: main.drawBars3(); break;
			case 24: main.drawQuitPrompt(); break;
			case 25: main.clearScreen(); break;
			case 26: main.drawResults(); break;
			case 27: main.drawStandings(); break;
			case 28: main.drawWinners(); break;
		}
		main.clearGraphics();
		// Cleared after each frame, so one refreshText yields one full redraw.
		fullRedraw = false;
	}


	static int defaultCount()
	{
		// Only phases below 14 have list counts; the others report 0.
		if (phase >= itemCount.length) return 0;
		// A saved tournament adds Continue at the top of the main menu, so its 4 items become 5.
		return itemCount[phase] + (phase == 1 && main.isPaused() ? 1 : 0);
	}


	static int defaultSelection()
	{
		return selection;
	}


	static void setSelectionIndex(int i)
	{
		selection = i;
		main.setSelection(i);
	}


	static String keyLabel(int i)
	{
		// Without a saved tournament, the labels shift by one, so item 0 shows hint 1 instead of
		// Continue at hint 0.
		if (phase == 1) return main.getHintText(i + (main.isPaused() ? 0 : 1));
		if (phase == 3) return main.getHintText(optionLabel[i]);
		return null;
	}


	static String label(int side)
	{
		// Side 0 reads leftLabel and any other value reads rightLabel; -1 entries give null, so no
		// label is shown.
		int k = (side == 0 ? leftLabel : rightLabel)[phase];
		return k < 0 ? null : main.getHintText(k);
	}


	static boolean isActionMapped(int action)
	{
		if (phase == 18) return action == Canvas.LEFT || action == Canvas.RIGHT;
		if (phase >= 4 && phase <= 6 || phase == 24) return action == Canvas.UP || action == Canvas.DOWN;
		return false;
	}


	/** The selected list item's action. */
	static void commit()
	{
		switch (phase)
		{
			case 1:
			{
				// Without a saved tournament, selection 0 is Single race, and adding 1 maps it to
				// menuTarget[1], which is 7. Item 0 is reached only as Continue.
				int item = selection + (main.isPaused() ? 0 : 1);
				if (item > 0)
				{
					go(menuTarget[item]);
				}
				else if (main.isSorted())
				{
					// When main.isSorted holds, Continue ranks the scores and shows the standings
					// (27); otherwise it enters the timed phase 8 that leads into a race.
					main.rankScores();
					go(27);
				}
				else
				{
					go(8);
				}
				break;
			}
			case 3:
				go(optionTarget[selection]);
				break;
			case 7:
				main.resetAll();
				main.setupSingleRace();
				go(8);
				break;
			case 9:
				// Stays in phase 9; only the toggled option changes.
				main.updateMusicToggle();
				break;
			case 11:
				main.resetAll();
				main.setupTournament();
				go(12);
				break;
			case 13:
				go(14);
				break;
		}
	}


	static void trigger(int event)
	{
		// Only the race answers the events that the game raises by itself.
		if (event > 27 && phase != 18) return;
		// Every event but back counts as a key, including confirm and 27.
		boolean back = event == 1, key = event != 1;
		switch (phase)
		{
			case 1:
			case 3:
			case 7:
			case 9:
			case 11:
			case 13:
				// Back goes up one level: the main menu goes to the exit phase 25, Sound (9) goes
				// to Options (3), and every other list goes to the main menu. Event 27 is ignored.
				if (back) go(phase == 1 ? 25 : phase == 9 ? 3 : 1);
				else if (event == 0) commit();
				break;
			case 4:
			case 5:
			case 6:
				// Any event that reaches these text screens returns to Options.
				go(3);
				break;
			case 12:
				// Event 27 goes to name typing. Back drops the last name and returns to the
				// tournament list once none is left. Confirm takes only a new name, and once the
				// names are over the limit it starts the first race through phase 8.
				if (event == 27)
				{
					main.handleDigitKey();
				}
				else if (back)
				{
					main.removeName();
					if (main.isBeforeFirst())
					{
						go(11);
					}
					else
					{
						main.loadNameFromSlot();
						main.createTextBox();
					}
				}
				else if (main.isNewName())
				{
					main.commitName();
					if (main.isOverLimit())
					{
						main.resetNames();
						go(8);
					}
					else
					{
						main.loadNameFromSlot();
						main.createTextBox();
					}
				}
				break;
			case 14:
				go(13);
				break;
			case 15:
				// From get-ready, back goes through phase 10 to the menu, and any other event
				// enters the timed phase 16, which leads into the race.
				go(back ? 10 : 16);
				break;
			case 17:
				// From pause, back asks whether to quit (24), and anything else resumes the race.
				go(back ? 24 : 18);
				break;
			case 18:
				// Event 29 ends the race: a tournament goes to 21 and a single race to the result
				// phase 19. Hiding (28) or back pauses into 17.
				if (event == 29)
				{
					main.onGameOver();
					go(main.isTournament() ? 21 : 19);
				}
				else if (event == 28 || back)
				{
					go(17);
				}
				break;
			case 19:
				// A rankable result leads to record name entry (20); otherwise the game goes back
				// through 10 to the menu.
				if (key) go(main.canRank() ? 20 : 10);
				break;
			case 20:
				if (event == 27)
				{
					main.handleDigitKey();
				}
				else if (back)
				{
					go(10);
				}
				else if (main.hasText())
				{
					main.insertRecord();
					go(22);
				}
				break;
			case 21:
				// Back is ignored here. The last player moves on to the results (23); any other
				// player moves to the next player's race.
				if (!key) break;
				if (main.isLastName())
				{
					go(23);
				}
				else
				{
					main.nextName();
					go(8);
				}
				break;
			case 22:
				go(10);
				break;
			case 24:
				// Typing is ignored. Back returns to pause, and confirm leaves through 10 to the
				// menu.
				if (event != 27) go(back ? 17 : 10);
				break;
			case 26:
				if (!key) break;
				// Until hasEnoughTime holds, confirm only calls enableFastMode; a later confirm
				// ranks the scores and shows the standings.
				if (main.hasEnoughTime())
				{
					main.rankScores();
					go(27);
				}
				else
				{
					main.enableFastMode();
				}
				break;
			case 27:
				if (!key) break;
				// After the hard level come the winners (28). Otherwise the level advances before
				// the save, so the saved tournament starts on the next slope.
				if (main.isHardLevel())
				{
					go(28);
				}
				else
				{
					main.nextLevel();
					main.saveTournament();
					go(8);
				}
				break;
			case 28:
				if (!key) break;
				// resetAll drops the tournament before the menu, so Continue is gone.
				main.resetAll();
				go(10);
				break;
		}
	}


	/** The end of a timed phase. */
	private static void end(int p)
	{
		// Reached only from tick for phases with a duration above 0. Start-up runs 0 (240 ms),
		// then 2 (480 ms), then the menu 1.
		switch (p)
		{
			case 10:
				// Phase 10 disposes the scene and shows the title before phase 2 leads back to the
				// menu.
				main.disposeScene();
				main.restartScreen();
				main.showTitle();
				go(2);
				break;
			case 0:
				go(2);
				break;
			case 2:
				go(1);
				break;
			case 8:
				// The old scene is disposed before startLevel builds the next one, then get-ready
				// (15) follows.
				main.disposeScene();
				main.startLevel();
				go(15);
				break;
			case 16:
				go(18);
				break;
			case 23:
				main.disposeScene();
				main.disableFastMode();
				go(26);
				break;
			case 25:
				// After the 240 ms of phase 25, the game ends.
				main.quit();
				break;
		}
	}


	/**
	 * Every phase change passes through here: it zeroes the time, forces a full redraw, and
	 * rebuilds the selection and the text box.
	 */
	private static void go(int p)
	{
		phase = p;
		time = 0;
		fullRedraw = true;
		selection = p == 7 || p == 9 || p == 11 || p == 13 ? main.getSelection() : 0;
		box = p >= 4 && p <= 6 || p == 12 || p == 20 || p == 24 ? main.createTextBox() : null;
		// Every phase but the race counts as idle.
		Device.setState(p != 18);
		if (p == 10 || p == 23) main.endRound();
		// Called on every entry to the race, a resume from pause included, so the tick that
		// follows adds 60 ms to the race clock, as PauseTest checks.
		if (p == 18) main.pumpClock();
	}
}
