/*
 * Adapts a gesture TouchListener for the editor: raw View touches go to it, and the gestures it
 * reports come back to the public on… methods, which are registered by name and so must keep those
 * names. Tap and move gestures have their coordinates adjusted by the optional converter and go to
 * the touch controller as down, move and up calls; moves are then re-dispatched to this object's
 * own listeners. Long press and two-finger gestures are only re-dispatched. Without a controller,
 * tap and move gestures are dropped entirely.
 */
package com.veltania.lg.edit;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.veltania.lg.app.touch.ITouchListener;
import com.veltania.lg.app.touch.TouchListener;
import com.veltania.tools.events.Dispatchers;
import com.veltania.tools.events.EventDispatcherNL;

import javax.annotation.Nonnull;

public class EditorTouchListener extends EventDispatcherNL<ITouchListener.EventParam> implements ILGTouchListener {

    /**
     * Adjusts an event's coordinates in place, since the same event object is passed on
     * afterwards.
     */
    public interface IConverter {
        void fixCoords(ITouchListener.EventParam event);
    }

    private TouchListener mTouchListener;

    private ITouchController mActionController;
    private IConverter mConverter;

    public EditorTouchListener(Context context,  boolean isScaleEnabled, boolean isMoveEnabled, IConverter converter) {
        mConverter = converter;
        mTouchListener = new TouchListener(context, isScaleEnabled, isMoveEnabled);
        mTouchListener.addListener(ITouchListener.Events.LONG_PRESS, this, "onLongPress");
        mTouchListener.addListener(ITouchListener.Events.MOVE_START, this, "onMoveDown");
        mTouchListener.addListener(ITouchListener.Events.MOVE, this, "onMove");
        mTouchListener.addListener(ITouchListener.Events.MOVE_UP, this, "onMoveUp");
        mTouchListener.addListener(ITouchListener.Events.SINGLE_TAP, this, "onSingleTap");
        mTouchListener.addListener(ITouchListener.Events.TWO_FINGERS, this, "onTwoFingers");
        mTouchListener.addListener(ITouchListener.Events.TWO_FINGERS_END, this, "onTwoFingersEnd");
    }

    @Override
    public void setActionController(ILGTouchListener.ITouchController value) {
        mActionController = value;
    }

    public void onTwoFingers(@Nonnull ITouchListener.EventParam p) {
        dispatchEvent(Dispatchers.castToNonnull(ITouchListener.Events.TWO_FINGERS), p);
    }
    public void onTwoFingersEnd(@Nonnull ITouchListener.EventParam p) {
        dispatchEvent(Dispatchers.castToNonnull(ITouchListener.Events.TWO_FINGERS_END), p);
    }

    /**
     * A tap becomes an immediate down and up at the same point and, unlike moves, is not
     * re-dispatched to listeners.
     */
    public void onSingleTap(@Nonnull ITouchListener.EventParam p) {
        if (mActionController != null) {
            fixCoords(p);
            // The cast assumes these gestures carry a MotionParam. fixCoords runs first so that
            // both the controller and the listeners see adjusted coordinates.
            ITouchListener.MotionParam mp = (ITouchListener.MotionParam)p;
            mActionController.handleDown(mp);
            mActionController.handleUp(mp);
        }
    }

    public void onMoveDown(@Nonnull ITouchListener.EventParam p) {
        if (mActionController != null) {
            fixCoords(p);
            ITouchListener.MotionParam mp = (ITouchListener.MotionParam)p;
            mActionController.handleDown(mp);
            // Listeners are notified only after the controller has handled the down.
            dispatchEvent(Dispatchers.castToNonnull(ITouchListener.Events.MOVE_START), p);
        }
    }

    public void onMove(@Nonnull ITouchListener.EventParam p) {
        if (mActionController != null) {
            fixCoords(p);
            ITouchListener.MotionParam mp = (ITouchListener.MotionParam)p;
            mActionController.handleMove(mp);
            dispatchEvent(Dispatchers.castToNonnull(ITouchListener.Events.MOVE), p);
        }
    }

    public void onMoveUp(@Nonnull ITouchListener.EventParam p) {
        if (mActionController != null) {
            fixCoords(p);
            ITouchListener.MotionParam mp = (ITouchListener.MotionParam)p;
            mActionController.handleUp(mp);
            dispatchEvent(Dispatchers.castToNonnull(ITouchListener.Events.MOVE_UP), p);
        }
    }

    public void onLongPress(@Nonnull ITouchListener.EventParam p) {
        dispatchEvent(Dispatchers.castToNonnull(ITouchListener.Events.LONG_PRESS), p);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return mTouchListener.onTouch(view, event);
    }

    /**
     * With no converter, coordinates pass through unchanged.
     */
    private void fixCoords(ITouchListener.EventParam event) {
        if (mConverter != null) {
            mConverter.fixCoords(event);
        }
    }

    @Override
    protected Class<?> getParamClass() {
        return ITouchListener.EventParam.class;
    }
}
