/*
 * An ILGCanvas whose drawing does nothing, for slots that need a canvas.
 */
package com.veltania.lg.app.graphics;

import android.graphics.Canvas;

import javax.annotation.Nonnull;

public class EmptyCanvas implements ILGCanvas {
    @Override
    public void drawOnCanvas(@Nonnull Canvas canvas) {
        //This method intentionally left blank
    }
}
