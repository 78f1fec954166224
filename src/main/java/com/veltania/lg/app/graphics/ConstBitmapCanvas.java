/*
 * Wraps a bitmap for drawing and saving, with no way to draw into it. The second constructor first
 * rotates the input through RotateBitmapTool.
 */
package com.veltania.lg.app.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.OutputStream;

import javax.annotation.Nonnull;

public class ConstBitmapCanvas extends StorableCanvas implements IBitmapCanvas {
    private static Paint msBitmapPaint;
    private Bitmap mBitmap;

    public ConstBitmapCanvas(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public ConstBitmapCanvas(Bitmap bitmap, int rotationIndex) {
        mBitmap = RotateBitmapTool.getRotatedBitmap(bitmap, rotationIndex);
    }

    @Override
    public void recycle() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    @Override
    public int getWidth() {
        // Read from the bitmap, so the size is available only before recycle sets it to null.
        return mBitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public void drawOnCanvas(@Nonnull Canvas canvas) {
        if (msBitmapPaint == null) {
            // One paint is shared by all instances and created on first draw, with dithering,
            // anti-aliasing and bitmap filtering.
            msBitmapPaint = new Paint(Paint.DITHER_FLAG);
            msBitmapPaint.setAntiAlias(true);
            msBitmapPaint.setFilterBitmap(true);
        }
        canvas.drawBitmap(mBitmap, 0, 0, msBitmapPaint);
    }

    @Override
    public void savePNG(OutputStream out) {
        savePNG(mBitmap, out);
    }

    @Override
    public void saveJPG(OutputStream out) {
        saveJPG(mBitmap, out);
    }

    @Override
    public IBitmapCanvas getConstCopy() {
        // The copy wraps this same Bitmap object, so recycling either canvas recycles the pixels
        // the other draws.
        return new ConstBitmapCanvas(mBitmap);
    }
}
