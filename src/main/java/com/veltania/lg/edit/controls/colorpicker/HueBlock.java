/*
 * Hue slider over 0 to 360 built on LinearBaseBlock: it reads and writes the color model's hue,
 * scales trackball deltas by 10, and paints a full-saturation hue gradient for either orientation.
 */
package com.veltania.lg.edit.controls.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;

public class HueBlock
	extends LinearBaseBlock
{
	// -- lifecycle
	public HueBlock(Context context)
	{
		this(context, null);
	}

	public HueBlock(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public HueBlock(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		super.setLimits(0, 360f, 10);
	}

	// -- LinearBaseBlock
	@Override protected float getLinearValue() { return getColorModel().getHue(); }
	@Override protected void setLinearValue(float value) { getColorModel().setHue(value); }
	@Override protected ICalc createVerticalCalc(RectF rect) { return new VerticalCalc(rect); }
	@Override protected ICalc createHorizontalCalc(RectF rect) { return new HorizontalCalc(rect); }

	// -- inner
	private static class VerticalCalc
		extends LinearBaseBlock.VerticalCalc
	{
		private VerticalCalc(RectF rect)
		{
			// Rotated so value 360 maps to the top, where the gradient's first color, hue 360, is
			// drawn.
			super(rect, 0, 360f, true);
		}

		@Override
		public Shader createShader(RectF rect)
		{
			return new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
				buildHueColorArray(), null, Shader.TileMode.CLAMP);
		}
	}

	private static class HorizontalCalc
		extends LinearBaseBlock.HorizontalCalc
	{
		private HorizontalCalc(RectF rect)
		{
			super(rect, 0, 360f, false);
		}

		@Override
		public Shader createShader(RectF rect)
		{
			// Unrotated, hue 0 is at the left, so the gradient starts at the right edge to put its
			// hue-360 end there.
			return new LinearGradient(rect.right, rect.top, rect.left, rect.top,
				buildHueColorArray(), null, Shader.TileMode.CLAMP);
		}
	}

	private static int[] buildHueColorArray()
	{
		// 361 stops, one per whole degree; j counts up while i counts down, so index 0 holds hue
		// 360 and index 360 holds hue 0, each at full saturation and value.
		int[] result = new int[361];
		for (int i = result.length - 1, j = 0; i >= 0; --i, ++j)
		{
			float[] ci = new float[]{i, 1, 1};
			result[j] = Color.HSVToColor(ci);
		}
		return result;
	}
}
