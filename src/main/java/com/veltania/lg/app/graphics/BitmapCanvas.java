/*
 * Owns a mutable ARGB_8888 bitmap and a Canvas that draws into it, so other ILGCanvas content can
 * be painted into the bitmap and the result drawn, saved or copied. An immutable input bitmap is
 * copied first. After recycle, drawing into or out of the bitmap only logs a warning with the
 * stack trace. An optional background color fills the bitmap at creation and on clean.
 */
package com.veltania.lg.app.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.veltania.tools.errors.OutOfMemoryException;

import java.io.OutputStream;

import javax.annotation.Nonnull;

import org.valterio.tool.log.ILoggable;
import org.valterio.tool.log.Log;
import org.valterio.tool.log.StackTraceLoggable;

public class BitmapCanvas extends StorableCanvas implements IBitmapCanvas {
    private static Paint msBitmapPaint;

    @Nonnull
    private Canvas mBitmapCanvas;

    private Bitmap mBitmap;
    private Integer mJColor;

    /**
     * Captured from the input bitmap, so the size stays available after recycle.
     */
    private int mWidth;
    private int mHeight;

    public BitmapCanvas(Bitmap bitmap, Integer jColor) throws OutOfMemoryException {
        mWidth = bitmap.getWidth();
        mHeight = bitmap.getHeight();
        mJColor = jColor;
        if (bitmap.isMutable()) {
            mBitmap = bitmap;
        } else {
            // When the input is immutable, the caller's bitmap is recycled whether the copy
            // succeeds or fails, so the caller must not use it after this constructor.
            try {
                mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                //Now bitmap does not needed
                bitmap.recycle();
            } catch (OutOfMemoryError e) {
                //Try to free memory
                bitmap.recycle();
                throw new OutOfMemoryException("Can't copy unmutable canvas", e);
            }
        }
        mBitmapCanvas = new Canvas(mBitmap);
    }

    public BitmapCanvas(int width, int height, Integer jColor) throws OutOfMemoryException {
        this(createBitmap(width, height), jColor);
        if (mJColor != null) {
            // A null color leaves the new bitmap's pixels as created.
            mBitmapCanvas.drawColor(mJColor);
        }
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public void drawOnCanvas(@Nonnull Canvas canvas) {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            canvas.drawBitmap(mBitmap, 0, 0, getBitmapPaint());
        } else {
            ILoggable lgbl = new StackTraceLoggable(Thread.currentThread().getStackTrace());
            Log.w(getClass(), "Trying to draw recycled canvas", lgbl);
        }
    }

    public void appendLGCanvas(ILGCanvas lgCanvas) {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            lgCanvas.drawOnCanvas(mBitmapCanvas);
        } else {
            ILoggable lgbl = new StackTraceLoggable(Thread.currentThread().getStackTrace());
            Log.w(getClass(), "Trying to draw recycled canvas", lgbl);
        }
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
        return new ConstBitmapCanvas(Bitmap.createBitmap(mBitmap));
    }

    @Override
    public void recycle() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    public void clean() {
        if (mJColor != null) {
            mBitmapCanvas.drawColor(mJColor);
        }
    }

    /**
     * Saves the canvas state before scaling, so each call must be matched by pRestoreCanvas to
     * undo the scale.
     */
    protected void pScaleCanvas(float sX, float sY) {
        mBitmapCanvas.save();
        mBitmapCanvas.scale(sX, sY);
    }

    protected void pAppendLGCanvasFixed(ILGCanvas lgCanvas) {
        // Unlike appendLGCanvas, this draws without checking that the bitmap is still alive.
        lgCanvas.drawOnCanvas(mBitmapCanvas);
    }

    protected void pRestoreCanvas() {
        mBitmapCanvas.restore();
    }

    private static Paint getBitmapPaint() {
        // One paint is shared by all instances and created on first draw.
        if (msBitmapPaint == null) {
            msBitmapPaint = PaintTools.createBitmapPaint();
        }
        return msBitmapPaint;
    }

    protected static Bitmap createBitmap(int width, int height) throws OutOfMemoryException {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (b == null) {
            throw new OutOfMemoryException("Can't create empty bitmap");
        }
        return b;
    }
}
