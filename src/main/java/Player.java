final class Player extends SceneObject
{
	/**
	 * speed is fixed point with 256 per unit. Ski angles stay within -71..71.
	 */
	private int skiAngle, heading, speed;
	int airHeight;


	private boolean finished;


	boolean isFinished()
	{
		return finished;
	}


	int getSkiAngle()
	{
		return skiAngle;
	}


	int getHeading()
	{
		return heading;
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
		if (airHeight > 0)
		{
			// The racer sinks 15 per tick and never goes below the ground.
			airHeight = Main.maxInt(0, airHeight - 15);
		}

		updateHeading();

		if (finished)
		{
			// 0.4-ish in fixed point.

			speed -= 102;
			if (speed < 0) speed = 0;
		}
		else if (Main.lowPart(main.goal.position) < Main.lowPart(position))
		{
			// Slow down once past the goal.

			if (!main.hasFinishTime()) main.takeFinishTime();

			// 0.4-ish in fixed point.

			speed -= 102;
			if (speed < 0) speed = 0;
		}
		else
		{
			speed += Main.absValue(Main.cosScaled(heading, 358));

			// On the ground, a gap between ski angle and heading costs speed.

			if (airHeight <= 0 && skiAngle != heading)
			{
				speed -= Main.absValue(Main.sinScaled(skiAngle - heading, 460));
			}

			// While racing, speed stays between 3 and 8 units (768..2048).
			if (speed < 3 * 256) speed = 3 * 256;
			if (speed > 8 * 256) speed = 8 * 256;
		}

		long delta = Main.packVector(heading - 90, speed);
		long moved = Main.addPos(position, delta);
		final int cx = Main.highPart(moved);

		// Keep the player inside the map's horizontal bounds.

		int segment = cx / 512;
		// An x below 512 is raised to 512. An x at graphWidth * 512 or beyond drops to (graphWidth
		// - 1) * 512.
		int nx = cx;
		if (segment < 1) nx = 512;
		if (segment > Main.graphWidth - 1) nx = (Main.graphWidth - 1) * 512;

		final int my = Main.lowPart(moved);
		long newPos = Main.packPos(nx, my);

		if (newPos != position)
		{
			// Only a real move updates the list placement and screen position, and the screen
			// position update in turn adjusts speed and air height.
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

		// Stop at a tree that is hit; otherwise pass the gates up to the player's row.

		if (hitsTree())
		{
			finished = true;
			main.hitTree();
		}
		else
		{
			for (SceneObject gate = main.getNextTarget(); gate != null; gate = main.getNextTarget())
			{
				if (Main.lowPart(gate.position) >= my) break;
				// passGate must advance getNextTarget, or this loop never ends.
				main.passGate();
			}
		}
	}


	// Checks whether the player has reached the next tree within the
	// tolerance; a tree passed beside is dropped otherwise.

	private final boolean hitsTree()
	{
		SceneObject current = main.getNextTree();
		if (current == null) return false;

		final int px = getX(), py = getY(), tolerance = Main.toFixed(7);

		// Too early to check.

		if (py < Main.lowPart(current.position)) return false;

		// Reached means at or past the entry's y and within the tolerance of its x on either side.
		if (px < Main.highPart(current.position) - tolerance ||
		px > Main.highPart(current.position) + tolerance)
		{
			main.passTree();
			return false;
		}
		return true;
	}


	public final void onIdle()
	{
		if (finished) return;

		// Input steering applies only when hasFinishTime() is false and y is at most the goal's y
		// minus 20480. Otherwise the player drifts back to the centre band.
		if (!main.hasFinishTime() && getY() <= main.goal.getY() - 20 * 1024)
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
					if (airHeight <= 0)
					{
						final int rnd = Main.randomBelow(10);

						// 10% chance per step.

						if (rnd == 0) spraySnow(Main.randomBelow(2) - 1);
					}
					break;
			}
		}
		else
		{
			final int cx = Main.highPart(position);

			// Outside 15 * 512 of half of scaledWidth, the player steers back. Inside that band,
			// the ski angle relaxes to 0 by 9 per step.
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


	public int getScreenPadding()
	{
		return 13 * 256;
	}


	// Moving down the screen costs speed; the screen movement is added
	// to the air height.

	void updateScreenPos()
	{
		int prevScreenPos = screenPos;

		super.updateScreenPos();

		if (screenPos > prevScreenPos)
		{
			// Example: a screenPos change from 100 to 104 costs 60 speed and 4 air height. Moving
			// the other way adds air height.
			speed -= (screenPos - prevScreenPos) * 15;
		}

		airHeight += (prevScreenPos - screenPos);
		if (airHeight < 0) airHeight = 0;
	}


	private final int getStepSize()
	{
		return (airHeight > 0) ? 22 : 15;
	}


	final void resetSpeed()
	{
		speed = 8 * 256;
	}


	final void reset()
	{
		heading = 30;
		skiAngle = 30;
		speed = 4 * 256;
		finished = false;

		airHeight = 0;
		updateScreenPos();
	}


	/**
	 * Maps -71..71 to columns 0..8: -71 gives 0, and 71 gives 8.
	 */
	final int getColumn()
	{
		return (skiAngle + 72) / 16;
	}


	private final void spraySnow(int shift)
	{
		final int diff = Main.signOf(shift) * 512;

		Bonus.spawn(main, 0, Main.packPos(Main.highPart(position) + diff, Main.lowPart(position)));
	}


	private final void steer(int diff)
	{
		skiAngle += diff;

		if (skiAngle < -71)
		{
			skiAngle = -71;
		}
		else if (skiAngle > 71)
		{
			skiAngle = 71;
		}

		if (Main.randomBelow(2) == 0) spraySnow(diff);
	}


	private final void centerLane()
	{
		if (skiAngle > 0)
		{
			skiAngle = Main.maxInt(skiAngle - 9, 0);
		}
		else if (skiAngle < 0)
		{
			skiAngle = Main.minInt(skiAngle + 9, 0);
		}
	}


	private final void updateHeading()
	{
		// The heading is frozen in the air. A gap of 1 halves to 0, so the heading stays one
		// short. Example: heading 30 with ski angle -40 moves the heading to 5.
		if (airHeight > 0) return;

		if (skiAngle < heading)
		{
			// Move towards the ski angle by half the gap, by at most 25
			// units when decreasing and at most 15 when increasing.

			heading =
				Main.maxInt(skiAngle,
					heading - Main.minInt(25, (heading - skiAngle) / 2));
		}
		else if (skiAngle > heading)
		{
			heading =
				Main.minInt(skiAngle,
					heading + Main.minInt(15, (skiAngle - heading) / 2));
		}
	}
}
