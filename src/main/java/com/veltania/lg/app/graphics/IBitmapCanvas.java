/*
 * A storable canvas whose bitmap memory can be released with recycle.
 */
package com.veltania.lg.app.graphics;

public interface IBitmapCanvas extends IStorableCanvas {
    void recycle();
}
