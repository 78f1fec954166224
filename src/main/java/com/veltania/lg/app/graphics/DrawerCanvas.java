/*
 * Adapts an IDrawer to the ILGCanvas interface and draws nothing until a drawer is set.
 */
package com.veltania.lg.app.graphics;

import android.graphics.Canvas;

import com.veltania.lg.app.drawers.IDrawer;

import javax.annotation.Nonnull;

public class DrawerCanvas implements ILGCanvas {
    private IDrawer mDrawer;

    public void setDrawer(IDrawer drawer) {
        mDrawer = drawer;
    }

    @Override
    public void drawOnCanvas(@Nonnull Canvas canvas) {
        if (mDrawer != null) {
            mDrawer.drawOnCanvas(canvas);
        }
    }
}
