/*
 * Stand-in for the Nokia UI API, which no package registry serves. Draws through MIDP 2.0:
 * a manipulation of quarter turns counter-clockwise (90, 180, 270) and the flips FLIP_HORIZONTAL
 * and FLIP_VERTICAL becomes a drawRegion transform (flips first, then the turn), and 4444 ARGB
 * pixels become drawRGB data.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	/** MIDP transforms for 0..3 clockwise quarter turns, plain and after a horizontal mirror. */
	private static final int[] PLAIN = {
		Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270
	};
	private static final int[] MIRRORED = {
		Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180,
		Sprite.TRANS_MIRROR_ROT270
	};

	private final Graphics g;

	DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation)
	{
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y,
			anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
		int x, int y, int width, int height, int manipulation, int format)
	{
		int[] rgb = new int[width * height];
		for (int row = 0; row < height; row++)
		{
			for (int col = 0; col < width; col++)
			{
				int p = pixels[offset + row * scanlength + col];
				// Each 4-bit channel is widened to 8 bits: 0xF becomes 0xFF.
				int argb = ((p >> 12 & 0xf) * 0x11) << 24 | ((p >> 8 & 0xf) * 0x11) << 16
					| ((p >> 4 & 0xf) * 0x11) << 8 | (p & 0xf) * 0x11;
				rgb[row * width + col] = transparency ? argb : argb | 0xff000000;
			}
		}
		if (manipulation == 0)
		{
			g.drawRGB(rgb, 0, width, x, y, width, height, true);
		}
		else
		{
			drawImage(Image.createRGBImage(rgb, width, height, true), x, y,
				Graphics.TOP | Graphics.LEFT, manipulation);
		}
	}

	private static int transform(int manipulation)
	{
		boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
		int turns = (4 - (manipulation & 0x1ff) / 90) % 4;
		// A vertical flip is a horizontal one turned half way round.
		if ((manipulation & FLIP_VERTICAL) != 0)
		{
			mirror = !mirror;
			turns = (turns + 2) % 4;
		}
		return (mirror ? MIRRORED : PLAIN)[turns];
	}
}
