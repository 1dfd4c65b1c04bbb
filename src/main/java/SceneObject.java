class SceneObject
{
	/**
	* This method is called whenever this object appears on screen (after
	* being entirely off-screen). Use getScreenPos() to determine the
	* position on screen.
	*/
	public final void onEnterScreen()
	{
	}


	/** Called when this object disappears off-screen. */
	public final void onLeaveScreen()
	{
	}


	/** Returns the padding used when testing whether this object is on screen. */
	public int getScreenPadding()
	{
		return 0;
	}


	/**
	 * Refreshes this object. The default implementation updates the
	 * screen position.
	 */
	public void refresh()
	{
		updateScreenPos();
	}

	public void onActivate()
	{
	}

	/**
	 * Returns the key, which is used for depth-sorting in relation
	 * to other items (higher values appear on top of lower ones).
	 */
	public int getSortKey()
	{
		return getY();
	}


	/**
	 * Returns the interval, in ticks, between two onIdle() calls.
	 */
	public final int getStep()
	{
		return 60;
	}


	/**
	 * Called once per catch-up, before any onIdle() calls.
	 */
	public void onTick()
	{
	}


	/**
	 * Called once for every elapsed step while this object auto-advances.
	 */
	public void onIdle()
	{
	}


	/** Returns the position this object was at during last screen update. */
	final int getScreenPos()
	{
		return screenPos;
	}


	/**
	 * Updates this object's position on screen. This method will be called
	 * automatically when it is necessary (if the object is moving).
	 * The default implementation just calls main.heightAt(position).
	 */
	void updateScreenPos()
	{
		screenPos = main.heightAt(position);
	}


	/**
	 * Neighbours in main's depth-ordered list. Inactive entries may stay linked, so the find
	 * methods walk past them.
	 */
	private SceneObject prev, next;


	final void setNext(SceneObject next)
	{
		this.next = next;
	}


	final void setPrev(SceneObject prev)
	{
		this.prev = prev;
	}


	/**
	 * Recurses past inactive entries and returns null when no active entry lies before this one.
	 */
	final SceneObject findActivePrev()
	{
		if (this.prev == null) return null;
		if (prev.active) return prev;
		return prev.findActivePrev();
	}


	final SceneObject findActiveNext()
	{
		if (next == null) return null;
		if (next.active) return next;
		return next.findActiveNext();
	}


	final void reportSelf()
	{
		main.removeObject(getSelf());
	}


	private int tickStamp;


	final void activate()
	{
		active = true;
		// Stamping the current tick stops catchUp from replaying idle steps that passed before
		// activation.
		tickStamp = getCurrentTick();

		// Update the screen pos and the visibility state of the new object.

		refresh();
		updateBounds();
		onActivate();
	}


	final void deactivate()
	{
		active = false;
	}


	/**
	 * Runs onTick once, then onIdle once per whole step elapsed beyond the stamp. Example: stamp
	 * 0, tick 130, step 60 gives two calls and leaves the stamp at 120.
	 */
	final void catchUp()
	{
		onTick();

		int currentTick = getCurrentTick();

		if (!autoAdvance)
		{
			// Keeps the stamp current so that turning autoAdvance on later does not release a
			// backlog of steps.
			tickStamp = currentTick;
			return;
		}

		int step = getStep();

		while ((currentTick - tickStamp) >= step)
		{
			onIdle();

			// Advancing by the step rather than to now carries the remainder into the next
			// catch-up.
			tickStamp += step;

			step = getStep();

			// onIdle may switch off auto-advance or deactivate the object, so the loop stops at
			// once.
			if (!autoAdvance || !active) break;
		}
	}


	final SceneObject getSelf()
	{
		return this;
	}


	final int getCurrentTick()
	{
		return main.getClockTime();
	}


	// Re-inserts this entry if its key is out of order
	// relative to its active neighbours.

	protected final void reorderIfNeeded()
	{
		SceneObject prev = findActivePrev(), next = findActiveNext();
		int key = getSortKey();

		// Entries are kept in ascending sort key. Only the nearest active neighbours are compared.
		if ((next != null && next.getSortKey() < key) || (prev != null && prev.getSortKey() > key))
		{
				main.unlinkObject(getSelf());
				main.insertSorted(getSelf(), prev, next);
		}
	}


	/** Links two objects as neighbours. */
	static final void link(SceneObject prev, SceneObject next)
	{
		if (prev != null) prev.setNext(next);
		if (next != null) next.setPrev(prev);
	}


	protected final int getX()
	{
		return Main.highPart(position);
	}


	protected final int getY()
	{
		return Main.lowPart(position);
	}


	final static int viewWidth = Main.toFixed(Layout.viewWidth);
	final static int viewHeight = Main.toFixed(Layout.viewHeight);


	public final void updateBounds()
	{
		long pos = main.getCameraPos();
		// The visibility box is the size of the race view and centred on the camera.
		int x = Main.highPart(pos) - viewWidth / 2, y = Main.lowPart(pos) - viewHeight / 2;
		updateVisibility(x, y, x + viewWidth, y + viewHeight);
	}


	final void setPosition(long pt)
	{
		applyPosition(pt);
		// Main is notified even when the position did not change.
		main.addObject(getSelf());
	}


	final void applyPosition(long pt)
	{
		if (position == pt) return;

		long prevPosition = position;
		position = pt;

		// An inactive object only records the position. activate() refreshes its screen position
		// and visibility later.
		if (!active) return;

		main.onMove(getSelf(), prevPosition);
		updateBounds();
	}


	// Checks whether or not the object is visible on screen.
	// If this turns out to be different (compared to last time),
	// it will be relayed back to the object and reorderIfNeeded()
	// will be called.

	final void updateVisibility(int minX, int minY, int maxX, int maxY)
	{
		int pad = getScreenPadding();
		boolean wasOnScreen = onScreen;
		// The point is padded by pad on each side: it is visible when minX - pad < x <
		// maxX + pad, and the same for y.
		onScreen = (Main.highPart(position) + pad - 1 >= minX && Main.lowPart(position) + pad - 1 >= minY
		&& Main.highPart(position) - pad < maxX && Main.lowPart(position) - pad < maxY);
		if (wasOnScreen != onScreen)
		{
			if (!onScreen)
			{
				onLeaveScreen();
			}
			else
			{
				onEnterScreen();
			}
			// Depth order is rechecked only on a visibility change, and only for active objects.
			if (active) reorderIfNeeded();
		}
	}


	protected Main main;

	int screenPos;

	boolean active;
	boolean autoAdvance;

	long position;
	boolean onScreen;
}
