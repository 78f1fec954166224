/*
 * Draws a RectangleAction as a single filled rectangle that never grows step by step. The end
 * frame only switches it on or off: -1 from setAction means the full length, any positive value
 * maps to frame 1, and 0 hides it. The same Rect is both what is drawn and the invalidate rect.
 */
package com.veltania.lg.app.drawers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.veltania.lg.app.Values;
import com.veltania.lg.app.storage.model.IAction;
import com.veltania.lg.app.storage.model.RectangleAction;

public class RectangleDrawer implements IDrawer {
    private RectangleAction mAction;
    private int mEndFrameNumber = 0;
    private int mDrawnFrameNumber = 0;
    private Rect mRect;
    private Paint mPaint;

    public RectangleDrawer() {
        mRect = new Rect();
        mPaint = new Paint();
        // Filled rather than outlined; color and alpha are set from the action at draw time.
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void setAction(IAction action) throws DrawerException {
        if (!(action instanceof RectangleAction)) {
            // Zero hides the drawing, while the previously stored action stays in place.
            mEndFrameNumber = 0;
            throw new DrawerException(DrawerException.INCORRECT_ACTION_TYPE);
        } else {
            mAction = (RectangleAction) action;
            mEndFrameNumber = -1;
            mDrawnFrameNumber = 0;
        }
    }

    @Override
    public void setEndFrameNumber(int frameNumber) {
        // Stored unclamped, because drawOnCanvas only looks at its sign.
        mEndFrameNumber = frameNumber;
    }

    @Override
    public void drawOnCanvas(Canvas canvas) {
        int frameNumber = 0;
        if (mEndFrameNumber < 0) {
            frameNumber = mAction.getLength();
        } else if (mEndFrameNumber > 0) {
            // For example, an end frame of 7 becomes 1, so the whole rectangle appears as soon as
            // any frame is reached.
            frameNumber = 1;
        }
        if (frameNumber !=0 && mAction != null) {
            // The rect and paint are read from the action only when the mapped frame changes or
            // clearInvalidateRect emptied the rect. Repeated draws reuse them.
            if(mDrawnFrameNumber != frameNumber) {
                mAction.fillRect(mRect);
                mPaint.setColor(Values.convertLGColorToJColor(mAction.getLgColor()));
                mPaint.setAlpha(Values.convertLGAlphaToJAlpha(mAction.getlgAlpha()));
                mDrawnFrameNumber = frameNumber;
            }
            canvas.drawRect(mRect, mPaint);
        }
    }

    @Override
    public void clearInvalidateRect() {
        mRect.setEmpty();
        // The emptied rect is the drawn one, so the next draw reads it from the action again.
        mDrawnFrameNumber = 0;
    }

    @Override
    public Rect getInvalidateRect() {
        return mRect;
    }

    @Override
    public void destroy() {

    }
}
