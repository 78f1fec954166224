/*
 * No-op drawer returned for unknown action ids or rejected actions. It accepts any action, draws
 * nothing and reports a null invalidate rectangle.
 */
package com.veltania.lg.app.drawers;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.veltania.lg.app.storage.model.IAction;

public class EmptyDrawer implements IDrawer
{
    @Override
    public void setAction( IAction action )
    {
    }

    @Override
    public void setEndFrameNumber( int frameNumber )
    {
    }

    @Override
    public void drawOnCanvas( Canvas canvas )
    {
    }

    @Override
    public void destroy()
    {
    }

    @Override
    public Rect getInvalidateRect()
    {
        return null;
    }

    @Override
    public void clearInvalidateRect()
    {
    }
}
