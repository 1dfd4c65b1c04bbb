/*
 * Draws animation frames taken from an image array, one image or tile sheet, or a short[] pixel
 * block whose last two entries are width and height. The frame comes from time divided by
 * frameDuration, wrapped by frameCount. An optional frameTable remaps each step to a source frame,
 * transform and extra offset. With a nonzero frameWidth the source is cut into tiles through
 * GameScreen.drawTile; otherwise whole frames go to GameScreen.drawSprite.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Animation
{
	private final byte anchorFlags;
	private final byte offsetX, offsetY;
	private final byte frameWidth, frameHeight;

	private final short frameDuration;
	/**
	 * Four bytes per step: source frame index, transform, x offset and y offset.
	 */
	private final byte[] frameTable;

	private int time = 0;
	private int counter = 0;
	private byte frameCount;

	private Object source;


	Animation(Object src, int x, int y, int width, int height,
		int anchor, int duration, byte[] table)
	{
		source = src;

		offsetX = (byte) x;
		offsetY = (byte) y;

		frameWidth = (byte) width;
		frameHeight = (byte) height;

		anchorFlags = (byte) anchor;
		frameDuration = (short) duration;

		frameTable = table;
		// Runs last because computeFrameCount reads frameTable, source and the frame size set
		// above.
		frameCount = (byte) computeFrameCount();
	}


	final int getDuration()
	{
		return frameCount * frameDuration;
	}


	final Object getFrame(int num)
	{
		return (source instanceof Image[]) ? ((Image[]) source)[num] : source;
	}


	static final int getImageWidth(Object img)
	{
		if (img instanceof short[])
		{
			short[] data = (short[]) img;
			return data[data.length - 2];
		}
		return ((Image) img).getWidth();
	}


	static final int getImageHeight(Object img)
	{
		if (img instanceof short[])
		{
			short[] data = (short[]) img;
			return data[data.length - 1];
		}
		return ((Image) img).getHeight();
	}


	private final int computeFrameCount()
	{
		if (frameTable != null) return frameTable.length / 4;

		if (source instanceof Image[]) return ((Image[]) source).length;
		if (frameWidth == 0) return 1;
		int w = getImageWidth(getFrame(0)), h = getImageHeight(getFrame(0));

		// Example: a 64x32 sheet with 16x16 frames gives 4 * 2 = 8 frames.
		return (w / frameWidth) * (h / frameHeight);
	}


	final void draw(Graphics g, int x, int y)
	{
		drawFrame(g, x, y, time);
	}


	final void drawAligned(Graphics g, int x, int y, int w, int h, int time)
	{
		// Moves the point to the anchored spot of a w by h box; drawFrame then takes off the frame
		// size using the same flags.
		if ((anchorFlags & Graphics.RIGHT) > 0) x += w;
		else if ((anchorFlags & Graphics.HCENTER) > 0) x += w / 2;

		if ((anchorFlags & Graphics.BOTTOM) > 0) y += h;
		else if ((anchorFlags & Graphics.VCENTER) > 0) y += h / 2;

		drawFrame(g, x, y, time);
	}


	final void drawFrame(Graphics g, int x, int y, int time)
	{
		int frame = 0;
		x += offsetX;
		y += offsetY;
		int transform = 0;

		// Example: duration 100, time 750 and 4 frames give 7 % 4 = 3; a zero duration keeps frame
		// 0.
		if (frameDuration > 0) frame = (time / frameDuration) % frameCount;
		if (frameTable != null)
		{
			int num = frame * 4;
			transform = frameTable[num + 1];
			x += frameTable[num + 2];
			y += frameTable[num + 3];
			frame = frameTable[num];
		}

		// drawTile always draws from the top-left corner, so the anchor is applied here first.
		if (frameWidth > 0)
		{
			if ((anchorFlags & Graphics.RIGHT) > 0) x -= frameWidth;
			else if ((anchorFlags & Graphics.HCENTER) > 0) x -= frameWidth / 2;

			if ((anchorFlags & Graphics.BOTTOM) > 0) y -= frameHeight;
			else if ((anchorFlags & Graphics.VCENTER) > 0) y -= frameHeight / 2;

			GameScreen.drawTile(g, x, y, frameWidth, frameHeight, getFrame(0), frame, transform);
		}
		else
		{
			GameScreen.drawSprite(g, getFrame(frame), x, y, anchorFlags, transform);
		}
	}
}
