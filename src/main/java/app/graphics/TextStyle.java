package app.graphics;

import android.graphics.Paint;
import android.graphics.Typeface;

public final class TextStyle
{

	private static float[] textSizes = { 14, 11, 18 };

	private static Paint paint;

	/**
	 * Typefaces for every style index; an index with the 4 bit set uses monospace
	 */
	private static Typeface typefaces[] = new Typeface[8];
	// style bits the created typeface lacks, emulated on the paint instead
	private static byte[] styleFlags = new byte[8];
	/**
	 * Builds one typeface per style index 0-7. Index bit 4 switches to monospace and bits 1 and 2
	 * request bold and italic.
	 */
	static
	{
		String family = null;
		for (int i = 0; i < 8; i++) 
		{
			// Family is never reset, so once index 4 sets monospace, indices 5-7 keep it as well.
			if ((i & 4) != 0) family = "monospace";
			typefaces[i] = Typeface.create(family, i & Typeface.BOLD_ITALIC);
			// Keeps the requested style bits the platform font could not supply. For example,
			// index 3 on a font without bold italic stores 3.
			styleFlags[i] = (byte) ((i & Typeface.BOLD_ITALIC) & ~typefaces[i].getStyle());
		}
		
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	/**
	 * Every style, typeface and size argument is ignored, so each call yields the same style.
	 */
	public static TextStyle create(int style, int typeface, int size) { return new TextStyle(0, 0, 8); }

	private static TextStyle shared = null;

	public static TextStyle getShared()
	{
		if (shared == null) shared = new TextStyle(0, 0, 0);
		return shared;
	}

	private byte styleBits, faceBits, sizeBits;


	private TextStyle(int face, int style, int size)
	{
		this.faceBits = (byte) face;
		this.styleBits = (byte) style;
		sizeBits = (byte) size;

		// The shared paint is reused by every style, so the lock keeps concurrent constructors
		// from interleaving settings; the rounded metrics are discarded.
		synchronized (paint)
		{
			Paint paint = applyTo(TextStyle.paint);
			Math.round(paint.ascent());
			Math.round(paint.descent());
		}
	}

	public final Paint applyTo(Paint p)
	{
		// Bit 0x20 of faceBits shifted right by 3 becomes bit 4, the monospace selector, giving an
		// index 0-7.
		int styleIndex = ((styleBits & Typeface.BOLD_ITALIC) | ((faceBits & 0x20) >> 3));
		byte flags = styleFlags[styleIndex];
		
		p.setTypeface(typefaces[styleIndex]);
		// sizeBits >> 3 must be 0-2. Size 8 picks index 1, which is 11, and any value of 24 or
		// more overflows the array.
		p.setTextSize(TextStyle.textSizes[sizeBits>>3]);
		p.setFakeBoldText((flags & Typeface.BOLD) != 0);
		// A style the font lacks is emulated: fake bold, and a 0.25 skew for italic.
		p.setTextSkewX((flags & Typeface.ITALIC) != 0 ? 0.25f : 0f);
		return p;
	}
}
