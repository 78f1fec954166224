/*
 * Contract for rendering one stored action. setAction may reject it with DrawerException. Other
 * methods set an end frame, draw onto a canvas, report and clear the dirty rectangle, and release
 * resources.
 */
package com.veltania.lg.app.drawers;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.veltania.lg.app.storage.model.IAction;

public interface IDrawer
{
    public void setEndFrameNumber( int frameNumber );

    public void setAction( IAction action ) throws DrawerException;

    public void drawOnCanvas( Canvas canvas );

    public void destroy();

    public Rect getInvalidateRect();

    public void clearInvalidateRect();
}
