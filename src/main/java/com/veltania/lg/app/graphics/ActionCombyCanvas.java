/*
 * Layers an action drawer over a main canvas, drawing main first and the drawer on top, so an
 * in-progress action shows above existing content. A null part is skipped.
 */
package com.veltania.lg.app.graphics;

import android.graphics.Canvas;

import com.veltania.lg.app.drawers.IDrawer;

import javax.annotation.Nonnull;

public class ActionCombyCanvas implements ILGCanvas {
    private IDrawer mActionDrawer;
    private ILGCanvas mMain;

    public void setActionDrawer(IDrawer actionDrawer) {
        mActionDrawer = actionDrawer;
    }

    public void setMain(ILGCanvas main) {
        mMain = main;
    }

    @Override
    public void drawOnCanvas(@Nonnull Canvas canvas) {
        if(mMain != null){
            mMain.drawOnCanvas(canvas);
        }
        if(mActionDrawer != null){
            mActionDrawer.drawOnCanvas(canvas);
        }

    }
}
