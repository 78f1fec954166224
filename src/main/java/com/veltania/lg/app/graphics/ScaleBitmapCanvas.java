/*
 * Bitmap canvas that stores drawings at a scaled resolution. Appended LG canvases are drawn
 * through a scale of mScaleX by mScaleY, and drawOnCanvas scales back by the reciprocals, so the
 * output keeps the unscaled size.
 */
package com.veltania.lg.app.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.veltania.tools.errors.OutOfMemoryException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ScaleBitmapCanvas extends BitmapCanvas implements IBitmapCanvas {
	private float mScaleX = 1;
	private float mScaleY = 1;

	public ScaleBitmapCanvas(final @Nonnull Bitmap bitmap,
			@Nullable Integer backgroundColor) throws OutOfMemoryException {
		super(bitmap, backgroundColor);
	}

	public ScaleBitmapCanvas(int width, int height, Integer backgroundColor)
			throws OutOfMemoryException {
		this(createBitmap(width, height), backgroundColor);
		clean();
	}

	/**
	 * Factors must be non-zero because drawOnCanvas divides by them.
	 */
	public void setScale(final float scaleX, final float scaleY) {
		mScaleX = scaleX;
		mScaleY = scaleY;
	}

	@Override
	public @Nonnull ScaleBitmapCanvas getScaleMutableCopy()
			throws OutOfMemoryException {
		final float scaleX = mScaleX;
		final float scaleY = mScaleY;
		// The superclass copy runs with scale 1 in effect, and the previous factors are put back
		// before returning.
		setScale(1f, 1f);
		final ScaleBitmapCanvas result = super.getScaleMutableCopy();
		setScale(scaleX, scaleY);
		return result;
	}

	@Override
	public void appendLGCanvas(@Nonnull ILGCanvas lgCanvas) {
		pScaleCanvas(mScaleX, mScaleY);
		super.appendLGCanvas(lgCanvas);
		pRestoreCanvas();
	}

	@Override
	public void drawOnCanvas(@Nonnull final Canvas canvas) {
		canvas.save();
		canvas.scale(1 / mScaleX, 1 / mScaleY);
		super.drawOnCanvas(canvas);
		canvas.restore();
	}

}
