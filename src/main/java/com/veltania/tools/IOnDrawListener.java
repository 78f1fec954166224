/*
 * Draw callback that CustomView calls with the non-null canvas.
 */
package com.veltania.tools;

import android.graphics.Canvas;

import javax.annotation.Nonnull;

/**
 * Слушатель отрисовки
 *
 */
public interface IOnDrawListener {
	void onDraw(@Nonnull Canvas canvas);
}
