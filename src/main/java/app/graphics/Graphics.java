/*
 * Wraps an Android Canvas behind integer drawing calls that place images and text by anchor bit
 * flags. One Paint is shared by every draw call; prepareAntiAlias reconfigures it each time, while
 * color and text style set on it carry over to later draws. The object also tracks the accumulated
 * translation and the current clip rectangle, and setClip keeps a single canvas save level for its
 * clip so the next call can replace it. A Canvas must be attached, through the constructor or the
 * public field, before any draw call.
 */
package app.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public final class Graphics {
	/**
	 * Each call resets its fill or stroke style and its anti-alias flag, while color, text
	 * settings and stroke width persist between calls.
	 */
	private Paint paint;
	private RectF rectF;

	private Path path;
	/**
	 * Reused by setClip to carry the current transform across its restore.
	 */
	private final Matrix matrix = new Matrix();
	/**
	 * RGB without alpha; the paint always receives it with a full-opacity alpha byte.
	 */
	private int color;

	private static boolean clipEnabled = true;

	/**
	 * Sum of the offsets passed to translate.
	 */
	private int translateX = 0;
	private int translateY = 0;
	
	/**
	 * The canvas level saved by the last setClip.
	 */
	private int savedClipCount = -1;

	/**
	 * ScreenFlags restores and saves this canvas directly to reset its state between getGraphics
	 * calls.
	 */
	public Canvas canvas;
	
	/**
	 * Start as the canvas size when built from a canvas, and stay zero with the no-argument
	 * constructor until setClip or clipRect runs.
	 */
	private int clipWidth;
	private int clipHeight;

	private int clipX;
	
	private int clipY;

	/**
	 * Leaves canvas null, so it has to be assigned before any draw call.
	 */
	public Graphics() {
		init();
	}

	public Graphics(Canvas canvas) {
		this.canvas = canvas;
		this.clipWidth = canvas.getWidth();
		this.clipHeight = canvas.getHeight();

		init();
	}

	
	private void init() {
		paint = new Paint();
		paint.setDither(false);
		paint.setStrokeWidth(1);
		// Square caps extend a stroked line by half the 1-pixel width past each end, so with the
		// .5 offsets in drawLine both endpoint pixels are covered.
		paint.setStrokeCap(Paint.Cap.SQUARE);
		// Called only for its side effect of building the shared default style early.
		TextStyle.getShared();
		
		rectF = new RectF();
		path = new Path();
	}

	
	/**
	 * Copies typeface, size and emulated bold or italic onto the shared paint, so they apply to
	 * every later drawString until changed.
	 */
	public final void setTextStyle(TextStyle style) {
		if (style == null) {
			style = TextStyle.getShared();
		}
		style.applyTo(paint);
	}

	// anchor bits: 1 horizontal center, 2 vertical center, 4 left, 8 right, 0x10 top, 0x20 bottom
	public final void drawImage(ScreenFlags image, int x, int y, int anchor) {
		// Each anchor bit is applied on its own, so setting right and horizontal center together
		// subtracts both; with no bit set, or only left or top, (x, y) is the top-left corner.
		// Example: width 40 with anchor 8 draws from x - 40.
		Paint p = prepareAntiAlias(0);
		int width = image.getWidth();
		int height = image.getHeight();

		if ((anchor & 8) != 0) {
			x -= width;
		}
		if ((anchor & 0x20) != 0) {
			y -= height;
		}
		if ((anchor & 2) != 0) {
			// The shift halves and rounds down, so an odd height of 7 moves the image up by 3.
			y -= (height >> 1);
		}
		if ((anchor & 1) != 0) {
			x -= (width >> 1);
		}

		canvas.drawBitmap(image.bitmap, x, y, p);
	}

	
	/**
	 * Draws a width x height region of the image starting at (offsetX, offsetY), transformed by a
	 * code from 0 to 7 and placed by anchor; a zero or negative size draws nothing.
	 */
	public final void drawImageRegion(ScreenFlags image, int offsetX,
			int offsetY, int width, int height, int transform, int x, int y,
			int anchor) {
		if (width <= 0 || height <= 0) {
			return;
		}

		if (!clipEnabled) {
			Paint p = prepareAntiAlias(0);
			int[] originalPixels = null;
			boolean restorePixels = false;

			if ((anchor & 8) != 0) {
				x -= width;
			}
			if ((anchor & 0x20) != 0) {
				y -= height;
			}
			if ((anchor & 2) != 0) {
				y -= height >> 1;
			}
			if ((anchor & 1) != 0) {
				x -= width >> 1;
			}

			if (transform != 0) {
				canvas.save();
			}

			canvas.save();

			// mirrored transforms: flip the pixels horizontally, restored after drawing
			if (transform == 2
					|| transform == 1
					|| transform == 4
					|| transform == 7)
			{
				originalPixels = new int[width * height];
				image.bitmap.getPixels(originalPixels, 0, width, 0, 0, width, height);
				if (!image.isMutable()) {
					image.bitmap = Bitmap.createBitmap(width, height,
							image.bitmap.getConfig());
				}
				int[] flippedPixels = new int[originalPixels.length];
				for (int frameRow = 0; frameRow < height; frameRow++) {
					for (int frameCol = 0; frameCol < width; frameCol++) {
						int index = (frameRow * width);
						int mirroredCol = (width - frameCol - 1);
						flippedPixels[index + frameCol] = originalPixels[index + mirroredCol];
					}
				}
				image.bitmap.setPixels(flippedPixels, 0, width, 0, 0, width, height);
				restorePixels = true;
			}

			Rect src, dst;

			switch (transform) {
			case 0:

				src = new Rect(offsetX, offsetY, offsetX + width, offsetY
						+ height);
				dst = new Rect(x, y, x + width, y + height);
				break;

			case 1:

				src = new Rect(0 - offsetX, offsetY, 0 - offsetX + width,
						offsetY + height);
				dst = new Rect(x - width, y + height, x + width - width, y
						+ height + height);
				canvas.rotate(180, x, y + height);
				break;

			case 2:
				src = new Rect(0 - offsetX, offsetY, 0 - offsetX + width,
						offsetY + height);
				dst = new Rect(x, y, x + width, y + height);
				break;

			case 3:
				src = new Rect(offsetX, offsetY, offsetX + width, offsetY
						+ height);
				dst = new Rect(x - width, y + height, x, y + height + height);
				canvas.rotate(180, x, y + height);
				break;

			case 4:
				src = new Rect(0 - offsetX, offsetY, 0 - offsetX + width,
						offsetY + height);
				dst = new Rect(x - width, y, x + width - width, y + height);
				canvas.rotate(-90, x, y);
				break;

			case 5:
				src = new Rect(offsetX, offsetY, offsetX + width, offsetY
						+ height);
				dst = new Rect(x - height, y, x + width - height, y + height);
				canvas.rotate(90, x, y + height);
				break;

			case 6:
				src = new Rect(offsetX, offsetY, offsetX + width, offsetY
						+ height);
				dst = new Rect(x - width, y, x + width - width, y + height);
				canvas.rotate(-90, x, y);
				break;

			case 7:
				src = new Rect(0 - offsetX, offsetY, 0 - offsetX + width,
						offsetY + height);
				dst = new Rect(x - height, y, x + width - height, y + height);
				canvas.rotate(90, x, y + height);
				break;

			default:
				src = new Rect(offsetX, offsetY, offsetX + width, offsetY
						+ height);
				dst = new Rect(x, y, x + width, y + height);
				break;
			}

			canvas.drawBitmap(image.bitmap, src, dst, p);
			if (restorePixels)
				image.bitmap.setPixels(originalPixels, 0, width, 0, 0, width, height);
		} else {
			// Only a nonzero transform takes a save; the early return for code 0 skips the closing
			// restore, so saves and restores stay paired.
			if (transform != 0) {
				canvas.save();
			}

			// rotated transforms (above 3) swap width and height for anchoring
			if (transform <= 3) {
				// Center takes precedence over right, and vertical center over bottom, unlike
				// drawImage, which applies every bit it finds.
				if ((anchor & 1) != 0) {
					x -= (width >> 1);
				} else if ((anchor & 8) != 0) {
					x -= width;
				}

				if ((anchor & 2) != 0) {
					y -= (height >> 1);
				} else if ((anchor & 0x20) != 0) {
					y -= height;
				}

			} else {
				// Codes 4 to 7 turn the region a quarter turn, so the horizontal anchor uses
				// height and the vertical anchor uses width. Example: width 30, height 10 and
				// anchor 8 move x left by 10.
				if ((anchor & 1) != 0) {
					x -= (height >> 1);
				} else if ((anchor & 8) != 0) {
					x -= height;
				}

				if ((anchor & 2) != 0) {
					y -= (width >> 1);
				} else if ((anchor & 0x20) != 0) {
					y -= width;
				}
			}

			// Each case transforms the canvas about a pivot on the anchored box and moves (x, y)
			// to where the region's top-left corner falls after that transform. Example for code
			// 2: the canvas is mirrored about x + width, and drawing from the new x of x + width
			// fills screen columns x through x + width.
			switch (transform) {
				case 1:
					canvas.scale(1, -1, x, y + height);
					y += height;
					break;
				case 2:
					canvas.scale(-1, 1, x + width, y);
					x += width;
					break;
				case 3:
					canvas.rotate(180, x + width, y + height);
					y += height;
					x += width;
					break;
				case 4:
					canvas.rotate(-90, x, y);
					canvas.scale(-1, 1, x, y);
					break;
				case 5:
					canvas.rotate(90, x + height, y);
					x += height;
					break;
				case 6:
					canvas.rotate(-90, x, y + width);
					y += width;
					break;
				case 7:
					canvas.rotate(90, x + height, y + width);
					canvas.scale(-1, 1, x + height, y + width);
					y += width;
					x += height;
					break;
				default:
			}

			// A region the size of the whole image is drawn directly. Otherwise a clip limited to
			// the region is pushed and the full bitmap is shifted so that (offsetX, offsetY) lands
			// on (x, y). A null paint is passed in both cases, so the shared paint's color and
			// anti-alias settings take no part.
			if (width == image.width && height == image.height) {
				canvas.drawBitmap(image.bitmap, x, y, null);
			} else {
				canvas.save(Canvas.CLIP_SAVE_FLAG);
				canvas.clipRect(x, y, x + width, y + height, Region.Op.INTERSECT);
				canvas.drawBitmap(image.bitmap, x - offsetX, y - offsetY, null);
				canvas.restore();
			}

			if (transform == 0) {
				return;
			}
		}

		// Undoes the transform save taken above for nonzero codes.
		canvas.restore();
	}

	
	/**
	 * Draws the int ARGB array through the canvas, reading each row stride entries after the
	 * previous one, starting at offset; processAlpha chooses whether the alpha bytes are used.
	 */
	public final void drawPixels(int[] rgb, int offset, int stride, int x,
			int y, int width, int height, boolean processAlpha) {
		Paint p = prepareAntiAlias(0);

		// A stride shorter than the width would overlap rows, so the call is skipped.
		if (Math.abs(stride) >= width)
			canvas.drawBitmap(rgb, offset, stride, x, y, width, height,
					processAlpha, p);
	}

	
	/**
	 * Style 1 selects stroke and any other value selects fill, and anti-aliasing is switched on
	 * every time. It returns the shared paint itself, so these settings stay in place after the
	 * call.
	 */
	private Paint prepareAntiAlias(int style) {
		Paint p = paint;
		p.setAntiAlias(true);
		p.setStyle(style != 1 ? Paint.Style.FILL : Paint.Style.STROKE);
		return p;
	}

	
	public final void drawString(String str, int x, int y, int anchor) {
		int len = str.length();

		// set default
		if ((anchor & (0x10 | 0x20 | 2)) == 0) {
			anchor |= 0x10;
		}
		if ((anchor & (4 | 1 | 8)) == 0) {
			anchor |= 4;
		}

		// Horizontal bits are checked left, then right, then center, so the first one set wins;
		// the vertical checks below run top, then center, then bottom.
		if ((anchor & 4) != 0) {
			paint.setTextAlign(Paint.Align.LEFT);
		} else if ((anchor & 8) != 0) {
			paint.setTextAlign(Paint.Align.RIGHT);
		} else if ((anchor & 1) != 0) {
			paint.setTextAlign(Paint.Align.CENTER);
		}

		if ((anchor & 0x10) != 0) {
			// Ascent is negative, so subtracting it moves the baseline down until the glyph tops
			// sit at y. Example: an ascent of -11 turns y = 20 into a baseline of 31.
			y -= paint.ascent();
		} else if ((anchor & 2) != 0) {
			// Moves the baseline down by half the ascent; descent is not included in this
			// centering.
			y -= paint.ascent() / 2f;
		} else if ((anchor & 0x20) != 0) {
			// Descent is positive, so the baseline rises until descenders end at y.
			y -= paint.descent();
		}

		// The text alignment chosen above stays on the shared paint after this call.
		canvas.drawText(str, 0, len, x, y, prepareAntiAlias(0));
	}

	public final int getTranslateX() {
		return translateX;
	}

	public final int getTranslateY() {
		return translateY;
	}

	/**
	 * The clip getters return what setClip or clipRect last stored; they do not query the canvas.
	 */
	public final int getClipHeight() {
		return clipHeight;
	}

	public final int getClipWidth() {
		return clipWidth;
	}

	public final int getClipX() {
		return clipX;
	}

	public final int getClipY() {
		return clipY;
	}

	public final void fillArc(int x, int y, int width, int height,
			int startAngle, int arcAngle) {
		Paint p = prepareAntiAlias(0);
		// Bounding box of the whole ellipse that the arc is cut from.
		RectF rf = new RectF(x, y, x + width, y + height);

		// Angles run counter-clockwise from 3 o'clock; the canvas turns clockwise.
		canvas.drawArc(rf, -startAngle, -arcAngle, true, p);
		return;
	}
	
	public final void fillTriangle(int x1, int y1, int x2, int y2, int x3,
		int y3) {

		// Reuses the path field and resets it on each call; the path is left open, and filling
		// closes it implicitly.
		Path path = this.path;
		path.reset();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		path.lineTo(x3, y3);
		canvas.drawPath(path,
				prepareAntiAlias(0));
	}
	
	public final void fillRoundRect(int x, int y, int w, int h, int rw, int rh) {
		RectF rf = rectF;
		rf.set(x, y, x + w, y + h);
		// rw and rh are corner arc diameters; halving them gives the radii that drawRoundRect
		// expects. Example: rw = 10 gives a radius of 5.
		canvas.drawRoundRect(rf, rw * .5f, rh * .5f,
				prepareAntiAlias(0));

	}

	public final int getColor() {
		return color;
	}
	public final void setRgb(int R, int G, int B) {
		// A component above 255 or below 0 keeps bits above the low 8 in the OR, so the shift is
		// nonzero and the call throws. Example: 256 >> 8 is 1, and -1 >> 8 stays -1.
		if (((R | G | B) >> 8) != 0) {
			throw new IllegalArgumentException();
		}
		color = (R << 16) | (G << 8) | B;
		paint.setColor(0xff000000 | color);
	}
	
	public final void setColor(int RGB) {
		// The argument's alpha byte is dropped, so drawing is always opaque.
		color = RGB & 0x00FFFFFF;
		paint.setColor(0xff000000 | color);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {

		// Equal endpoints are drawn as a single filled pixel through fillRect.
		if (x1 == x2 && y1 == y2) {
			fillRect(x1, y1, 1, 1);
		} else {
			Paint p = prepareAntiAlias(1);

			// After the swap y1 is at least y2, so each line is stroked from its smaller-y end;
			// when the y values are equal, the x values are still swapped.
			if (y1 <= y2) {
				int tmp = y1;
				y1 = y2;
				y2 = tmp;
				tmp = x1;
				x1 = x2;
				x2 = tmp;
			}

			// The .5 offsets center the 1-pixel stroke on pixel centers, so it fills whole pixels
			// instead of straddling two.
			canvas.drawLine(x2 + .5f, y2 + .5f, x1 + .5f, y1 + .5f, p);
		}
	}

	public final void translate(int x, int y) {
		// A zero offset skips both the bookkeeping and the canvas call. The clip fields are not
		// shifted, so they stay in the coordinates that were in effect when they were set.
		if ((x | y) != 0) {
			translateX += x;
			translateY += y;
			canvas.translate(x, y);
		}
	}

	public final void drawRect(int x, int y, int width, int height) {
		// The OR is negative when either size is negative, and zero only when both sizes are zero.
		if ((width | height) < 0) {
			return;
		}

		if ((width | height) == 0) {
			fillRect(x, y, 1, 1);
		} else if (width == 0) {
			drawLine(x, y, x, y + height);
		} else if (height == 0) {
			drawLine(x, y, x + width, y);
		} else {
			// With the .5 offsets the outline covers x through x + width inclusive, so a width of
			// 10 touches 11 columns.
			canvas.drawRect(x + .5f, y + .5f, x + width + .5f, y + height + .5f,
					prepareAntiAlias(1));
		}
	}

	public final void fillRect(int x, int y, int width, int height) {
		// Fills exactly width x height pixels starting at (x, y), one pixel narrower and shorter
		// than drawRect's outline; sizes are not checked here.
		canvas.drawRect(x, y, x + width, y + height,
				prepareAntiAlias(0));
	}

	public final void setClip(int x, int y, int width, int height) {

		try {
			// A negative origin is moved to 0 and the size shrinks by the same amount. Example: x
			// = -5 with width 20 becomes x = 0 with width 15.
			if (x < 0) {
				width += x;
				x = 0;
			}
			if (y < 0) {
				height += y;
				y = 0;
			}
			clipX = x;
			clipY = y;
			clipWidth = width;
			clipHeight = height;
			// Translations made since the previous setClip are kept through its restore.
			canvas.getMatrix(matrix);
			try{
				// Drops the previous setClip save, and its clip, before saving again, so repeated
				// calls do not stack canvas saves.
				if(savedClipCount > 0) canvas.restoreToCount(savedClipCount);
			}catch (Exception e) {}
			
			// The returned count is the level before this save, so the next call's restoreToCount
			// removes exactly this clip.
			savedClipCount = canvas.save();
			// Reapplies the matrix captured before the restore so the new clip uses the current
			// transform.
			canvas.setMatrix(matrix);
			canvas.clipRect(clipX, clipY, clipX + clipWidth, clipY + clipHeight);
		} catch (Exception e) {
		}

	}

	public final void clipRect(int x, int y, int width, int height) {

		// Intersects with the existing clip, so it can only shrink it; a negative size becomes an
		// empty rectangle.
		if (((width | height) < 0)) {
			height = 0;
			width = 0;
		}
		canvas.clipRect(x, y, x + width, y + height);
		// The fields are read back from the canvas bounds in current local coordinates, giving the
		// intersected result rather than the requested rectangle.
		clipX = canvas.getClipBounds().left;
		clipY = canvas.getClipBounds().top;
		clipWidth = canvas.getClipBounds().right - clipX;
		clipHeight = canvas.getClipBounds().bottom - clipY;
	}

}
