package com.veltania.lg.app.tools;

import java.util.List;

/**
 * Arc-length math for quadratic Bezier curves; every point argument is a float array whose
 * elements 0 and 1 hold x and y.
 */
public class CurveHelper
{


  /**
   * Метод для вычисления расстояния между двумя точками
   * @param vector массив из двух элементов, в котором vector[0] и vector[1] : (x<sub>2</sub> - x<sub>1</sub>) и (y<sub>2</sub> - y<sub>1</sub>)
   * @return расстояние между двумя точками по евклидовой метрике
   */
	public static float getVectorLength(float[] vector)
  {
		// Only the first two elements are read, so longer arrays are accepted and shorter ones
		// throw.
		return (float)Math.sqrt(vector[0] * vector[0] + vector[1] * vector[1]);
	}

	/**
	 * @param startPoint <p>массив из двух элементов, в котором startPoint[0] и startPoint[1] содержат соответственно x<sub>0</sub> и y<sub>0</sub></p>
	 * @param controlPoint <p>массив из двух элементов, в котором controlPoint[0] и controlPoint[1] содержат соответственно x<sub>1</sub> и y<sub>1</sub></p>
	 * @param endPoint <p>массив из двух элементов, в котором endPoint[0] и endPoint[1] содержат соответственно x<sub>2</sub> и y<sub>2</sub></p>
	 * @return возвращает длину дуги параболы, получаемой от множества результатов над множеством [0, 1] вида f(t) = (x<sub>0</sub>(1-t)<sup>2</sup>
	 * + x<sub>1</sub>2(1-t)t + x<sub>2</sub>t<sup>2</sup>, y<sub>0</sub>(1-t)<sup>2</sup>
	 * + y<sub>1</sub>2(1-t)t + y<sub>2</sub>t<sup>2</sup>)
	 */
	public static float getCurveLength(float[] startPoint, float[] controlPoint, float[] endPoint)
  {
		// Full-curve length is the segment length at t = 1.
		return getSegmentLength(1, startPoint, controlPoint, endPoint);
	}

	/**
	 * @param startPoint <p>массив из двух элементов, в котором startPoint[0] и startPoint[1] содержат соответственно x<sub>0</sub> и y<sub>0</sub></p>
	 * @param controlPoint <p>массив из двух элементов, в котором controlPoint[0] и controlPoint[1] содержат соответственно x<sub>1</sub> и y<sub>1</sub></p>
	 * @param endPoint <p>массив из двух элементов, в котором endPoint[0] и endPoint[1] содержат соответственно x<sub>2</sub> и y<sub>2</sub></p>
	 * @param time <p>аргумент <var>t</var> параболы</p> вида f(t) = (x<sub>0</sub>(1-t)<sup>2</sup>
	 * + x<sub>1</sub>2(1-t)t + x<sub>2</sub>t<sup>2</sup>, y<sub>0</sub>(1-t)<sup>2</sup>
	 * + y<sub>1</sub>2(1-t)t + y<sub>2</sub>t<sup>2</sup>)
	 * @return возвращает длину дуги параболы, получаемой от множества результатов над множеством [0, t] вида f(t) = (x<sub>0</sub>(1-t)<sup>2</sup>
	 * + x<sub>1</sub>2(1-t)t + x<sub>2</sub>t<sup>2</sup>, y<sub>0</sub>(1-t)<sup>2</sup>
	 * + y<sub>1</sub>2(1-t)t + y<sub>2</sub>t<sup>2</sup>)
	 */
	public static float getSegmentLength(float time, float[] startPoint, float[] controlPoint, float[] endPoint)
  {
		float  a, c, d, vectorLenght, integralInTime, integralInZero;
		float[] vectorQ = new float[2];
		float[] vectorA = new float[2];
		vectorQ[0] = controlPoint[0] - startPoint[0];
		vectorQ[1] = controlPoint[1] - startPoint[1];
		// vectorA is P0 - 2*P1 + P2, half the second derivative; it is zero when the control point
		// is the midpoint, making the curve a straight line.
		vectorA[0] = startPoint[0] - 2 * controlPoint[0] + endPoint[0];
		vectorA[1] = startPoint[1] - 2 * controlPoint[1] + endPoint[1];
		a = getVectorLength(vectorQ);
		c = a * a;
		// The speed squared is 4*(|A|^2 t^2 + d t + c), so c, d and |A| are the coefficients of
		// that quadratic in t.
		d = 2 * (vectorQ[0]* vectorA[0] + vectorQ[1] * vectorA[1]);
		vectorLenght = getVectorLength(vectorA);
		// Exact zero means uniform speed 2*|Q|, so length is linear: for Q = (3,4) and t = 0.5 the
		// result is 2*5*0.5 = 5.
		if (vectorLenght == 0)
     {
			integralInTime = 2 * a * time;
			integralInZero = 0;
		}
    else
    {
			float b;
			// Float rounding can push the radicand slightly below zero; NaN is replaced by 0 so
			// the result stays finite.
			float frequentPart1 = (float)Math.sqrt(vectorLenght * vectorLenght * time * time + d * time + c); // this frequentPart used often
			if (Float.isNaN(frequentPart1))
				frequentPart1 = 0;
			float frequentPart2 = (2 * vectorLenght * vectorLenght * time + d) / vectorLenght + 2 * frequentPart1;
			b = d / vectorLenght + 2 * a;
			float frequentPart3 = c - 0.25f * d * d / (vectorLenght * vectorLenght);
			integralInTime = 0.5f * (2 * vectorLenght * vectorLenght * time + d) * frequentPart1 / (vectorLenght * vectorLenght);
			// The log term is skipped near zero, where the log diverges; the primitive is then
			// approximate.
			if (Math.abs(frequentPart2) >= PRECISION)
				integralInTime += Math.log(frequentPart2) / vectorLenght * frequentPart3;
			// вычисляем значение в нуле
			integralInZero = 0.5f * d * a / (vectorLenght * vectorLenght);
			// Same guard for the primitive evaluated at t = 0.
			if (Math.abs(b) >= PRECISION)
				integralInZero += Math.log(b) / vectorLenght * frequentPart3;
		}

		// Length on [0, time] is the primitive at time minus the primitive at zero.
		return integralInTime - integralInZero;
	}

	/**
	 * Находит значения аргумента параболы, при которых длина дуги, вычисленная до данного аргумента кривой, равна заданной
	 * @param distances <p>значения длины дуги, для которых ищутся аргументы функции</p>
	 * @param startPoint <p>массив из двух элементов, в котором startPoint[0] и startPoint[1] содержат соответственно x<sub>0</sub> и y<sub>0</sub></p>
	 * @param controlPoint <p>массив из двух элементов, в котором controlPoint[0] и controlPoint[1] содержат соответственно x<sub>1</sub> и y<sub>1</sub></p>
	 * @param endPoint <p>массив из двух элементов, в котором endPoint[0] и endPoint[1] содержат соответственно x<sub>2</sub> и y<sub>2</sub></p>
	 * @return <p>Для каждого значения из distances ищет соответствующее t, т.ч. длина дуги f на [0, t] равна distances[i]</p>
	 * <p>f(t) = (x<sub>0</sub>(1-t)<sup>2</sup> + x<sub>1</sub>2(1-t)t + x<sub>2</sub>t<sup>2</sup>,</p>
	 * <p>y<sub>0</sub>(1-t)<sup>2</sup> + y<sub>1</sub>2(1-t)t + y<sub>2</sub>t<sup>2</sup>)</p>
	 * <p>возвращается массив, содержащий полученные значения аргументов t</p>
	 */
	public static float[] getTimesByDistances(List<Float> distances, float[] startPoint, float[] controlPoint, float[] endPoint)
  {

		float c, d;
    int pDistancesSize = distances.size();
		float[] vectorQ = new float[2];
		float[] vectorA = new float[2];
		vectorQ[0] = controlPoint[0] - startPoint[0];
		vectorQ[1] = controlPoint[1] - startPoint[1];
		vectorA[0] = startPoint[0] - 2 * controlPoint[0] + endPoint[0];
		vectorA[1] = startPoint[1] - 2 * controlPoint[1] + endPoint[1];
		float totalDistance = getCurveLength(startPoint, controlPoint, endPoint);
		float a = getVectorLength(vectorQ);
		c = a * a;
		d = 2 * (vectorQ[0]* vectorA[0] + vectorQ[1] * vectorA[1]);
    float vectorLenght = getVectorLength(vectorA);
    // Computed before the loop and reused each Newton iteration; for a straight curve |A| is zero
    // and these become infinite or NaN, but that branch never uses them.
    float frequentPart1 = 4 * c - d * d / (vectorLenght * vectorLenght);
    float frequentPart2 = 0.5f * d * (float)Math.sqrt(c) / (vectorLenght * vectorLenght);
    float b = d / (float)Math.sqrt(vectorLenght * vectorLenght) + 2 * (float)Math.sqrt(c);
		float[] times = new float[pDistancesSize];
		for (int i = 0; i < pDistancesSize; i++)
    {
			float distance = distances.get(i);
			// Initial guess assumes uniform speed along the curve; a zero total length gives a
			// non-finite start.
			float time = distance / totalDistance;
			float pointS;
			// Caps Newton iterations per distance so a non-converging case still ends; the last
			// time reached is returned either way.
			int limitCounter = 20;
			if (vectorLenght < PRECISION)
      {
				if (d < PRECISION)
        {
					// Straight curve with non-positive d: length is linear in t.
					do
          {
						pointS = 2 * a * time;
						float derivative = 2 * (float)Math.sqrt(vectorLenght * vectorLenght * time * time + d * time + c);
						// шаг метода Ньютона
						time -= (pointS - distance) / (derivative != 0 ? derivative : PRECISION);
					} while ((Math.abs(pointS - distance) > PRECISION) && limitCounter-- > 0);
				}
        else
        {
					do
          {
						// Case with |A| near zero but d positive: arc length is 4/3 ((d t +
						// c)^(3/2) - c^(3/2)) / d, the integral of the speed 2 sqrt(d t + c).
						pointS = (4f / 3 * (d * time + c) * (float)Math.sqrt(d * time + c) / d - 4f / 3 * c * a / d);
						float derivative = 2 * (float)Math.sqrt(vectorLenght * vectorLenght * time * time + d * time + c);
						// шаг метода Ньютона
						time -= (pointS - distance) / (derivative != 0 ? derivative : PRECISION);
					} while ((Math.abs(pointS - distance) > PRECISION) && limitCounter-- > 0);
				}
			}
      else
      {
				do
        {
					// This is the speed at time, used both in the primitive and as the Newton
					// derivative.
					float frequentPart4 = 2 * (float)Math.sqrt(vectorLenght * vectorLenght * time * time + d * time + c); // this frequentPart used often
					float frequentPart3 = (2 * vectorLenght * vectorLenght * time + d) / vectorLenght + frequentPart4;
					float integralInTime = 0.25f * (2 * vectorLenght * vectorLenght * time + d) * frequentPart4 / (vectorLenght * vectorLenght);
					float integralInZero = frequentPart2;
					if (frequentPart3 >= PRECISION)
						integralInTime += 0.25f * Math.log(frequentPart3) / vectorLenght * frequentPart1;
					// The guard tests b but the log argument is recomputed with a, the same value
					// since a equals sqrt(c).
					if (b >= PRECISION)
						integralInZero += 0.25f * Math.log(d / vectorLenght + 2 * a) / vectorLenght * frequentPart1;
					pointS = integralInTime - integralInZero;
					// шаг метода Ньютона
					time -= (pointS - distance) / (frequentPart4 != 0 ? frequentPart4 : PRECISION);
				} while ((Math.abs(pointS - distance) > PRECISION) && (limitCounter-- > 0));
			}
			// Results are in the order of distances; times are not clamped to [0, 1].
			times[i] = time;
		}
		return times;
	}

  /**
   * Tolerance for both the log guards and Newton convergence, in the same units as the
   * coordinates.
   */
  private static final float PRECISION = 0.001f;
}
