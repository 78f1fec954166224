package com.veltania.lg.app.touch;

import android.view.MotionEvent;
import android.view.View;

import com.veltania.tools.events.IEventDispatcher;

import javax.annotation.Nonnull;

/**
 * A touch listener that also dispatches the gesture events listed in Events.
 */
public interface ITouchListener extends View.OnTouchListener, IEventDispatcher<ITouchListener.EventParam>
{

  enum Events
  {
    /**
     * Оба пальца начали смещаться
     */
    TWO_FINGERS,
    /**
     * Оба пальца перестали смещаться (одновременно)
     */
    TWO_FINGERS_END,
    /**
     * Долгое нажатие
     */
    LONG_PRESS,
    /**
     * Двойное нажатие
     */
    DOUBLE_TAP,
    /**
     * Одинарное нажатие
     */
    SINGLE_TAP,
    /**
     * Стартовая точка при перемещении
     */
    MOVE_START,
    /**
     * точка, в которое происходит перемещение (Move MOVE event)
     */
    MOVE,
    /**
     * Конечная(?) точка, в которой произошло отпускание (MOVE_UP event)
     */
    MOVE_UP;
  }

  /**
   * Base event payload; the no-argument constructor leaves coordinates at 0.
   */
  class EventParam
  {
    public float x;
    public float y;

    public EventParam()
    {
    }

    public EventParam(float pX, float pY)
    {
      x = pX;
      y = pY;
    }
  }

  class MotionParam extends EventParam
  {
    public float pressure;
    @SuppressWarnings("NullableProblems")
    @Nonnull
    public MotionEvent motionEvent;

    /**
     * Copies fields but shares the same MotionEvent reference.
     */
    public MotionParam(@Nonnull MotionParam pOther)
    {
      super(pOther.x, pOther.y);
      pressure = pOther.pressure;
      motionEvent = pOther.motionEvent;
    }

    public MotionParam(float pX, float pY, float pPressure, @Nonnull MotionEvent pMotionEvent)
    {
      super(pX, pY);
      pressure = pPressure;
      motionEvent = pMotionEvent;
    }
  }

  /**
   * Payload for TWO_FINGERS; x and y carry the current focus point.
   */
  class ScaleParam extends EventParam
  {
    /**
     * Коэффициент масштабирования (относительный)
     */
    public float scaleFactor;
    /**
     * Смещение от предыдущей позиции
     */
    public float dX;
    public float dY;
    /**
     * Исходная(с чего началось) точка относительно которой
     * происходит всё масштабирование (координаты середины между
     * первое найденной парой точек)
     */
    public float startX;
    /**
     * Исходная(с чего началось) точка относительно которой
     * происходит всё масштабирование (координаты середины между
     * первое найденной парой точек)
     */
    public float startY;

  }
}
