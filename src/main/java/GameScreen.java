/*
 * Full-screen canvas that passes paint, show, hide and key events on to Main, and keeps the
 * backlight on during play. runFrame is the per-frame hook: it refreshes the backlight and then
 * asks the game to repaint. The static helpers draw Image or short[] 4444 ARGB sprites, with
 * quarter turns and flips through DirectGraphics. drawTile draws one tile of a sheet by clipping
 * to the tile and drawing the whole sheet shifted.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends FullCanvas
{
	private final Main game;

	GameScreen(Main game)
	{
		this.game = game;
	}

	/**
	 * Time of the last key press or backlight refresh, shared by keyPressed and keepBacklightOn.
	 */
	private long lastKeyTime = 0;

	final void runFrame()
	{
		keepBacklightOn();
		game.repaintIfReady();
	}

	protected final void paint(Graphics g)
	{
		game.paint(g, getWidth(), getHeight());
	}

	protected final void showNotify()
	{
		game.onFocus();
	}

	protected final void hideNotify()
	{
		game.pauseOnHide();
	}

	protected final void keyPressed(int key)
	{
		lastKeyTime = System.currentTimeMillis();

		game.onKeyDown(key);
	}

	protected final void keyReleased(int key)
	{
		game.onKeyUp(key);
	}

	final boolean handleSoftKey(int code)
	{
		switch (code)
		{
			// Codes -6 and -7 go to soft keys 0 and 1; any other code returns false.
			case -6:
				Device.pressSoftKey(0);
				return true;
			case -7:
				Device.pressSoftKey(1);
				return true;
		}
		return false;
	}

	final void onResize()
	{
	}

	private final void keepBacklightOn()
	{
		final long now = Device.currentTime();
		// Limits setLights to one call per 5000 ms after a key press or refresh.
		if (now - lastKeyTime < 5000)
		{
			return;
		}

		final long idleStart = game.getIdleStart();
		// An idle start of 0 or less means not idle; after 60000 ms idle, refreshing stops.
		if (idleStart > 0 && now - idleStart >= 60000)
		{
			return;
		}

		DeviceControl.setLights(0, 100);
		// Restarts the 5000 ms wait.
		lastKeyTime = now;
	}


	static final void drawSprite(Graphics g, Object sprite, int x, int y, int anchor, int transform)
	{
		// Bits 0-1 give quarter turns. Bits 2-3 move to 0x2000 and 0x4000, the DirectGraphics
		// horizontal and vertical flips. Example: transform 0x5 gives 90 | 0x2000.
		int rotate = ((transform & 0x3) * 90) | ((transform & 0xc) << 11);

		if (sprite instanceof short[])
		{
			short[] data = (short[]) sprite;
			int w = data[data.length - 2];
			int h = data[data.length - 1];

			// An anchor of 0 means x and y are already the top-left corner.
			if (anchor != 0) // Standard alignment.
			{
				if ((anchor & Graphics.RIGHT) > 0) x -= w;
				else if ((anchor & Graphics.HCENTER) > 0) x -= w / 2;

				if ((anchor & Graphics.BOTTOM) > 0) y -= h;
				else if ((anchor & Graphics.VCENTER) > 0) y -= h / 2;
			}

			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			dg.drawPixels(data, true, 0, w, x, y, w, h, rotate, DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
		else
		{
			Image img = (Image) sprite;

			// Without a transform, the plain drawImage with its anchor is enough.
			if (rotate == 0)
			{
				g.drawImage(img, x, y, anchor);
			}
			else
			{
				DirectGraphics dg = DirectUtils.getDirectGraphics(g);
				dg.drawImage(img, x, y, anchor, rotate);
			}
		}
	}


	static final Image createImage(byte[] data, int length)
	{
		return Image.createImage(data, 0, length);
	}


	static final void drawTile(Graphics g, int x, int y, int w, int h, Object img, int num, int transform)
	{
		int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight =
		g.getClipHeight();
		int iw = Animation.getImageWidth(img), ih = Animation.getImageHeight(img);
		// Example: a 64-wide sheet with 16-wide tiles holds 4 per row, so tile 5 sits at imgX 16,
		// imgY 16.
		int tilesHor = iw / w;
		int imgX = (num % tilesHor) * w, imgY = (num / tilesHor) * h;
		// Intersects the tile rectangle with the current clip so that only this tile shows; the
		// saved clip is restored at the end.
		g.setClip(Main.maxInt(x, clipX), Main.maxInt(y, clipY), Main.minInt(x + w, clipX + clipWidth) - Main.maxInt(x, clipX),
		Main.minInt(y + h, clipY + clipHeight) - Main.maxInt(y, clipY));

		// Finds the tile's top-left corner inside the rotated sheet, since rotation moves where
		// the tile lands.
		switch (transform & 0x3)
		{
			case 0:
				break;
			case 1:
			{
				int tmp = imgX;
				imgX = imgY;
				imgY = iw - tmp - w;
				break;
			}
			case 2:
			{
				imgX = iw - imgX - w;
				imgY = ih - imgY - h;
				break;
			}
			case 3:
			{
				int tmp = imgX;
				imgX = ih - h - imgY;
				imgY = tmp;
				break;
			}
		}

		// Flips mirror the corner, and x and y are moved back by it so that the tile lands at the
		// requested point.
		switch (transform & 0xc)
		{
			case 0x0:
			{
				x -= imgX;
				y -= imgY;
				break;
			}
			case 0x4:
			{
				x -= iw - (imgX + w);
				y -= imgY;
				break;
			}
			case 0x8:
			{
				x -= imgX;
				y -= ih - imgY - h;
				break;
			}
			case 0xc:
			{
				x -= iw - (imgX + w);
				y -= ih - (imgY + h);
				break;
			}
		}

		drawSprite(g, img, x, y, Graphics.LEFT | Graphics.TOP, transform);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
