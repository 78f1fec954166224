/*
 * Turns a one-finger drag into a stroke: MOVE_START once, MOVE for each scroll step, then MOVE_UP.
 * onDown opens a stroke by storing the touch point in mLast, onScroll moves that point and
 * dispatches it, and checkLastUp closes the stroke by dispatching MOVE_UP and clearing mLast, so
 * each stroke ends at most once. A tap with no scroll still yields MOVE_UP, because onDown sets
 * mLast.
 */
package com.veltania.lg.app.touch;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.veltania.tools.events.Dispatchers;
import com.veltania.tools.events.IEventDispatcher;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Обрабатывает для рисования линии:
 * {@link ITouchListener.Events#MOVE_START} - начало закрашиваемой линии,
 * {@link ITouchListener.Events#MOVE} - переход к следующей точке закрашиваемой линии
 * , {@link ITouchListener.Events#MOVE_UP} - конец закрашиваемой линии
 */
public class LineDrawingGestureListener extends GestureDetector.SimpleOnGestureListener
{
  @SuppressWarnings("NullableProblems")
  @Nonnull
  private IEventDispatcher<ITouchListener.EventParam> mDispatcher;

  /**
   * False from each down until the first scroll, so MOVE_START goes out once per stroke.
   */
  private boolean mWasMovedSinceLastDown;
  /**
   * Latest point of the open stroke, or null when none is open; moved in place by each scroll.
   */
  @Nullable
  private ITouchListener.MotionParam mLast;

  public LineDrawingGestureListener(@Nonnull IEventDispatcher<ITouchListener.EventParam> pDispatcher)
  {
    mDispatcher = pDispatcher;
  }

  /**
   * @return true если было отправлено событие MOVE_UP
   */
  public boolean checkLastUp()
  {
    ITouchListener.MotionParam pLast = mLast;
    if (pLast != null)
    {
      // Listeners get a copy, so clearing or later moving mLast does not change what they
      // received.
      mDispatcher.dispatchEvent(Dispatchers.castToNonnull(ITouchListener.Events.MOVE_UP), new ITouchListener.MotionParam(pLast));
      mLast = null;
      return true;
    }
    return false;
  }

  @SuppressWarnings("RefusedBequest")
  @Override
  public boolean onSingleTapUp(MotionEvent e)
  {
    return checkLastUp();
  }

  @SuppressWarnings("RefusedBequest")
  @Override
  public boolean onDown(MotionEvent e)
  {
    // Ends any stroke still open before starting a new one at this down point.
    checkLastUp();
    mLast = new ITouchListener.MotionParam(e.getX(), e.getY(), e.getPressure(), e);
    mWasMovedSinceLastDown = false;
    return true;
  }

  @SuppressWarnings("RefusedBequest")
  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
  {
    ITouchListener.MotionParam pLast = mLast;
    if (pLast != null)
    {
      if (!mWasMovedSinceLastDown)
      {
        // MOVE_START carries the down position, since mLast has not been moved yet.
        mDispatcher.dispatchEvent(Dispatchers.castToNonnull(ITouchListener.Events.MOVE_START), new ITouchListener.MotionParam(pLast));
        mWasMovedSinceLastDown = true;
      }

      // Position and pressure come from the current move event e2; the stored motionEvent stays
      // the down event.
      mLast.x = e2.getX();
      mLast.y = e2.getY();
      mLast.pressure = e2.getPressure();

      mDispatcher.dispatchEvent(Dispatchers.castToNonnull(ITouchListener.Events.MOVE), new ITouchListener.MotionParam(pLast));

      return false;
    }
    return true;
  }
}
