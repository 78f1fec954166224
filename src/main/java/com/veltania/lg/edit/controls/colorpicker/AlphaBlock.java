/*
 * Alpha slider of the colour picker. It maps its linear value to the colour model's alpha. It
 * paints a gradient from the current colour made fully transparent to the same colour fully
 * opaque, over a checkerboard. Two calculator variants draw that gradient vertically or
 * horizontally, and drawPanel hands both end colours to mCalc before the base class draws.
 */
package com.veltania.lg.edit.controls.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.att.preference.colorpicker.AlphaPatternDrawable;
import com.veltania.lg.app.Values;

public class AlphaBlock extends LinearBaseBlock {

	/**
	 * Lets drawPanel pass the two gradient end colours to either orientation's calculator.
	 */
	private interface ICalc extends LinearBaseBlock.ICalc {
		void setColors(int acolor, int color);
	}

	public static class VerticalCalc extends LinearBaseBlock.VerticalCalc
	implements ICalc {
		private VerticalCalc(RectF panelRect) {
			super(panelRect, 0, Values.MAX_J_ALPHA, true);
		}

		@Override
		public void setColors(int acolor, int color) {
			mAColor = acolor;
			mColor = color;
		}

		@Override
		public Shader createShader(RectF panel) {
			// Runs from top to bottom, opaque colour at the top and transparent at the bottom;
			// CLAMP repeats the end colours beyond the panel.
			return new LinearGradient(
					panel.left,
					panel.top,
					panel.left,
					panel.bottom,
					mColor,
					mAColor,
					Shader.TileMode.CLAMP
			);
		}

		private int mAColor;
		private int mColor;
	}

	public static class HorizontalCalc extends LinearBaseBlock.HorizontalCalc
	implements ICalc {

		private HorizontalCalc(RectF panelRect) {
			super(panelRect, 0, Values.MAX_J_ALPHA, false);
		}

		@Override
		public void setColors(int acolor, int color) {
			mAColor = acolor;
			mColor = color;
		}

		@Override
		public Shader createShader(RectF panel) {
			// Runs from left to right, transparent on the left and opaque on the right.
			return new LinearGradient(
					panel.left,
					panel.top,
					panel.right,
					panel.top,
					mAColor,
					mColor,
					Shader.TileMode.CLAMP
			);
		}

		private int mAColor;
		private int mColor;
	};

	public AlphaBlock(Context context) {
		this(context, null);
	}

	public AlphaBlock(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AlphaBlock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		super.setLimits(0, Values.MAX_J_ALPHA, 10);
	}

	@Override
	protected ICalc createVerticalCalc(RectF panelRect) {
		return new VerticalCalc(panelRect);
	}

	@Override
	protected ICalc createHorizontalCalc(RectF panelRect) {
		return new HorizontalCalc(panelRect);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// No pattern is made for a zero-sized view, so drawPanel needs an earlier non-zero size.
		if (w == 0 || h == 0) return;

		final RectF rect = getPanelRect();

		// Initialize the alpha pattern.
		mAlphaPattern = new AlphaPatternDrawable((int) (5 * getDensity()));
		// The argument is 5 times the density, e.g. 10 at density 2, and the pattern covers the
		// panel rect rounded to whole pixels.
		mAlphaPattern.setBounds(
				Math.round(rect.left),
				Math.round(rect.top),
				Math.round(rect.right),
				Math.round(rect.bottom)
		);
	}

	@Override
	protected void drawPanel(Canvas canvas) {
		final ColorModel colorModel = getColorModel();

		// Get the current color without alpha from the color model.
		final int color = colorModel.getRGBOnly();
		// Clearing the top byte sets alpha to 0, e.g. 0xFF3366CC becomes 0x003366CC.
		final int acolor = color &  0x00ffffff;

		((ICalc) mCalc).setColors(acolor, color);

		// The checkerboard goes onto the canvas before super.drawPanel, so anything the base class
		// draws lies on top of it.
		mAlphaPattern.draw(canvas);

		resetShader();

		super.drawPanel(canvas);
	}

	@Override
	protected float getLinearValue() {
		return getColorModel().getJAlpha();
	}

	@Override
	protected void setLinearValue(float value) {
		// The cast truncates, e.g. 127.9 becomes 127.
		getColorModel().setJAlpha((int) value);
	}

	private AlphaPatternDrawable mAlphaPattern;
}
