/*
 * Base for brush controllers that turn a touch stroke into an IIntMovesAction on the guide and
 * report the screen area that each new point may have changed. handleDown closes any open action,
 * asks the subclass for a fresh action built from the current settings, starts it on the guide and
 * feeds it the first point. handleMove and handleUp add points only while an action is open, and
 * handleUp commits the action and clears the guide's redo. Every point goes through callModify,
 * which grows a dirty Rect around the last three points and dispatches it as MODIFY.
 */
package com.veltania.lg.edit;

import android.graphics.Point;
import android.graphics.Rect;

import com.veltania.lg.activities.base.IMode;
import com.veltania.lg.app.storage.model.IIntMovesAction;
import com.veltania.lg.app.touch.ITouchListener;
import com.veltania.tools.events.Dispatchers;
import com.veltania.tools.events.EventDispatcherNL;

import javax.annotation.Nonnull;

public abstract class BrushController extends EventDispatcherNL<Rect> implements IBrushController {
    @Nonnull
    private Rect mModifyRect = new Rect();
    /**
     * The three points form a ring that updateBounds rotates. They are not reset between strokes,
     * so the first rect of a stroke also spans the last two points of the previous stroke, or
     * (0,0) on the first stroke.
     */
    private Point mPrevPoint = new Point();
    private Point mLastPoint = new Point();
    private Point mCurPoint = new Point();
    private BrushSettings mBrushSettings;
    private IEditorLgGuide mLGGuide;
    /**
     * Non-null only from handleDown until handleUp, or until setSettings closes it.
     */
    private IIntMovesAction mAction;

    public BrushController(IEditorLgGuide lgGuide, BrushSettings settings) {
        this.mLGGuide = lgGuide;
        this.mBrushSettings = settings;
    }

    @Override
    public void handleDown(@Nonnull ITouchListener.MotionParam param) {
        // With no guide, down is ignored; because mAction then stays null, move and up are ignored
        // too.
        if (mLGGuide != null) {
            finishAction();
            mAction = createBrushAction(mBrushSettings.getDiametr(), mBrushSettings.getLGAlpha(), mBrushSettings.getLGColor());
            mLGGuide.startAction(mAction);
            mAction.addCoordinate((int) param.x, (int) param.y);
            callModify((int) param.x, (int) param.y);
        }
    }

    @Override
    public void handleMove(@Nonnull ITouchListener.MotionParam param) {
        if (mAction != null) {
            mAction.addCoordinate((int) param.x, (int) param.y);
            callModify((int) param.x, (int) param.y);
        }
    }

    @Override
    public void handleUp(@Nonnull ITouchListener.MotionParam param) {
        if (mAction != null) {
            mAction.addCoordinate((int) param.x, (int) param.y);
            // The action is committed before the redo history is cleared. The no-argument
            // callModify then sends IMode.IModeListener.EMPTY_RECT to close the stroke.
            finishAction();
            mLGGuide.clearRedo();
            callModify();
        }
    }

    @Override
    public void setSettings(BrushSettings value) {
        // Commits any stroke in progress, so that stroke keeps the settings it started with; later
        // moves are dropped until the next down.
        finishAction();
        mBrushSettings = value;
    }

    @Override
    public BrushSettings getSettings() {
        return mBrushSettings;
    }

    @Override
    protected Class<?> getParamClass() {
        return Rect.class;
    }

    /**
     * Commits through the guide only when this controller has an action open.
     */
    private void finishAction() {
        if (mAction != null) {
            mLGGuide.commitLastAction();
            mAction = null;
        }
    }

    private void callModify() {
        dispatchEvent(Dispatchers.castToNonnull(IActionController.Events.MODIFY), IMode.IModeListener.EMPTY_RECT);
    }

    private void callModify(int x, int y) {
        mCurPoint.x = x;
        mCurPoint.y = y;
        updateBounds();
        dispatchEvent(Dispatchers.castToNonnull(IActionController.Events.MODIFY), mModifyRect);
    }

    /**
     * Example: prev (10,10), last (20,15), cur (30,12) and diametr 5 give a union of
     * (10,10,30,15); widening each side by 5 gives (5,5,35,20). The rotation then moves the old
     * prev object into the cur slot to be overwritten next, so no Point is allocated per event.
     */
    private void updateBounds() {
        mModifyRect.set(mPrevPoint.x, mPrevPoint.y, mPrevPoint.x, mPrevPoint.y);
        mModifyRect.union(mLastPoint.x, mLastPoint.y);
        mModifyRect.union(mCurPoint.x, mCurPoint.y);

        int diametr = mBrushSettings.getDiametr();
        mModifyRect.left -= diametr;
        mModifyRect.top -= diametr;
        mModifyRect.right += diametr;
        mModifyRect.bottom += diametr;

        Point tempPoint = mPrevPoint;
        mPrevPoint = mLastPoint;
        mLastPoint = mCurPoint;
        mCurPoint = tempPoint;
    }

    @Nonnull
    protected abstract IIntMovesAction createBrushAction(int diametr, int lgAlpha, int lgColor);
}
