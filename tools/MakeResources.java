import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the game's resource files in the formats that Main's loaders read:
 * java tools/MakeResources.java [folder, default src/main/resources].
 * Art is blank: each picture is one flat colour. The bitmap font is rendered from DejaVu Sans Mono
 * Bold (Debian's fonts-dejavu-core).
 */
public class MakeResources
{
	static File dir;

	public static void main(String[] args) throws IOException
	{
		dir = new File(args.length > 0 ? args[0] : "src/main/resources");
		dir.mkdirs();
		write("en", texts());
		write("db", db());
		write("levels", levels());
		write("audio", audio());
		write("outfits", outfits());
		write("font1", font());
		write("logo.png", png(96, 48, 0x1E5A8C));
		write("title.png", png(176, 208, 0xB8DDF2));
	}

	static final String[][] TEXTS = {
		{"0", "Sound effects"}, {"1", "Music"}, {"3", "Finish!"}, {"4", "New record!"},
		{"5", "Finish!"}, {"6", "Paused"}, {"7", "High scores"}, {"8", "Results"},
		{"9", "Standings"}, {"10", "Final standings"}, {"11", "+1"}, {"12", "Disqualified"},
		{"13", "No time"}, {"14", "Press a key"}, {"15", "Single race"}, {"16", "Get ready!"},
		{"17", "Anna"}, {"18", "Bruno"}, {"19", "Carla"}, {"20", "Dario"}, {"21", "Elin"},
		{"22", "Felix"}, {"23", "Greta"}, {"24", "Hugo"},
		{"25", "Continue"}, {"26", "Single race"}, {"27", "Tournament"}, {"28", "High scores"},
		{"29", "Options"}, {"30", "Sound"}, {"31", "About"}, {"32", "Exit"}, {"33", "Controls"},
		{"34", "Rules"}, {"35", "Select"}, {"36", "Back"}, {"37", "OK"}, {"38", "Pause"},
		{"39", "Yes"}, {"40", "No"}, {"41", "Quit"}, {"42", "Skip"},
		{"51", "*Steering|Left and right turn the skis; let go to hold the line. Touch a gate"
			+ " pole on the right side for a burst of speed.|*Pause|The right soft key pauses the"
			+ " race.|*Names|Tap 2 to 9 for letters; left or clear erases, right adds a space."},
		{"52", "*Steering|The joystick, or 4 and 6, turn the skis; let go to hold the line."
			+ " Touch a gate pole on the right side for a burst of speed.|*Pause|The right soft"
			+ " key pauses the race.|*Names|Tap 2 to 9 for letters; clear erases, 0 gives a"
			+ " space."},
		{"53", "*Gates|Pass a red gate on its left and a blue gate on its right. A gate passed"
			+ " on the wrong side adds one second; more than two seconds disqualify.|*Trees|A"
			+ " tree is a fall: the run ends with no time.|*Tournament|Up to four players race"
			+ " the three slopes against eight ri_vals. Places give 100, 80, 60, 40, 25, 15, 10"
			+ " and 5 points."},
		{"54", "Enter the name of player $:"}, {"56", "Enter your name for the table:"},
		{"57", "*Downhill|A ski race for one to four players on three slopes.|Version 1.0"},
		{"58", "Quit the race?"}, {"59", "Touch the poles for speed!"},
		{"60", "1 player"}, {"61", "2 players"}, {"62", "3 players"}, {"63", "4 players"},
		{"64", "Pine Valley"}, {"65", "Eagle Run"}, {"66", "Black Face"}
	};

	/** u16 count, then per text its index, two unused shorts and the UTF text. */
	static byte[] texts() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(TEXTS.length);
		for (String[] t : TEXTS)
		{
			out.writeShort(Integer.parseInt(t[0]));
			out.writeShort(0);
			out.writeShort(0);
			out.writeUTF(t[1]);
		}
		return bytes.toByteArray();
	}

	/**
	 * Default table times, 8 a slope, in hundredths, set from measured runs: one that touches
	 * every gate pole took 12.1, 18.7 and 30.5 s.
	 */
	static final int[] TABLE = {
		1120, 1160, 1200, 1250, 1310, 1380, 1460, 1550,
		1720, 1780, 1840, 1900, 1970, 2050, 2140, 2240,
		2850, 2920, 3000, 3080, 3170, 3270, 3380, 3500
	};
	/** Each slope's base time for the rivals, times 100. */
	static final int[] BASE = {11, 17, 28};
	/** The eight rivals' spread above the base: max, then min. */
	static final int[][] RIVALS = {
		{150, 60}, {190, 80}, {230, 100}, {270, 130}, {320, 160}, {370, 200}, {430, 240},
		{500, 290}
	};

	/** A table count, then per table its columns, their byte widths, a row count and values. */
	static byte[] db() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(7);
		for (int t = 0; t < 4; t++)
		{
			out.write(new byte[] {1, 1, 0});
		}
		out.write(new byte[] {1, 2, (byte) TABLE.length});
		for (int v : TABLE) out.writeShort(v);
		out.write(new byte[] {1, 1, (byte) BASE.length});
		for (int v : BASE) out.writeByte(v);
		out.write(new byte[] {2, 2, 2, (byte) RIVALS.length});
		for (int[] r : RIVALS)
		{
			out.writeShort(r[0]);
			out.writeShort(r[1]);
		}
		return bytes.toByteArray();
	}

	/**
	 * Three chunks, each: a header, the map's row count, the map (a record of 23 bytes covers two
	 * rows: a base height and 22 bytes of signed 4-bit slope changes, four positions a byte), then
	 * the objects as (kind, x in 16 px, y in 32 px).
	 */
	static byte[] levels() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Slope: kickers (record where the ramp tops out), gate x for kinds 1 and 2, gate step,
		// finish y, trees as x, y pairs.
		chunk(out, new int[] {52}, 7, 4, 4, 56,
			new int[] {2, 9, 9, 15, 1, 22, 10, 30, 3, 37, 8, 44, 2, 50});
		chunk(out, new int[] {40, 100}, 5, 6, 4, 80,
			new int[] {9, 8, 2, 14, 10, 23, 1, 31, 8, 38, 3, 47, 9, 55, 2, 63, 10, 70, 1, 76});
		chunk(out, new int[] {30, 70, 110}, 5, 7, 3, 100,
			new int[] {9, 7, 2, 12, 6, 20, 10, 26, 1, 33, 5, 41, 9, 48, 2, 56, 6, 62, 10, 70,
				1, 77, 5, 85, 9, 91, 2, 96});
		out.writeShort(0);
		return bytes.toByteArray();
	}

	static void chunk(DataOutputStream file, int[] kickers, int gate1, int gate2, int step,
		int finish, int[] trees) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int records = 128;
		out.writeShort(0);
		out.writeShort(records * 2);
		out.writeShort(records * 23);
		// Banks: the slope of each 2-position step across the 88 positions of a row.
		int[] slopes = new int[44];
		int[] bank = {-7, -7, -6, -5, -4, -3, -2, -1};
		for (int i = 0; i < bank.length; i++)
		{
			slopes[i] = bank[i];
			slopes[43 - i] = -bank[i];
		}
		for (int r = 0; r < records; r++)
		{
			// A ramp climbs 6 a record for 12 records, then drops back at once: the jump.
			int lift = 0;
			for (int k : kickers)
			{
				if (r <= k && r > k - 12) lift = 6 * (12 - (k - r));
			}
			out.writeByte(150 + lift);
			int prev = 0;
			for (int i = 0; i < 44; i += 2)
			{
				int a = slopes[i] - prev, b = slopes[i + 1] - slopes[i];
				out.writeByte((a & 0xf) << 4 | (b & 0xf));
				prev = slopes[i + 1];
			}
		}
		ByteArrayOutputStream objects = new ByteArrayOutputStream();
		int gates = 0;
		for (int y = 6, i = 0, t = 0; y <= finish; y++)
		{
			if (y == finish / 4 || y == finish / 2 || y == finish * 3 / 4) objects.write(new byte[] {3, 0, (byte) y});
			if (t < trees.length && trees[t + 1] == y)
			{
				objects.write(new byte[] {0, (byte) trees[t], (byte) y});
				t += 2;
			}
			if (y < finish - 2 && (y - 6) % step == 0)
			{
				objects.write(i % 2 == 0 ? new byte[] {1, (byte) gate1, (byte) y} : new byte[] {2, (byte) gate2, (byte) y});
				i++;
			}
		}
		objects.write(new byte[] {4, 5, (byte) finish});
		out.writeShort(objects.size());
		objects.writeTo(out);
		file.writeShort(bytes.size());
		bytes.writeTo(file);
	}

	/** u8 count, then per entry: present, repeat, u16 length, tone data, flags (bit 0: loop). */
	static byte[] audio() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(5);
		out.writeBoolean(false);
		for (int i = 1; i < 5; i++)
		{
			boolean music = i == 2;
			out.writeBoolean(true);
			out.writeBoolean(music);
			out.writeShort(16);
			out.write(new byte[16]);
			out.writeByte(music ? 1 : 0);
		}
		return bytes.toByteArray();
	}

	/**
	 * Shared images, then 17 animation slots: present, frame width and height (0: whole images),
	 * x and y offset, anchor, frame duration, frame count, image indices, a frame table (source
	 * frame, transform, x, y a frame).
	 */
	static byte[] outfits() throws IOException
	{
		int[][] images = {
			{14, 6, 0x666677}, {11, 11, 0x22AA44}, {40, 40, 0xE8B020}, {9, 14, 0x1E3C78},
			{10, 16, 0x2E7D32}, {3, 16, 0xD02020}, {3, 16, 0x2040D0}, {160, 3, 0xD02020}
		};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(images.length);
		for (int[] im : images)
		{
			byte[] p = png(im[0], im[1], im[2]);
			out.writeByte(0);
			out.writeShort(p.length);
			out.write(p);
		}
		int bottom = 1 | 32, centre = 1 | 2, topLeft = 4 | 16;
		// A struck gate pole sways left and right, then stands again.
		byte[] sway = {0, 0, 0, 0, 0, 0, -2, 0, 0, 0, 2, 0, 0, 0, -1, 0};
		int[][] slots = {
			{0, 0, bottom, 0, 0}, {1, 0, centre, 0, 1}, null, {34, 8, topLeft, 0, 2},
			{0, 0, bottom, 1, 3}, null, null, {0, 0, bottom, 0, 4}, {0, 0, bottom, 80, 5},
			{0, 0, bottom, 80, 6}, {0, 0, bottom, 0, 5}, {0, 0, bottom, 0, 6}, {8, 0, centre, 0, 7}
		};
		out.writeByte(slots.length);
		for (int s = 0; s < slots.length; s++)
		{
			int[] a = slots[s];
			out.writeBoolean(a != null);
			if (a == null) continue;
			out.write(new byte[] {0, 0, (byte) a[0], (byte) a[1], (byte) a[2], (byte) a[3]});
			// The racer has a frame for each of its nine lanes.
			int frames = s == 4 ? 9 : 1;
			out.writeByte(frames);
			for (int f = 0; f < frames; f++) out.writeByte(a[4]);
			byte[] table = s == 8 || s == 9 ? sway : new byte[0];
			out.writeByte(table.length);
			out.write(table);
		}
		return bytes.toByteArray();
	}

	/**
	 * Cell width, height, advance, ascent, descent, upper case only, the characters, their tile
	 * indices, the strip of tiles as a PNG, and no accents.
	 */
	static byte[] font() throws IOException
	{
		int cell = 7, height = 12;
		StringBuilder chars = new StringBuilder();
		for (char c = 33; c < 127; c++) chars.append(c);
		BufferedImage strip = new BufferedImage(cell * chars.length(), height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = strip.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		Font f;
		try
		{
			f = Font.createFont(Font.TRUETYPE_FONT,
				new File("/usr/share/fonts/truetype/dejavu/DejaVuSansMono-Bold.ttf")).deriveFont(10f);
		}
		catch (java.awt.FontFormatException e)
		{
			throw new IOException(e);
		}
		// White letters with a dark edge read on the light and the dark backgrounds alike.
		for (int i = 0; i < chars.length(); i++)
		{
			GlyphVector v = f.createGlyphVector(g.getFontRenderContext(), chars.substring(i, i + 1));
			java.awt.Shape s = v.getOutline(i * cell + 0.5f, 9.5f);
			g.setColor(new Color(0x102840));
			g.setStroke(new BasicStroke(2f));
			g.draw(s);
			g.setColor(Color.WHITE);
			g.fill(s);
		}
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] {(byte) cell, (byte) height, 6, 0, 0});
		out.writeBoolean(false);
		out.writeUTF(chars.toString());
		for (int i = 0; i < chars.length(); i++) out.writeByte(i);
		byte[] p = encode(strip);
		out.writeShort(p.length);
		out.write(p);
		out.writeBoolean(false);
		return bytes.toByteArray();
	}

	static byte[] png(int w, int h, int rgb) throws IOException
	{
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return encode(im);
	}

	static byte[] encode(BufferedImage im) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(im, "png", bytes);
		return bytes.toByteArray();
	}

	static void write(String name, byte[] data) throws IOException
	{
		try (FileOutputStream out = new FileOutputStream(new File(dir, name)))
		{
			out.write(data);
		}
	}
}
