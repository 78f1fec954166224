/*
 * Base for a one-value slider: subclasses supply the value's getter and setter, trackball limits
 * and a horizontal and a vertical ICalc, and this class draws the shaded bar with a wedge tracker
 * and turns input into values. onSizeChanged picks the calc, horizontal only when wider than tall,
 * and drops the cached shader, which drawPanel rebuilds lazily. Touch maps the point straight to a
 * value; the trackball moves the current value by a scaled delta. mCalc is first assigned in
 * onSizeChanged, so drawing and input depend on a size having been set.
 */
package com.veltania.lg.edit.controls.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;

public abstract class LinearBaseBlock
	extends CPBaseBlock
{
	// -- attr
	private static final float DEF_RECTANGLE_WIDTH = 12f;
	/**
	 * Shared by all instances; it turns tracker pixels transparent before the outline is drawn.
	 */
	private static Xfermode msClearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
	private static final float DEF_RECTANGLE_TRACKER_OFFSET = 0;

	// -- internal
	private float mRectangleTrackerOffset;
	private Paint mPaint;
	private Paint mTrackerPaint;
	private Path mTrackerPath = new Path();
	private float mMinLinearValue;
	private float mMaxLinearValue;
	private float mTrackballCoeff;
	protected ICalc mCalc;
	/**
	 * Cached until resetShader or a size change, since the gradient is built for a given panel
	 * rectangle.
	 */
	private Shader mShader;

	// -- lifecycle
	public LinearBaseBlock(Context context)
	{
		this(context, null);
	}

	public LinearBaseBlock(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public LinearBaseBlock(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	// -- API
	protected void setLimits(float minLinearValue, float maxLinearValue, float trackballCoeff)
	{
		// These limits bound only trackball changes; touch values are bounded by the calc's own
		// range.
		mMinLinearValue = minLinearValue;
		mMaxLinearValue = maxLinearValue;
		mTrackballCoeff = trackballCoeff;
	}

	protected void resetShader()
	{
		// drawPanel builds a new shader on its next pass.
		mShader = null;
	}

	// -- must abstract methods
	protected abstract float getLinearValue();
	protected abstract void setLinearValue(float value);

	// -- abstract methods
	protected abstract ICalc createVerticalCalc(RectF rect);
	protected abstract ICalc createHorizontalCalc(RectF rect);

	// -- CPBaseBlock
	@Override protected float getCursorOffset() { return DEF_RECTANGLE_TRACKER_OFFSET; }

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		RectF panelRect = getPanelRect();
		// Each size change builds a new calc from the current panel rectangle.
		mCalc = w > h ? createHorizontalCalc(panelRect) : createVerticalCalc(panelRect);
		resetShader();
	}

	@Override
	protected void drawPanel(Canvas canvas)
	{
		RectF panel = getPanelRect();
		if(mShader == null)
		{
			mShader = mCalc.createShader(panel);
			mPaint.setShader(mShader);
		}
		canvas.drawRect(panel, mPaint);

		float cursorCoord = mCalc.valueToCoord(getLinearValue());
		// The wedge is 12 dp wide, so half is 6 px at density 1 and 12 px at density 2.
		final float half = DEF_RECTANGLE_WIDTH * getDensity() / 2;
		// First pass: the wedges, pushed outward by the border width times density, are filled
		// with CLEAR so those pixels become transparent; filling closes each open wedge.
		mCalc.fillTrackerPath(mTrackerPath, cursorCoord, panel,
			getBorderWidthPx() * getDensity(), half);
		mTrackerPaint.setXfermode(msClearMode);
		mTrackerPaint.setStyle(Paint.Style.FILL);
		canvas.drawPath(mTrackerPath, mTrackerPaint);

		// Second pass rebuilds the path at the tracker offset, 0 here, and strokes it in white;
		// the xfermode is reset first, otherwise the outline would erase too.
		mCalc.fillTrackerPath(mTrackerPath, cursorCoord, panel, mRectangleTrackerOffset, half);
		mTrackerPaint.setXfermode(null);
		mTrackerPaint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(mTrackerPath, mTrackerPaint);
	}

	@Override
	protected boolean moveTrackersIfNeeded(Point startTouchPoint, MotionEvent event)
	{
		// The start point is ignored and true is returned for any event; pointToValue clamps, so
		// dragging past an end pins the value at that end.
		float value = mCalc.pointToValue(event.getX(), event.getY());
		setLinearValue(value);
		return true;
	}

	@Override
	protected boolean modifyModelByTrackball(MotionEvent event)
	{
		final float delta = mCalc.getValueFromTrackerEvent(event);

		// The trackball delta, signed by the calc so the tracker follows the ball, is scaled by the
		// subclass coefficient and subtracted, then the result is clamped to the limits.
		float value = getLinearValue() - mTrackballCoeff * delta;
		// With the hue coefficient 10, an unrotated horizontal bar and a ball x of 0.5, delta is
		// -0.5 and the value rises by 5.
		if(value < mMinLinearValue)
			value = mMinLinearValue;
		else if(value > mMaxLinearValue)
			value = mMaxLinearValue;
		setLinearValue(value);
		return true;
	}

	// -- internal
	private void init()
	{
		// The constant is 0, so this is 0 at any density.
		mRectangleTrackerOffset = DEF_RECTANGLE_TRACKER_OFFSET * getDensity();
		initPaintTools();
	}

	private void initPaintTools()
	{
		mPaint = new Paint();

		mTrackerPaint = new Paint();
		mTrackerPaint.setStrokeWidth(1);
		mTrackerPaint.setColor(0xFFFFFFFF);
		mTrackerPaint.setAntiAlias(true);
	}

	// -- inner
	protected interface ICalc
	{
		Shader createShader(RectF rect);
		float valueToCoord(float value);
		float pointToValue(float eventX, float eventY);
		float getValueFromTrackerEvent(MotionEvent event);
		void fillTrackerPath(Path trackerPath, float cur, RectF rect,
							 float rectangleTrackerOffset, float halfRectangleW);
	}

	protected static abstract class Calc
		implements ICalc
	{
		protected float mMinLinearValue;
		protected float mMaxLinearValue;
		protected boolean mIsRotated;
		protected RectF mRect;

		protected Calc(RectF rect, float minLinearValue, float maxLinearValue, boolean rotated)
		{
			mRect = rect;
			mMinLinearValue = minLinearValue;
			mMaxLinearValue = maxLinearValue;
			mIsRotated = rotated;
		}

		protected float getCoordByValue(float size, float value, float min)
		{
			// Example: range 0 to 360, height 200, top 10, value 90, rotated: sizeScale is 0.25,
			// coord is 200 - 50 = 150, and adding the top gives 160.
			float sizeScale = (value - mMinLinearValue) / (mMaxLinearValue - mMinLinearValue);
			float coord = mIsRotated ? size - size * sizeScale : size * sizeScale;
			coord += min;
			return coord;
		}

		protected float getValueByCoord(float val, float min, float max)
		{
			float interval = max - min;

			// The coordinate is clamped into the rectangle and made relative to its start before
			// scaling.
			if (val < min)
			{
				val = 0;
			}
			else if (val > max)
			{
				val = interval;
			}
			else
			{
				val = val - min;
			}

			float scale = val / interval;
			if (mIsRotated)
			{
				scale = 1 - scale;
			}

			// The scale multiplies the maximum and is added to the minimum; with range 0 to 360, a
			// point a quarter of the way along gives 90 unrotated and 270 rotated.
			val = mMinLinearValue + scale * mMaxLinearValue;
			return val;
		}
	}

	protected static abstract class HorizontalCalc
		extends Calc
	{
		protected HorizontalCalc(RectF rect, float minLinearValue, float maxLinearValue, boolean rotated)
		{
			super(rect, minLinearValue, maxLinearValue, rotated);
		}

		@Override
		public float valueToCoord(float value)
		{
			return getCoordByValue(mRect.width(), value, mRect.left);
		}

		@Override
		public float pointToValue(float eventX, float eventY)
		{
			// Only x is used; y is ignored.
			return getValueByCoord(eventX, mRect.left, mRect.right);
		}

		@Override
		public void fillTrackerPath(Path trackerPath, float cur,
									RectF panel, float rectangleTrackerOffset, float halfRectangleW)
		{
			// A cursor exactly on the right edge is rounded up to a whole pixel.
			if(cur == panel.right)
				cur = (float)Math.ceil(cur);

			// Builds two open wedges, one down from the top edge and one up from the bottom, each
			// 1.7 half-widths deep with its tip at the cursor; reset drops the shape from the
			// previous pass.
			float y1 = panel.top - rectangleTrackerOffset;
			float y2 = panel.bottom + rectangleTrackerOffset;

			float x1 = cur - halfRectangleW;
			float x2 = cur + halfRectangleW;
			trackerPath.reset();
			trackerPath.moveTo(x1, y1);
			trackerPath.lineTo(cur, y1 + halfRectangleW * 1.7f);
			trackerPath.lineTo(x2, y1);
			trackerPath.moveTo(x1, y2);
			trackerPath.lineTo(cur, y2 - halfRectangleW * 1.7f);
			trackerPath.lineTo(x2, y2);
		}

		@Override
		public float getValueFromTrackerEvent(MotionEvent event)
		{
			// Unrotated, the value grows with the coordinate, so the subtracted delta is negated.
			return mIsRotated ? event.getX() : -event.getX();
		}
	}

	protected static abstract class VerticalCalc
		extends Calc
	{
		protected VerticalCalc(RectF rect, float minLinearValue, float maxLinearValue, boolean rotated)
		{
			super(rect, minLinearValue, maxLinearValue, rotated);
		}

		@Override
		public float valueToCoord(float value)
		{
			return getCoordByValue(mRect.height(), value, mRect.top);
		}

		@Override
		public float pointToValue(float eventX, float eventY)
		{
			// Only y is used; x is ignored.
			return getValueByCoord(eventY, mRect.top, mRect.bottom);
		}

		@Override
		public void fillTrackerPath(Path trackerPath, float cur,
									RectF panel, float rectangleTrackerOffset, float halfRectangleW)
		{
			if(cur == panel.bottom)
				cur = (float)Math.ceil(cur);

			// Same shape as the horizontal path turned sideways: wedges point inward from the left
			// and right edges with their tips on the cursor's y.
			float x1 = panel.left - rectangleTrackerOffset;
			float x2 = panel.right + rectangleTrackerOffset;

			float y1 = cur - halfRectangleW;
			float y2 = cur + halfRectangleW;
			trackerPath.reset();
			trackerPath.moveTo(x1, y1);
			trackerPath.lineTo(x1 + halfRectangleW * 1.7f, cur);
			trackerPath.lineTo(x1, y2);
			trackerPath.moveTo(x2, y1);
			trackerPath.lineTo(x2 - halfRectangleW * 1.7f, cur);
			trackerPath.lineTo(x2, y2);
		}

		@Override
		public float getValueFromTrackerEvent(MotionEvent event)
		{
			// Unrotated, the value grows with the coordinate, so the subtracted delta is negated.
			return mIsRotated ? event.getY() : -event.getY();
		}
	}
}
