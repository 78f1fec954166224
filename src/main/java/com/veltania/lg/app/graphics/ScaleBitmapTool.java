/*
 * Resizes a bitmap so that its longer side equals a given size. It draws the source onto a new
 * ARGB_8888 bitmap through one shared paint, then recycles the source.
 */
package com.veltania.lg.app.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class ScaleBitmapTool {

    private static Paint msBitmapPaint;

    /**
     * The bitmap is scaled up as well as down. For example, a 2000x1000 bitmap with maxSize 500
     * gives koeff 0.25 and a 500x250 copy. Callers must use the returned bitmap, because the input
     * is recycled whenever koeff is not 1.
     */
    public static Bitmap getScaledBitmap(Bitmap b, final int maxSize) {
        float maxSide = Math.max(b.getWidth(), b.getHeight());
        float koeff = maxSize / maxSide;
        if (koeff != 1.0f) {
            int newWidth = (int)(b.getWidth() * koeff);
            int newHeight = (int)(b.getHeight() * koeff);
            Bitmap copy = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(copy);
            c.scale(koeff, koeff);
            c.drawBitmap(b, 0.0f, 0.0f, getBitmapPaint());
            b.recycle();
            b = copy;
        }
        return b;
    }

    /**
     * The paint is created on first use and reused for every later call.
     */
    private static Paint getBitmapPaint() {
        if (msBitmapPaint == null) {
            msBitmapPaint = PaintTools.createBitmapPaint();
        }
        return msBitmapPaint;
    }
}
