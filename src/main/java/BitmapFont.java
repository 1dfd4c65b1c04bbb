import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Bitmap font drawn from a strip of glyph tiles. */

final class BitmapFont
{
	/**
	 * Creates a new font using the given font table, and character table.
	 */

	BitmapFont(Image fontImage, Image accentImage,
		int cellWidth,
		int charHeight,
		int charAdvance,
		int ascent,
		int descent,
		boolean upperCaseOnly,
		int accentOffset,
		String charTable,
		byte[] indexTable,
		byte[] accentTable)
	{
		this.fontImage = fontImage;
		this.accentImage = accentImage;
		this.cellWidth = cellWidth;
		this.charHeight = charHeight;
		this.charAdvance = charAdvance;
		this.ascent = ascent;
		this.descent = descent;
		this.upperCaseOnly = upperCaseOnly;
		this.accentOffset = accentOffset;

		// The tables cover codes 33 to 255, and -1 marks a missing glyph or accent.
		for (int i = 0; i < 223; i++)
		{
			glyphIndex[i] = (byte) -1;
			accentIndex[i] = (byte) -1;
		}

		// Filled backwards so a character listed twice keeps its first entry. Every character must
		// lie in 33..255.
		for (int i = charTable.length() - 1; i >= 0; i--)
		{
			char c = charTable.charAt(i);
			glyphIndex[c - 33] = indexTable[i];
			accentIndex[c - 33] =
				(accentTable != null) ? accentTable[i] : (byte) -1;
		}
	}

	final int getLineHeight()
	{
		return charHeight + ascent;
	}


	final int getBlockHeight()
	{
		return charHeight + ascent + descent;
	}


	final int getCellWidth()
	{
		return cellWidth;
	}


	/** Returns the width of the given string in pixels. */

	final int measureString(String s)
	{
		return measureLength(s.length());
	}


	/** Returns the width of the given character sequence in pixels. */

	final int measureChars(char[] text)
	{
		return measureLength(text.length);
	}


	/** Returns the width of the given nr of characters in pixels. */

	final int measureLength(int num)
	{
		// The width is n-1 advances plus one glyph cell.
		// Example: 3 chars, advance 6 and cell 7 give 19.
		return num == 0 ? 0 : ((num - 1) * charAdvance + cellWidth);
	}


	/** Draws a string at the given position with the given alignment. */

	final void drawString(Graphics g, String s, int dx, int dy, int align)
	{
		drawStringAligned(g, s, 0, s.length(), dx, dy, align);
	}


	/**
	 * Draws a text range at a given position with the given alignment.
	 *
	 * @param start first character to draw (included)
	 * @param length number of characters to draw
	 * @param dx drawing x coordinate
	 * @param dy drawing y coordinate
	 * @param align the boundary point used to align the text
	 */

	final void drawStringAligned(Graphics g, String text, int start, int length, int dx, int dy, int align)
	{
		int ax = dx, ay;

		// Top alignment starts ascent below dy. Bottom alignment starts descent above it, then
		// moves a full charHeight up.
		if ((align & Graphics.BOTTOM) > 0) ay = dy - descent;
		else ay = dy + ascent;

		if ((align & Graphics.RIGHT) > 0) ax -= measureLength(length);
		else if ((align & Graphics.HCENTER) > 0) ax -= measureLength(length) / 2;

		// BASELINE also lifts by charHeight, but from dy + ascent.
		if ((align & Graphics.BOTTOM) > 0) ay -= charHeight;
		else if ((align & Graphics.VCENTER) > 0) ay -= charHeight / 2;
		else if ((align & Graphics.BASELINE) > 0) ay -= charHeight;

		for (int i = start; i < start + length; i++)
		{
			char c = text.charAt(i);
			// Upper-case-only fonts map each character through toFontChar before lookup.
			if (upperCaseOnly) c = toFontChar(c);

			int index = getGlyphIndex(c);

			if (index != -1)
			{
				GameScreen.drawTile(g, ax, ay, cellWidth, charHeight, fontImage, index, 0);

				int accent = getAccentIndex(c);
				if (accent != -1)
				{
					// The accent tile shares the glyph width, sits accentOffset lower and is as
					// tall as the accent image.
					GameScreen.drawTile(g, ax, ay + accentOffset, cellWidth, accentImage.getHeight(),
						accentImage, accent, 0);
				}
			}

			// The pen advances even when no glyph exists, so spaces and unknown characters leave a
			// gap.
			ax += charAdvance;
		}
	}


	final void drawChars(Graphics g, char[] text, int start, int length, int dx, int dy, int align)
	{
		int ax = dx, ay;
		if ((align & Graphics.BOTTOM) > 0) ay = dy - descent;
		else ay = dy + ascent;

		// Horizontal alignment measures the whole array, not just the drawn range.
		if ((align & Graphics.RIGHT) > 0) ax -= measureChars(text);
		else if ((align & Graphics.HCENTER) > 0) ax -= measureChars(text) / 2;

		if ((align & Graphics.BOTTOM) > 0) ay -= charHeight;
		else if ((align & Graphics.VCENTER) > 0) ay -= charHeight / 2;
		else if ((align & Graphics.BASELINE) > 0) ay -= charHeight;

		for (int i = start; i < start + length; i++)
		{
			char c = text[i];
			if (upperCaseOnly) c = toFontChar(c);

			int index = getGlyphIndex(c);

			if (index != -1)
			{
				GameScreen.drawTile(g, ax, ay, cellWidth, charHeight, fontImage, index, 0);

				int accent = getAccentIndex(c);
				if (accent != -1)
				{
					GameScreen.drawTile(g, ax, ay + accentOffset, cellWidth, accentImage.getHeight(),
						accentImage, accent, 0);
				}
			}

			ax += charAdvance;
		}
	}


	/**
	 * Codes outside 33..255, including space, have no glyph.
	 */
	private final int getGlyphIndex(char c) { return (c >= 33 && c <= 255) ? glyphIndex[c - 33] : -1; }
	private final int getAccentIndex(char c) { return (c >= 33 && c <= 255) ? accentIndex[c - 33] : -1; }


	private final char toFontChar(char c)
	{
		// '!' and '?' bypass case mapping.
		if (c == '!' || c == '?') return c;

		// After upper-casing, 0xe4, 0xf6 and 0xe5 are still mapped to their capitals 0xc4, 0xd6
		// and 0xc5.
		char upper = Character.toUpperCase(c);

		// Remap accented characters.

		if (upper == 0xe4) upper = 0xc4;
		else if (upper == 0xf6) upper = 0xd6;
		else if (upper == 0xe5) upper = 0xc5;
		return upper;
	}


	/** Images for normal glyphs and accents. */

	private final Image fontImage, accentImage;

	/**
	 * Tells if only uppercase characters are supported by this font.
	 */

	private final boolean upperCaseOnly;

	/**
	 * Indexed by character code minus 33.
	 */
	private final byte[] glyphIndex = new byte[223];
	private final byte[] accentIndex = new byte[223];

	/** Glyph measures. */

	private final int cellWidth, charHeight, charAdvance, ascent, descent;

	private final int accentOffset;
}
