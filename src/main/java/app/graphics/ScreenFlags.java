/*
 * Holds an Android Bitmap whose size is fixed at creation, built from ARGB pixels, from decoded
 * bytes or blank, and hands out one Graphics per instance for drawing onto a mutable bitmap. The
 * static prefer565 switch picks lower-memory bitmap configs for created images. Each getGraphics
 * call rolls the canvas back to the level saved by the previous call and then saves again, so
 * clips and transforms from earlier use are dropped.
 */
package app.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.solsatra.android.wrapper.GamePaths;

public final class ScreenFlags 
{
	private Graphics graphics;
	public Bitmap bitmap;
	public final int width;
	public final int height;
	private int savedCount;
	private static boolean recycleOnEquals = false;
	public static boolean prefer565 = false;
	
	private ScreenFlags( Bitmap bitmap )
	{
		this.bitmap = bitmap;
		height = bitmap.getHeight();
		width = bitmap.getWidth();
	}
	public static void configure(boolean use565, boolean recycleFlag) 
	{
		prefer565 = use565;
		recycleOnEquals = false;
	}
	
	public static ScreenFlags create( int[] argb, int width, int height, boolean hasAlpha  ) 
	{
		Bitmap.Config cfg = Bitmap.Config.ARGB_8888;
		if (prefer565) 
		{
			// save RAM: if img has alpha, use ARGB_4444
			cfg = hasAlpha ? Bitmap.Config.ARGB_4444 : Bitmap.Config.RGB_565;
		}
		return new ScreenFlags(Bitmap.createBitmap(argb, width, height, cfg));
	}
	
	public static ScreenFlags createMutable( int width, int height ) 
	{
		Bitmap.Config cfg = Bitmap.Config.ARGB_8888;
		// save RAM
		if (prefer565) 
		{
			// Mutable images have no alpha variant here, so prefer565 always gives RGB_565.
			cfg = Bitmap.Config.RGB_565;
		}
		return new ScreenFlags( Bitmap.createBitmap(width, height, cfg) );
	}
	public static ScreenFlags decode(byte[] data, int start, int len) 
	{
		// BitmapFactory returns null when the bytes cannot be decoded, and the constructor then
		// throws while reading the size.
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, start, len);
		return new ScreenFlags(bitmap);
	}
	
	public final void readPixels(int[] argb, int offset, int scanlength, int x, int y, int width, int height) 
	{
		bitmap.getPixels(argb, offset, scanlength, x, y, width, height);
	}
	
	public final Graphics getGraphics() 
	{
		// Only a mutable bitmap can back a Canvas, so an immutable one throws.
		if (!bitmap.isMutable()) 
			throw new IllegalStateException();
		
		if (graphics == null) 
		{
			Canvas c = new Canvas(bitmap);
			graphics = new Graphics(c);
		}
		else 
		{
			// savedCount is 0 only before the first call, since a save on a fresh canvas returns
			// at least 1.
			if (savedCount > 0) 
			{
				graphics.canvas.restoreToCount(savedCount);
			}
		}
		savedCount = graphics.canvas.save();
		return graphics;
	}
	@Override
	public final boolean equals(Object obj) 
	{
		boolean eq = super.equals(obj);
		
		if ( recycleOnEquals && (obj == "freeBitmap") && (bitmap != null) ) 
		{
			if ( !bitmap.isRecycled() ) 
			{
				try 
				{
					bitmap.recycle();
					bitmap = null;
				} 
				catch (Exception e) 
				{
					if ( GamePaths.debug ) 
						e.printStackTrace();
					bitmap = null;
				}
			}
		}
		return eq;
	}
	
	public final int getHeight() 
	{
		return height;
	}
	public final int getWidth() 
	{
		return width;
	}
	public final boolean isMutable() 
	{
		return bitmap.isMutable();
	}
}
