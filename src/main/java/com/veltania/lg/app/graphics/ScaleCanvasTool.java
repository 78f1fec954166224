/*
 * Builds drawing canvases for a logical size. When the target pixels are at least that large it
 * returns a plain BitmapCanvas; when they are smaller it returns a ScaleBitmapCanvas with a
 * uniform scale below 1. The three factories differ only in where the pixels come from: a fresh
 * white canvas, a given bitmap, or a copy of an existing canvas.
 */
package com.veltania.lg.app.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.veltania.tools.errors.OutOfMemoryException;

import javax.annotation.Nonnull;

public class ScaleCanvasTool {

    @Nonnull
    public static BitmapCanvas createEmptyCanvas(
            int lgWidth, int lgHeight,
            int defWidth, int defHeight) throws OutOfMemoryException {

        // Long side is matched with long side and short side with short side, so orientation does
        // not matter. For logical 2000x1000 and default 1280x800 the scales are 0.64 and 0.8, and
        // the minimum, 0.64, gives a 1280x640 canvas.
        float longSide = Math.max(defWidth, defHeight);
        float shortSide = Math.min(defWidth, defHeight);
        float longLgSide = Math.max(lgWidth, lgHeight);
        float shortLgSide = Math.min(lgWidth, lgHeight);
        float scaleLong = longSide / longLgSide;
        float scaleShort = shortSide / shortLgSide;
        float scale = Math.min(scaleLong, scaleShort);
        BitmapCanvas canvas;
        if (scale < 1.0f) {
            ScaleBitmapCanvas canvas1 = new ScaleBitmapCanvas(
                    (int) (lgWidth * scale),
                    (int) (lgHeight * scale),
                    Color.WHITE
            );
            canvas = canvas1;
            canvas1.setScale(scale, scale);
        } else {
            canvas = new BitmapCanvas(lgWidth, lgHeight, Color.WHITE);
        }
        return canvas;
    }

    public static BitmapCanvas createCanvasByBitmap(
            Bitmap bitmap,
            ISize lgSize) throws OutOfMemoryException {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Unlike createEmptyCanvas, the ratio is taken per axis. A bitmap turned relative to
        // lgSize can therefore get a scale below 1 even when it holds as many pixels.
        float scaleW = width / (float) lgSize.getWidth();
        float scaleH = height / (float) lgSize.getHeight();
        float scale = Math.min(scaleW, scaleH);
        BitmapCanvas canvas;
        if (scale < 1.0) {
            ScaleBitmapCanvas canvas1 = new ScaleBitmapCanvas(bitmap, Color.WHITE);
            canvas = canvas1;
            canvas1.setScale(scale, scale);
        } else {
            canvas = new BitmapCanvas(bitmap, Color.WHITE);
        }
        return canvas;
    }

    @Nonnull
    public static BitmapCanvas createCanvasByBitmapCanvas(
            IBitmapCanvas bc,
            int lgWidth,
            int lgHeight) throws OutOfMemoryException {

        int width = bc.getWidth();
        int height = bc.getHeight();
        float scaleW = width / (float) lgWidth;
        float scaleH = height / (float) lgHeight;
        float scale = Math.min(scaleW, scaleH);
        BitmapCanvas canvas;
        if (scale < 1.0) {
            ScaleBitmapCanvas scaleMutableCopy = bc.getScaleMutableCopy();
            canvas = scaleMutableCopy;
            scaleMutableCopy.setScale(scale, scale);
        } else {
            canvas = bc.getMutableCopy();
        }
        return canvas;
    }
}
