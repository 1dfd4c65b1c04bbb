final class Player extends SceneObject
{
	/**
	 * speed is fixed point with 256 per unit. Dodge offsets stay within -71..71.
	 */
	private int dodgeOffset, targetOffset, speed;
	int boostTime;


	private boolean finished;


	boolean isFinished()
	{
		return finished;
	}


	int getDodgeOffset()
	{
		return dodgeOffset;
	}


	int getTargetOffset()
	{
		return targetOffset;
	}


	int getCurrentSpeed()
	{
		return speed;
	}


	public void refresh()
	{
		super.refresh();
		// The player always auto-advances, so catchUp keeps calling onIdle.
		autoAdvance = true;
	}


	public void onActivate()
	{
	}


	public final void onTick()
	{
		if (boostTime > 0)
		{
			// Boost drains 15 per tick and never goes below 0.
			boostTime = Main.maxInt(0, boostTime - 15);
		}

		updateTargetOffset();

		if (finished)
		{
			// 0.4-ish in fixed point.

			speed -= 102;
			if (speed < 0) speed = 0;
		}
		else if (Main.lowPart(main.goal.position) < Main.lowPart(position))
		{
			// Slow down once past the goal.

			if (!main.hasEntry()) main.enterName();

			// 0.4-ish in fixed point.

			speed -= 102;
			if (speed < 0) speed = 0;
		}
		else
		{
			speed += Main.absValue(Main.cosScaled(targetOffset, 358));

			// Without boost, a gap between dodge and target offset costs speed.

			if (boostTime <= 0 && dodgeOffset != targetOffset)
			{
				speed -= Main.absValue(Main.sinScaled(dodgeOffset - targetOffset, 460));
			}

			// While racing, speed stays between 3 and 8 units (768..2048).
			if (speed < 3 * 256) speed = 3 * 256;
			if (speed > 8 * 256) speed = 8 * 256;
		}

		long delta = Main.packVector(targetOffset - 90, speed);
		long rat = Main.addPos(position, delta);
		final int cx = Main.highPart(rat);

		// Keep the player inside the map's horizontal bounds.

		int segment = cx / 512;
		// An x below 512 is raised to 512. An x at graphWidth * 512 or beyond drops to (graphWidth
		// - 1) * 512.
		int nx = cx;
		if (segment < 1) nx = 512;
		if (segment > Main.graphWidth - 1) nx = (Main.graphWidth - 1) * 512;

		final int my = Main.lowPart(rat);
		long newPos = Main.packPos(nx, my);

		if (newPos != position)
		{
			// Only a real move updates the list placement and screen position, and the screen
			// position update in turn adjusts speed and boost.
			applyPosition(newPos);
			updateScreenPos();
		}

		if (finished) return;

		// Score every row that has been passed.

		for (int next = main.getNextEvent(); next < my / 512; next = main.getNextEvent())
		{
			// recordScore must advance getNextEvent, or this loop never ends.
			main.recordScore();
		}

		// Finish at the checkpoint; otherwise advance rounds up to the player's row.

		if (isAtCheckpoint())
		{
			finished = true;
			main.markSelected();
		}
		else
		{
			for (SceneObject row = main.getNextTarget(); row != null; row = main.getNextTarget())
			{
				if (Main.lowPart(row.position) >= my) break;
				// updateRound must advance getNextTarget, or this loop never ends.
				main.updateRound();
			}
		}
	}


	// Checks whether the player has reached the selected entry within the
	// tolerance; a miss is flagged otherwise.

	private final boolean isAtCheckpoint()
	{
		SceneObject current = main.getSelectedEntry();
		if (current == null) return false;

		final int px = getX(), py = getY(), tolerance = Main.toFixed(7);

		// Too early to check.

		if (py < Main.lowPart(current.position)) return false;

		// Reached means at or past the entry's y and within the tolerance of its x on either side.
		if (px < Main.highPart(current.position) - tolerance ||
		px > Main.highPart(current.position) + tolerance)
		{
			main.selectFirstGoal();
			return false;
		}
		return true;
	}


	public final void onIdle()
	{
		if (finished) return;

		// Input steering applies only when hasEntry() is false and y is at most the goal's y
		// minus 20480. Otherwise the player drifts back to the centre band.
		if (!main.hasEntry() && getY() <= main.goal.getY() - 20 * 1024)
		{
			switch (main.getDirection())
			{
				case 2:
					steer(getStepSize());
					break;

				case 8:
					steer(-getStepSize());
					break;

				default:
					if (boostTime <= 0)
					{
						final int rnd = Main.randomBelow(10);

						// 10% chance per step.

						if (rnd == 0) jumpForward(Main.randomBelow(2) - 1);
					}
					break;
			}
		}
		else
		{
			final int cx = Main.highPart(position);

			// Outside 15 * 512 of half of scaledWidth, the player steers back. Inside that band,
			// the dodge offset relaxes to 0 by 9 per step.
			if (cx < MapConstants.scaledWidth / 2 - 15 * 512)
			{
				steer(getStepSize());
			}
			else if (cx > MapConstants.scaledWidth / 2 + 15 * 512)
			{
				steer(-getStepSize());
			}
			else
			{
				centerLane();
			}
		}
	}


	public int getMaxSpeed()
	{
		return 13 * 256;
	}


	// Moving down the screen costs speed; the screen movement is added
	// to the boost time.

	void updateScreenPos()
	{
		int prevScreenPos = screenPos;

		super.updateScreenPos();

		if (screenPos > prevScreenPos)
		{
			// Example: a screenPos change from 100 to 104 costs 60 speed and 4 boost. Moving the
			// other way adds boost.
			speed -= (screenPos - prevScreenPos) * 15;
		}

		boostTime += (prevScreenPos - screenPos);
		if (boostTime < 0) boostTime = 0;
	}


	private final int getStepSize()
	{
		return (boostTime > 0) ? 22 : 15;
	}


	final void resetSpeed()
	{
		speed = 8 * 256;
	}


	final void reset()
	{
		targetOffset = 30;
		dodgeOffset = 30;
		speed = 4 * 256;
		finished = false;

		boostTime = 0;
		updateScreenPos();
	}


	/**
	 * Maps -71..71 to columns 0..8: -71 gives 0, and 71 gives 8.
	 */
	final int getColumn()
	{
		return (dodgeOffset + 72) / 16;
	}


	private final void jumpForward(int shift)
	{
		final int diff = Main.signOf(shift) * 512;

		Bonus.spawn(main, 0, Main.packPos(Main.highPart(position) + diff, Main.lowPart(position)));
	}


	private final void steer(int diff)
	{
		dodgeOffset += diff;

		if (dodgeOffset < -71)
		{
			dodgeOffset = -71;
		}
		else if (dodgeOffset > 71)
		{
			dodgeOffset = 71;
		}

		if (Main.randomBelow(2) == 0) jumpForward(diff);
	}


	private final void centerLane()
	{
		if (dodgeOffset > 0)
		{
			dodgeOffset = Main.maxInt(dodgeOffset - 9, 0);
		}
		else if (dodgeOffset < 0)
		{
			dodgeOffset = Main.minInt(dodgeOffset + 9, 0);
		}
	}


	private final void updateTargetOffset()
	{
		// The target is frozen during boost. A gap of 1 halves to 0, so the target stays one
		// short. Example: target 30 with dodge -40 moves the target to 5.
		if (boostTime > 0) return;

		if (dodgeOffset < targetOffset)
		{
			// Move towards the dodge offset by half the gap, by at most 25
			// units when decreasing and at most 15 when increasing.

			targetOffset =
				Main.maxInt(dodgeOffset,
					targetOffset - Main.minInt(25, (targetOffset - dodgeOffset) / 2));
		}
		else if (dodgeOffset > targetOffset)
		{
			targetOffset =
				Main.minInt(dodgeOffset,
					targetOffset + Main.minInt(15, (dodgeOffset - targetOffset) / 2));
		}
	}
}
