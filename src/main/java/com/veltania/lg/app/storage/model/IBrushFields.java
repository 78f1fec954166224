/*
 * Read access to a brush's diameter, alpha and color values.
 */
package com.veltania.lg.app.storage.model;

public interface IBrushFields {
    public abstract int getDiametr();

    public abstract int getLGAlpha();

    public abstract int getLGColor();

}
