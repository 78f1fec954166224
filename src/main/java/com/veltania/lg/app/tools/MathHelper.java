package com.veltania.lg.app.tools;

public class MathHelper
{

  /**
   * Возвращает значение, лежащее в границах intervalStart и intervalEnd
   */
  public static int getBetweenValue(int intervalStart, int value, int intervalEnd)
  {
    // Clamps value into [intervalStart, intervalEnd]; if start exceeds end, values above end
    // return end.
    if (value <= intervalEnd)
      if (value < intervalStart)
        return intervalStart;
      else
        return value;
    else
      return intervalEnd;
  }

}
