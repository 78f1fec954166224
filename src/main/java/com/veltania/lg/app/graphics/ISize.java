/*
 * Reports the width and height of a canvas in pixels.
 */
package com.veltania.lg.app.graphics;

public interface ISize {
    int getWidth();

    int getHeight();
}
