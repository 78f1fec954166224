/*
 * Stand-in for the colour-picker library's AlphaPatternDrawable (the library is not served by
 * Maven Central). Written from this app's callers: a checkerboard of light and grey squares of
 * the given side, drawn over its bounds, that shows through translucent colours.
 */
package com.att.preference.colorpicker;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class AlphaPatternDrawable extends Drawable {
	private final int mSquareSize;
	private final Paint mLight = new Paint();
	private final Paint mDark = new Paint();

	public AlphaPatternDrawable(int squareSize) {
		mSquareSize = Math.max(1, squareSize);
		mLight.setColor(0xffffffff);
		mDark.setColor(0xffcbcbcb);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		for (int y = b.top, row = 0; y < b.bottom; y += mSquareSize, row++) {
			for (int x = b.left, col = 0; x < b.right; x += mSquareSize, col++) {
				canvas.drawRect(x, y, Math.min(x + mSquareSize, b.right), Math.min(y + mSquareSize, b.bottom),
						(row + col) % 2 == 0 ? mLight : mDark);
			}
		}
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}
}
