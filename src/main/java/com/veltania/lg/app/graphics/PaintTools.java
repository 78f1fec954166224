package com.veltania.lg.app.graphics;

import android.graphics.Paint;

/**
 * Paints shared by the drawers, canvases and previews.
 */
public class PaintTools {
    /** Smooth round-ended stroke; callers set colour, alpha and width. */
    public static Paint createPathPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        return paint;
    }

    /** Filtered paint for drawing bitmaps onto other bitmaps. */
    public static Paint createBitmapPaint() {
        Paint paint = new Paint(Paint.DITHER_FLAG);
        paint.setFilterBitmap(true);
        return paint;
    }
}
