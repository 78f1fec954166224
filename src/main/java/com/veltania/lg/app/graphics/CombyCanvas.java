/*
 * Layers a partial canvas over a main canvas: main is drawn first and partial on top, and each is
 * skipped while unset.
 */
package com.veltania.lg.app.graphics;

import android.graphics.Canvas;

import javax.annotation.Nonnull;

public class CombyCanvas implements ILGCanvas {
    private ILGCanvas mPartial;
    private ILGCanvas mMain;

    public void setPartial(ILGCanvas partial) {
        mPartial = partial;
    }

    public void setMain(ILGCanvas main) {
        mMain = main;
    }

    @Override
    public void drawOnCanvas(@Nonnull Canvas canvas) {
        if(mMain != null){
            mMain.drawOnCanvas(canvas);
        }
        if(mPartial != null){
            mPartial.drawOnCanvas(canvas);
        }
    }

}
