/*
 * Anything that can paint its content onto an Android Canvas.
 */
package com.veltania.lg.app.graphics;

import android.graphics.Canvas;

import javax.annotation.Nonnull;

public interface ILGCanvas {

    void drawOnCanvas(@Nonnull Canvas canvas);
}
