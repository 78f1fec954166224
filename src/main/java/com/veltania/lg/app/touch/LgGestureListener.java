/*
 * Turns GestureDetector callbacks into DOUBLE_TAP, LONG_PRESS and SINGLE_TAP events sent through
 * the given dispatcher. The mWasReset flag is cleared on every down and set by stopComplexEvents;
 * while it is set, double taps and long presses dispatch nothing, but confirmed single taps still
 * do.
 */
package com.veltania.lg.app.touch;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.veltania.tools.events.Dispatchers;
import com.veltania.tools.events.IEventDispatcher;

import javax.annotation.Nonnull;

/**
 * Обрабатывает события:
 * {@link ITouchListener.Events#LONG_PRESS}
 * {@link ITouchListener.Events#DOUBLE_TAP}
 * {@link ITouchListener.Events#SINGLE_TAP}
 */
public class LgGestureListener extends GestureDetector.SimpleOnGestureListener
{

  @SuppressWarnings("NullableProblems")
  @Nonnull
  private IEventDispatcher<ITouchListener.EventParam> mDispatcher;
  private boolean mWasReset;

  public LgGestureListener(@Nonnull IEventDispatcher<ITouchListener.EventParam> pDispatcher)
  {
    mDispatcher = pDispatcher;
  }

  public void stopComplexEvents()
  {
    mWasReset = true;
  }

  @SuppressWarnings("RefusedBequest")
  @Override
  public boolean onDown(MotionEvent e)
  {
    mWasReset = false;
    // The base implementation returns false, so an ordinary down is reported as unhandled and
    // TouchListener passes it on to the line-drawing detector.
    return super.onDown(e);
  }

  @SuppressWarnings("RefusedBequest")
  @Override
  public boolean onDoubleTap(MotionEvent e)
  {
    if (!mWasReset)
    {
      // Double taps carry only the position, not pressure or the MotionEvent.
      mDispatcher.dispatchEvent(Dispatchers.castToNonnull(ITouchListener.Events.DOUBLE_TAP), new ITouchListener.EventParam(e.getX(), e.getY()));
      mWasReset = false;
    }
    // Returning true even when suppressed marks the event handled, so TouchListener does not hand
    // it to the line-drawing detector.
    return true;
  }

  @SuppressWarnings("RefusedBequest")
  @Override
  public void onLongPress(MotionEvent e)
  {
    if (!mWasReset)
    {
      mDispatcher.dispatchEvent(Dispatchers.castToNonnull(ITouchListener.Events.LONG_PRESS), new ITouchListener.EventParam(e.getX(), e.getY()));
      mWasReset = false;
    }
  }

  @Override
  public boolean onSingleTapConfirmed(MotionEvent event)
  {
    // Unlike the other two events, this one carries a MotionParam with pressure and the event.
    mDispatcher.dispatchEvent(Dispatchers.castToNonnull(ITouchListener.Events.SINGLE_TAP), new ITouchListener.MotionParam(event.getX(), event.getY(), event.getPressure(), event));
    return true;
  }

}
