/*
 * Holds text in a fixed buffer, wraps it into lines through Main.wrapText, and shows one page of
 * linesVisible lines at a time. configure must run before setText, because wrapping uses its
 * width, font and line count. In the text, '*' starts a highlighted run, '|' ends it, and '_' is a
 * break mark kept only at a line's end, as '-'. scroll changes the page and drawText draws it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextWrapper
{
	/**
	 * Room for 1600 characters and 200 line starts.
	 */
	private char[] chars = new char[1600];
	private int textLength;
	private short[] lineStarts = new short[200];
	private int lineCount, currentPage;

	private Object font;
	private int color, highlightColor;
	private int x, y;
	private int width, height;
	private int linesVisible, lineHeight;


	final int getPageCount()
	{
		// Rounds up: 11 lines at 5 per page give 3 pages.
		return (lineCount + linesVisible - 1) / linesVisible;
	}


	final int getPage()
	{
		return currentPage;
	}


	final void configure(int x, int y, int width, int height, int index, int color, int hl)
	{
		this.x = x;
		this.y = y;

		this.width = width;
		this.height = height;

		this.font = Main.fontFor(index);

		this.lineHeight = Main.fontBaseline(font);
		// Each line takes lineHeight + 2 pixels, matching the step in drawText.
		this.linesVisible = this.height / (lineHeight + 2);
		this.color = color;
		this.highlightColor = hl;
	}


	final void setText(String text)
	{
		textLength = text.length();

		for (int i = 0; i < textLength; i++) chars[i] = text.charAt(i);

		lineCount = Main.wrapText(chars, textLength, width, lineStarts, font, linesVisible);

		// Rewrites each line in place, keeping every line start valid.
		for (int i = 0; i < lineCount; i++) justifyLine(i);

		currentPage = 0;
	}


	final void scroll(Main main)
	{
		int prevPage = currentPage;
		// drawText starts at currentPage * linesVisible.
		currentPage = main.moveCursor(currentPage, getPageCount(), false);
		if (currentPage != prevPage)
		{
			Device.notifyPageChange();
			Device.setState(false);
		}
	}


	final void drawText(Graphics g)
	{
		boolean hl = false;

		if (font instanceof Font) g.setFont((Font) font);

		int drawY = y;
		int start = currentPage * linesVisible;
		int end = Main.minInt(start + linesVisible, lineCount) - 1;
		// A highlight may begin on an earlier page, so its state is found by scanning back.
		hl = isLineHighlighted(start);

		for (int i = start; i <= end; i++)
		{
			int s = getLineStart(i);
			int e = getLineEnd(i);

			do
			{
				// A leading '|' is skipped and the loop runs again; if it was the final character,
				// drawing stops.
				if (chars[s] == '|')
				{
					if (++s == textLength) return;
					continue;
				}
				if (chars[s] == '*')
				{
					hl = true;
					s++;
				}

				g.setColor(hl ? highlightColor : color);

				// Ends the highlight only after this line's color is set, so the line still draws
				// highlighted.
				if (chars[e - 1] == '|')
				{
					e--;
					hl = false;
				}

				if (e > s)
				{
					if (font instanceof BitmapFont)
					{
						((BitmapFont) font).drawChars(g, chars, s, e - s, x, drawY, Graphics.TOP
						| Graphics.LEFT);
					}
					else
					{
						g.drawChars(chars, s, e - s, x, drawY, Graphics.TOP | Graphics.LEFT);
					}
				}

				break;
			}
			while (true);

			drawY += lineHeight + 2;
		}
	}


	private boolean isLineHighlighted(int lineNum)
	{
		int pos = getLineStart(lineNum);

		// Walks back from the line start: a '*' found first means highlighted; a '|' or the buffer
		// start means not.
		while (chars[pos] != '*')
		{
			if (chars[pos] == '|') return false;
			if (--pos < 0) return false;
		}

		return true;
	}


	private final int getLineStart(int line)
	{
		return lineStarts[line];
	}


	private final int getLineEnd(int line)
	{
		return line + 1 < lineCount ? lineStarts[line + 1] : textLength;
	}


	private void justifyLine(int line)
	{
		int end = getLineEnd(line);
		int target = getLineStart(line);
		int source = target;

		while (target < end)
		{
			// Once the source passes the end, spaces fill the line so that its length stays the
			// same.
			char c = (source < end) ? chars[source] : ' ';

			// Example: "ab_cd" in mid-line becomes "abcd "; a '_' in the last place becomes '-'.
			if (c == '_')
			{
				if (source != end - 1)
				{
					source++;
					continue;
				}
				c = '-';
			}

			chars[target++] = c;
			source++;
		}
	}
}
