/*
 * Routes each MotionEvent to one of three gesture detectors and is itself the dispatcher their
 * listeners post to, so consumers subscribe here. Events with several pointers go to the scale
 * detector. Single-pointer events go first to the typical-events detector, and on to the
 * line-drawing detector only when it reports them unhandled. Each branch closes any open stroke,
 * and the single-pointer branches reset the scale listener.
 */
package com.veltania.lg.app.touch;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.veltania.tools.events.EventDispatcherNL;

import javax.annotation.Nonnull;

public class TouchListener extends EventDispatcherNL<ITouchListener.EventParam> implements ITouchListener
{
  @SuppressWarnings("NullableProblems")
  @Nonnull
  private ScaleGestureDetector mScaleDetector;
  @SuppressWarnings("NullableProblems")
  @Nonnull
  private GestureDetector mTypicalEventsDetector;
  @SuppressWarnings("NullableProblems")
  @Nonnull
  private GestureDetector mLineDrawingDetector;
  @SuppressWarnings("NullableProblems")
  @Nonnull
  private ScaleGestureListener mScaleGl;
  @SuppressWarnings("NullableProblems")
  @Nonnull
  private LineDrawingGestureListener mLineDrawingGl;
  @SuppressWarnings("NullableProblems")
  @Nonnull
  private LgGestureListener mTypicalEventsGl;


  public TouchListener(Context context, boolean pIsScaleEnabled, boolean pIsMoveEnabled)
  {
    // Display density turns the scale listener's dp span threshold into pixels.
    mScaleGl = new ScaleGestureListener(this, pIsScaleEnabled, pIsMoveEnabled, context.getResources().getDisplayMetrics().density);
    mLineDrawingGl = new LineDrawingGestureListener(this);
    mTypicalEventsGl = new LgGestureListener(this);
    mScaleDetector = new ScaleGestureDetector(context, mScaleGl);
    mLineDrawingDetector = new GestureDetector(context, mLineDrawingGl);
    mTypicalEventsDetector = new GestureDetector(context, mTypicalEventsGl);
  }


  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
    if (event.getPointerCount() > 1)
    {
      // A second finger ends any open stroke with MOVE_UP and suppresses double taps and long
      // presses until the next down.
      mScaleDetector.onTouchEvent(event);
      mLineDrawingGl.checkLastUp();
      mTypicalEventsGl.stopComplexEvents();
    }
    else
    if (mTypicalEventsDetector.onTouchEvent(event))
    {
      // The typical detector claimed the event, for example a double tap, so any stroke ends and
      // the next two-finger gesture starts from a fresh baseline.
      mLineDrawingGl.checkLastUp();
      mScaleGl.reset();
    }
    else
    {
      mLineDrawingDetector.onTouchEvent(event);
      // Comparing the whole action matches only a plain ACTION_UP, the end of a one-finger
      // gesture.
      if (event.getAction() == MotionEvent.ACTION_UP)
      {
        mLineDrawingGl.checkLastUp();
        mScaleGl.reset();
      }
    }
    // Returning true consumes every event, so the view keeps delivering the rest of each gesture.
    return true;
  }

  @Override
  protected Class<?> getParamClass()
  {
    return ITouchListener.EventParam.class;
  }

}
