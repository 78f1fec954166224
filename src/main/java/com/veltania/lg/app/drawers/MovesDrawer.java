/*
 * Draws a moves action as a path that grows frame by frame and tracks the area that changed.
 * setAction stores the action and sets the end frame to the sentinel -1, meaning the whole length.
 * On the first call it builds the helpers through the subclass factories, then lets the subclass
 * configure them. drawOnCanvas turns the end frame into a frame count and feeds the action's
 * points through a PointsHandler, which passes them to the path builder and grows the invalidate
 * rect; then the path drawer paints. Moving forward appends only new frames, while moving back
 * rebuilds from frame 0.
 */
package com.veltania.lg.app.drawers;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.veltania.lg.app.storage.model.IAction;
import com.veltania.lg.app.storage.model.IMovesAction;
import com.veltania.lg.app.tools.MathHelper;

import javax.annotation.Nonnull;

import org.valterio.tool.events.Listeners;

public abstract class MovesDrawer implements IDrawer {
    private IMovesAction mAction;
    /**
     * -1 means the whole action length and 0 draws nothing.
     */
    private int mEndFrameNumber = 0;
    private int mDrawnFrameNumber = 0;
    private IPathDrawer mPathDrawer;
    private IPathBuilder mPathBuilder;
    private IInvalidateRectBuilder mInvalidateRectBuilder;
    private PointsHandler mPointsHandler;

    @Override
    public void clearInvalidateRect() {
        mInvalidateRectBuilder.clearRect();
    }

    @Override
    public Rect getInvalidateRect() {
        return mInvalidateRectBuilder.getInvalidateRect();
    }

    @Override
    public void setAction(IAction action) throws DrawerException {
        if (!(action instanceof IMovesAction)) {
            mEndFrameNumber = 0;
            throw new DrawerException(DrawerException.INCORRECT_ACTION_TYPE);
        } else {
            mAction = (IMovesAction) action;
            mEndFrameNumber = -1;
            mDrawnFrameNumber = 0;
            // Helpers are built here rather than in the constructor, so fields that a subclass
            // sets in its own constructor are ready when its factory methods run.
            checkInternalObjects();
            configureInternalObjectsByCurrentAction();
        }

    }

    @Override
    public void setEndFrameNumber(int frameNumber) {
        if (mAction != null) {
            // Ignored until an action is set; a stored value replaces the -1 sentinel, so drawing
            // stops following the full length.
            mEndFrameNumber = MathHelper.getBetweenValue(0, frameNumber, mAction.getLength());
        }
    }

    @Override
    public void drawOnCanvas(Canvas canvas) {
        int frameNumber;
        if (mEndFrameNumber == -1) {
            frameNumber = mAction.getLength();
        } else {
            frameNumber = mEndFrameNumber;
        }
        if (frameNumber != 0) {
            refreshDrawing(frameNumber);
            mPathDrawer.drawOnCanvas(canvas);
        }
    }

    @Override
    public void destroy() {
        //This method intentionally left blank
    }

    /**
     * Example: with 5 drawn and 8 asked, the rect is cut down to the last point and frames 5 to 8
     * are appended. With 3 asked instead, the handler restarts and frames 0 to 3 are replayed, and
     * the first point resets the path and the rect. Equal counts reuse the existing path.
     */
    private void refreshDrawing(int endFramesNumber) {
        if (endFramesNumber != mDrawnFrameNumber) {
            if (endFramesNumber < mDrawnFrameNumber) {
                resetDrawingHandlers();
                mAction.iterate(mPointsHandler, 0, endFramesNumber);
            } else {
                //update current
                mInvalidateRectBuilder.resetRectToLastPoint();
                mAction.iterate(mPointsHandler, mDrawnFrameNumber, endFramesNumber);
            }
            //Update number
            mDrawnFrameNumber = endFramesNumber;
        }
    }


    private void resetDrawingHandlers() {
        mPointsHandler.mIsStarted = false;
        mPointsHandler.prevPoint = null;
    }

    /**
     * The body runs once per drawer, keyed on the invalidate builder being null, so each factory
     * is called once and its objects serve every later action.
     */
    private void checkInternalObjects() {
        if (mInvalidateRectBuilder == null) {
            mInvalidateRectBuilder = new InvalidateRectBuilder();
            mPathBuilder = getPathBuilder();
            mPathDrawer = getPathDrawer();
            mPointsHandler = new PointsHandler(mPathBuilder, mInvalidateRectBuilder);
        }
    }

    /**
     * The subclass is configured first so that getInvalidateMargin reads the new action's
     * settings, such as stroke width, when the margin is copied.
     */
    private void configureInternalObjectsByCurrentAction() {
        //Configure Paint
        configureInternalObjectsByChildClassByCurrentAction();
        //set invalidator size
        mInvalidateRectBuilder.setInvalidateMargin(mPathDrawer.getInvalidateMargin());
        //reset drawing handlers
        resetDrawingHandlers();
    }

    protected abstract void configureInternalObjectsByChildClassByCurrentAction();

    protected abstract IPathDrawer getPathDrawer();

    protected abstract IPathBuilder getPathBuilder();

    protected interface IPathDrawer {
        void drawOnCanvas(Canvas canvas);

        int getInvalidateMargin();
    }

    protected interface IPathBuilder {
        void startPoint(float[] c);

        void nextPoint(float[] c);

        void finish();
    }

    protected interface IInvalidateRectBuilder {
        Rect getInvalidateRect();

        void setInvalidateMargin(int margin);

        void clearRect();

        void handlePoint(int x, int y);

        void resetRectToLastPoint();
    }

    /**
     * Receives each point from the action's iterate. The first point starts a path and restarts
     * the invalidate rect, and later points are added only when they differ exactly from the
     * previous one.
     */
    private static class PointsHandler implements Listeners.INistener<float[]> {
        public float[] prevPoint;
        private boolean mIsStarted = false;
        private IPathBuilder mPb;
        private IInvalidateRectBuilder mIrb;

        public PointsHandler(IPathBuilder pb, IInvalidateRectBuilder irb) {
            mPb = pb;
            mIrb = irb;
        }

        @Override
        public void handle(@Nonnull float[] c) {
            if (mIsStarted) {
                if (!isPointEqualsToPrev(c)) {
                    mPb.nextPoint(c);
                    prevPoint[0] = c[0];
                    prevPoint[1] = c[1];
                    mIrb.handlePoint((int) c[0], (int) c[1]);
                }
            } else {
                prevPoint = new float[]{c[0], c[1]};
                mPb.startPoint(c);
                mIsStarted = true;

                mIrb.clearRect();
                mIrb.handlePoint((int) c[0], (int) c[1]);
            }
        }

        private boolean isPointEqualsToPrev(float[] c) {
            return c[0] == prevPoint[0] && c[1] == prevPoint[1];
        }
    }

    /**
     * Accumulates the area touched by new points as a union of squares around each point, and
     * remembers the last point so the next increment can start from it.
     */
    private static class InvalidateRectBuilder implements IInvalidateRectBuilder {
        private Rect mInvalidateRect;
        private int mInvalidateMargin;
        private int mLastX;
        private int mLastY;
        private boolean mHasLastPoint;


        public InvalidateRectBuilder() {
            mInvalidateRect = new Rect();
        }

        @Override
        public Rect getInvalidateRect() {
            return mInvalidateRect;
        }

        @Override
        public void setInvalidateMargin(int margin) {
            mInvalidateMargin = margin;
        }

        @Override
        public void resetRectToLastPoint() {
            // Keeping only the last point means the next refresh covers the path from its joint
            // with the old path onward, not the whole stroke.
            mInvalidateRect.setEmpty();
            if (mHasLastPoint) {
                handlePoint(mLastX, mLastY);
            }
        }

        @Override
        public void clearRect() {
            mInvalidateRect.setEmpty();
            mHasLastPoint = false;
        }

        @Override
        public void handlePoint(int x, int y) {
            // With margin 6, a point at (100, 50) adds the box from (94, 44) to (106, 56);
            // Android's union takes the box as is when the rect is empty.
            mInvalidateRect.union(x - mInvalidateMargin, y - mInvalidateMargin, x + mInvalidateMargin, y + mInvalidateMargin);
            mLastX = x;
            mLastY = y;
            mHasLastPoint = true;
        }
    }
}
