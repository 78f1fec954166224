/*
 * Recolours a bitmap drawable pixel by pixel. Pixels whose colour is a scaled version of a source
 * colour are moved onto the target colour and alpha. All other pixels are kept as they are.
 */
package com.veltania.lg.edit;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.veltania.lg.app.Values;

public final class DrawableColorsUtil {
	static public Drawable adjust(Drawable drawable, int jAlpha, int jColor, int[] sourceDrawableColor, Resources resources) {
		int newColor = Values.getAlphaJColorFromJColorAndJAlpha(jColor, jAlpha);
		int[] newRgba = new int[4];
		convertColorToRgba(newColor, newRgba);
		int[] pix = new int[4];
		int[] result = new int[4];
		Bitmap origBmp = ((BitmapDrawable)drawable).getBitmap();
		// A mutable ARGB_8888 copy is needed because pixels are rewritten with setPixel; the
		// original bitmap is left untouched.
		Bitmap bmp = origBmp.copy(Bitmap.Config.ARGB_8888, true);
		for (int i = 0; i < bmp.getWidth(); i++)
			for (int j = 0; j < bmp.getHeight();j++) {
				int color = bmp.getPixel(i, j);
				convertColorToRgba(color, pix);
				replace(pix, sourceDrawableColor, newRgba, result);
				int newColor2 = Color.argb(result[3], result[0], result[1], result[2]);
				bmp.setPixel(i, j, newColor2);
			}
		return new BitmapDrawable(resources, bmp);
	}

	private static void convertColorToRgba(int color, int[] newRgba) {
		newRgba[0] = Color.red(color);
		newRgba[1] = Color.green(color);
		newRgba[2] = Color.blue(color);
		newRgba[3] = Color.alpha(color);
	}

	private static void replace(int[] pix, int[] original, int[] newColor, int[] result) {
		// rk and bk compare the pixel's red-green and red-blue gaps with the source colour's. For
		// source (200,100,50) and pixel (100,50,25), rk = 50/100 = 0.5 and bk = 75/150 = 0.5.
		float rk = ((float)pix[0] - pix[1]) / (original[0] - original[1]);
		float bk = ((float)pix[0] - pix[2]) / (original[0] - original[2]);
		// The pixel is only recoloured when both ratios agree within 5% and rk is at least 0.01;
		// otherwise it is copied unchanged.
		if (!(Math.abs(rk / bk - 1) >= 0.05) && !(rk<0.01)) {
			float bl = pix[0] - rk * original[0];
			float localAlpha = (float)newColor[3] / 255;
			// A zero offset means the pixel is a pure scaling of the source, as in the example: bl
			// = 100 - 0.5*200 = 0. Each channel becomes 0.5 times the target, and alpha is scaled
			// by the target alpha.
			if (bl == 0) {
				result[0] = (int) (rk * newColor[0]);
				result[1] = (int) (rk * newColor[1]);
				result[2] = (int) (rk * newColor[2]);
				result[3] = (int) (pix[3] * localAlpha);
			} else {
				// With a nonzero offset the scaled target colour is added to that offset, weighted
				// by the target alpha, and the pixel's own alpha is kept.
				result[0] = (int) (bl + localAlpha * rk * newColor[0]);
				result[1] = (int) (bl + localAlpha * rk * newColor[1]);
				result[2] = (int) (bl + localAlpha * rk * newColor[2]);
				result[3] = pix[3];
			}
		} else {
			System.arraycopy(pix, 0, result, 0, 4);
		}
	}
}
