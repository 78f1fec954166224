/*
 * Draws one Path on a canvas with a paint from PaintTools set to the given style, colour, alpha
 * and stroke width, so the path can serve as an ILGCanvas.
 */
package com.veltania.lg.app.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import javax.annotation.Nonnull;

public class PathCanvas implements ILGCanvas {
	private Paint paint;
	private Path path;

	public PathCanvas(@Nonnull Path path, int diametr, int jColor, int jAlpha, Paint.Style style) {
		if(jAlpha > 150)
			System.currentTimeMillis();
		this.path = path;
		paint = PaintTools.createPathPaint();
		paint.setStyle(style);
		paint.setColor(jColor);
		// Set after setColor, so jAlpha replaces the alpha carried in jColor.
		paint.setAlpha(jAlpha);
		paint.setStrokeWidth(diametr);
	}
		
	@Override
	public void drawOnCanvas(@Nonnull Canvas canvas) {
		canvas.drawPath(path, paint);
	}

}
