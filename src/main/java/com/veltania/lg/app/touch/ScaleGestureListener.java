/*
 * Turns ScaleGestureDetector callbacks into TWO_FINGERS events carrying a ScaleParam, plus
 * TWO_FINGERS_END when the detector ends scaling. The first onScale after reset records the
 * starting focus and span and dispatches nothing. Later calls classify the gesture as scaling or
 * moving, or leave it unknown and try again on the next call. A moving gesture can still become
 * scaling, but scaling stays scaling until reset. Moves report a scale factor of 1 and an
 * axis-snapped delta; scaling reports the detector's per-step factor and the raw delta.
 */
package com.veltania.lg.app.touch;

import android.graphics.PointF;
import android.view.ScaleGestureDetector;

import com.veltania.tools.events.Dispatchers;
import com.veltania.tools.events.IEventDispatcher;

import javax.annotation.Nonnull;

/**
 * Обрабатывает события:
 * {@link ITouchListener.Events#TWO_FINGERS}
 * {@link ITouchListener.Events#TWO_FINGERS_END}
 */
public class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
{

  /*
   * Если отношение смещений вдоль горизонтальной/вертикальной оси превышает заданное,
   * то смещение вдоль другой оси обнуляется
   */
  private static final float SENS_PARALLEL = 3.5f;
  /**
   * Reciprocal threshold: a ratio |dX|/|dY| below about 0.286 is treated as vertical.
   */
  private static final float SENS_PARALLEL_A = 1 / SENS_PARALLEL;
  private static final float SENS_DIAHONAL = 2;
  /**
   * Ratios between 0.5 and 2 are treated as an exact diagonal.
   */
  private static final float SENS_DIAHONAL_A = 1 / SENS_DIAHONAL;

  /*
   * Минимальное расстояние между пальцами (в dp), при котором
   * распознаётся масштабирование
   */
  private static final int SENS_SCALE_DP_MIN_SPAN = 110;

  /* Constants used to cover `mBehaviour` values */
  private static final int BEHAVIOUR_UNKNOWN = 0;
  private static final int BEHAVIOUR_SCALING = 1;
  private static final int BEHAVIOUR_MOVING = 2;

  /*
   * start and last position of the scale gesture
   */
  @SuppressWarnings("NullableProblems")
  @Nonnull
  private final PointF mStartFocus = new PointF();
  @SuppressWarnings("NullableProblems")
  @Nonnull
  private final PointF mLastFocus = new PointF();
  /*
   * Cyclically used variable of PointF type
   */
  @SuppressWarnings("NullableProblems")
  @Nonnull
  private final PointF mTemporaryPoint = new PointF();

  /**
   * Minimum finger span in pixels; for example, density 2 gives 220 px.
   */
  private final float mSensScalePxMinSpan;
  @SuppressWarnings("NullableProblems")
  @Nonnull
  private IEventDispatcher<ITouchListener.EventParam> mDispatcher;
  private boolean mIsScaleEnabled;
  private boolean mIsMoveEnabled;
  /**
   * 0 until the first onScale after reset, then 1; the shown code sets no other values.
   */
  private int mScaleCount;
  /**
   * Finger span at gesture start, compared with the current span when classifying.
   */
  private float mStartSpan;
  private int mBehaviour;

  /**
   * Кумулятивный коэффициент скалирования всего скалирования
   */
  private float mCumulativeScaleFactor;

  public ScaleGestureListener(@Nonnull IEventDispatcher<ITouchListener.EventParam> pDispatcher, boolean pIsScaleEnabled, boolean pIsMoveEnabled, float pDensity)
  {
    mDispatcher = pDispatcher;
    mIsScaleEnabled = pIsScaleEnabled;
    mIsMoveEnabled = pIsMoveEnabled;
    mSensScalePxMinSpan = pDensity * SENS_SCALE_DP_MIN_SPAN;
    reset();
  }

  public void reset()
  {
    mScaleCount = 0;
    mBehaviour = BEHAVIOUR_UNKNOWN;
  }

  @Override
  public void onScaleEnd(ScaleGestureDetector detector)
  {
    // Carries an empty EventParam and clears no state; the owner calls reset.
    mDispatcher.dispatchEvent(Dispatchers.castToNonnull(ITouchListener.Events.TWO_FINGERS_END), new ITouchListener.EventParam());
  }

  @SuppressWarnings("RefusedBequest")
  @Override
  public boolean onScale(ScaleGestureDetector detector)
  {
    // First call of the gesture: record a baseline only, dispatching nothing.
    if (mScaleCount == 0)
    {
      mStartFocus.x = detector.getFocusX();
      mStartFocus.y = detector.getFocusY();
      mLastFocus.x = mStartFocus.x;
      mLastFocus.y = mStartFocus.y;
      mStartSpan = detector.getCurrentSpan();
      mCumulativeScaleFactor = 1;
      mBehaviour = BEHAVIOUR_UNKNOWN;
      mScaleCount++;
      return true;
    }
    else
    {
      // Product of per-step factors since the start; for example, 1.2 then 1.5 gives 1.8.
      mCumulativeScaleFactor *= detector.getScaleFactor();

      if (mBehaviour == BEHAVIOUR_UNKNOWN)
        tryToClarifyBehaviour(detector);
      else
      if (mBehaviour == BEHAVIOUR_MOVING)
        checkIfStillNotScaling();

      // The event that settles the classification is dispatched in the same call.
      if (mBehaviour != BEHAVIOUR_UNKNOWN)
      {
        if (mBehaviour == BEHAVIOUR_SCALING)
          handleScalingEvent(detector);
        else
          handleMovingEvent(detector);
      }
    }

    return true;
  }

  private void checkIfStillNotScaling()
  {
    // Only a large total zoom, above 4 or below 0.25, turns a move into scaling, and only when
    // scaling is enabled.
    if (mIsScaleEnabled && (mCumulativeScaleFactor > 4 || mCumulativeScaleFactor < 0.25))
      mBehaviour = BEHAVIOUR_SCALING;
  }

  private void tryToClarifyBehaviour(ScaleGestureDetector detector)
  {
    // With only one mode enabled, the gesture is that mode.
    if (mIsMoveEnabled && mIsScaleEnabled)
    {
      // Both changes are measured from the gesture start, not from the previous event.
      float curSpan = detector.getCurrentSpan();
      float deltaSpan = Math.abs(mStartSpan - curSpan);

      float curFocusX = detector.getFocusX();
      float curFocusY = detector.getFocusY();
      float deltaX = curFocusX - mStartFocus.x;
      float deltaY = curFocusY - mStartFocus.y;
      float deltaFocus = (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY);

      // Example: focus moved 30 px and span changed 10 px gives 30 > 15, so moving. Span changed
      // 60 px, focus moved 20 px and current span is 250 px against a 220 px minimum gives
      // scaling. Otherwise the gesture stays unknown.
      if (deltaFocus > deltaSpan * 1.5)
        mBehaviour = BEHAVIOUR_MOVING;
      else
      if (deltaSpan > deltaFocus * 1.5 && curSpan > mSensScalePxMinSpan)
        mBehaviour = BEHAVIOUR_SCALING;
      else
        mBehaviour = BEHAVIOUR_UNKNOWN;
    }
    else
      mBehaviour = mIsScaleEnabled ? BEHAVIOUR_SCALING : BEHAVIOUR_MOVING;
  }

  private void handleMovingEvent(ScaleGestureDetector detector)
  {
    if (mIsMoveEnabled)
    {
      float curFocusX = detector.getFocusX();
      float curFocusY = detector.getFocusY();
      PointF delta = mTemporaryPoint;
      // mLastFocus only advances when an event is dispatched, so the first delta covers all
      // movement made while the gesture was unknown.
      delta.x = curFocusX - mLastFocus.x;
      delta.y = curFocusY - mLastFocus.y;
      mLastFocus.x = curFocusX;
      mLastFocus.y = curFocusY;

      fixDelta(delta);

      // With move disabled nothing is sent; this can happen when neither mode is enabled.
      mDispatcher.dispatchEvent(Dispatchers.castToNonnull(ITouchListener.Events.TWO_FINGERS), createScaleParam(1.0f, curFocusX, curFocusY, mStartFocus.x, mStartFocus.y, delta.x, delta.y));
    }
  }

  private void handleScalingEvent(ScaleGestureDetector detector)
  {
    if (mIsScaleEnabled)
    {
      float curFocusX = detector.getFocusX();
      float curFocusY = detector.getFocusY();

      PointF delta = mTemporaryPoint;
      delta.x = curFocusX - mLastFocus.x;
      delta.y = curFocusY - mLastFocus.y;
      mLastFocus.x = curFocusX;
      mLastFocus.y = curFocusY;

      // Per-step factor, not the cumulative one; this delta is not axis-snapped.
      float scaleFactor = detector.getScaleFactor();
      mDispatcher.dispatchEvent(Dispatchers.castToNonnull(ITouchListener.Events.TWO_FINGERS), createScaleParam(scaleFactor, curFocusX, curFocusY, mStartFocus.x, mStartFocus.y, delta.x, delta.y));
    }
  }

  /**
   * С помощью фиксации смещения при помощи <Code>delta.x = 0</Code> или <Code>delta.y = 0</Code>
   * избавляется от параллельных указательным осям смещений
   * @param pDelta смещение для фиксации
   */
  private void fixDelta(PointF pDelta)
  {
    float dX = pDelta.x;
    float dY = pDelta.y;
    // When dY is zero, 1000 avoids division by zero and selects the horizontal branch. Examples:
    // (10,2) gives 5, so dY becomes 0; (1,4) gives 0.25, so dX becomes 0; (3,4) gives 0.75, so dX
    // becomes 4; (2.5,1) gives 2.5 and stays unchanged.
    final float coef = dY == 0 ? 1_000 : (Math.abs(dX) / Math.abs(dY));
    if (coef > SENS_PARALLEL)
      pDelta.y = 0;
    else
    if (coef < SENS_PARALLEL_A)
      pDelta.x = 0;
    else
    if (coef < SENS_DIAHONAL && coef > SENS_DIAHONAL_A)
      pDelta.x = Math.signum(dX) * Math.abs(dY);
  }

  @Nonnull
  private ITouchListener.ScaleParam createScaleParam(float pScaleFactor, float x, float y, float pStartX, float pStartY, float pDeltaX, float pDeltaY)
  {
    ITouchListener.ScaleParam param = new ITouchListener.ScaleParam();

    param.scaleFactor = pScaleFactor;
    param.x = x;
    param.y = y;
    param.startX = pStartX;
    param.startY = pStartY;
    param.dX = pDeltaX;
    param.dY = pDeltaY;

    return param;
  }

}
