/*
 * Returns a bitmap turned by a multiple of 90 degrees by drawing the source into a new ARGB_8888
 * bitmap, and recycles the source.
 */
package com.veltania.lg.app.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import javax.annotation.Nonnull;

public class RotateBitmapTool {

	private static Paint msBitmapPaint;
	private static final int HX[][] = new int[][] {
		{},//index 0 means no rotation, never read
		{0, 1},
		{1, 0},
		{1, 0}		
	};

	private static final int HY[][] = new int[][] {
		{},//index 0 means no rotation, never read
		{0, 1},
		{0, 1},
		{1, 0}		
	};

	public static Bitmap getRotatedBitmap(@Nonnull Bitmap ob, int index) {
		// Normalises any int, negatives included, to 0 to 3; for example -1 becomes 3.
		index = (index % 4 + 4) % 4;
		Bitmap nb = null;

		if (index != 0) {
			// Half turns keep the size; quarter turns swap width and height.
			switch (index) {
				case 2: {
					nb = createPara(ob);
					break;
				}
				case 1:
				case 3: {
					nb = createPerp(ob);
					break;
				}
			}
			final Canvas ca = new Canvas(nb);
			// The pivot makes the rotated image land at the origin: (h/2, h/2) for index 1, the
			// centre for 2, and (w/2, w/2) for 3.
			final float x = (HX[index][0] * ob.getWidth() + HX[index][1] * ob.getHeight()) * .5f;
			final float y = (HY[index][0] * ob.getWidth() + HY[index][1] * ob.getHeight()) * .5f;
			ca.rotate(index * 90, x, y);
			ca.drawBitmap(ob, 0, 0, getBitmapPaint());
			// Callers must not use the source after a non-zero rotation; for index 0 the same
			// bitmap comes back untouched.
			ob.recycle();
		} else {
			nb = ob;
		}

		return nb;
	}
	
	private static Paint getBitmapPaint() {
		if(msBitmapPaint == null) {
			msBitmapPaint = PaintTools.createBitmapPaint();
		}
		return msBitmapPaint;
	}
	
	private static Bitmap createPerp(Bitmap b) {
		return Bitmap.createBitmap(b.getHeight(), b.getWidth(), Bitmap.Config.ARGB_8888);
	}

	private static Bitmap createPara(Bitmap b) {
		return Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
	}

}
