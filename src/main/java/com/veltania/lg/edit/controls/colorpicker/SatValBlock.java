/*
 * Square colour-picker panel that edits the saturation and value of the model returned by
 * getColorModel. Saturation grows from left to right, and value falls from top to bottom.
 * drawPanel paints a hue-tinted gradient and a ring at the model's current point. Touch and
 * trackball input turn positions back into saturation and value and write them to the model.
 * satValToPoint and pointToSatVal are inverse mappings over getPanelRect, so both depend on the
 * panel rect that the base class provides.
 */
package com.veltania.lg.edit.controls.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Блок выбора проявленности цвета и яркости цвета
 */
public class SatValBlock extends CPBaseBlock {

	/**
	 * Side length in pixels that chooseSize uses when the measure spec gives no bound.
	 */
	private static final int PX_PREF_SIZE = 256	;

	private Paint mSatValPaint;
	private Paint mSatValTrackerPaint;
	private Shader mValShader;
	private Shader mSatShader;
	/**
	 * Outer ring radius in pixels: init sets it to the default radius scaled by getDensity.
	 */
	private float mPaletteCircleTrackerRadius;

	// / @brief дефолтное значение радиуса курсора
	private static float DEF_PALETTE_CIRCLE_TRACKER_RADIUS = 5f;

	/** см базовый класс*/
	public SatValBlock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Every public constructor ends here through the this(...) chain, so the paints and the
		// scaled radius always exist before drawing.
		init();

	}

	public SatValBlock(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SatValBlock(Context context) {
		this(context, null);
	}

	/** Вывод предпочтительных размеров блока
	 * 
	 * @param widthMeasureSpec
	 *            режим задания размера по ширине
	 * @param heightMeasureSpec
	 *            режим задания размера по высоте
	 * @see android.view.View#onMeasure(int, int)*/
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		int useWidth = chooseSize(widthMode, width);
		int useHeight = chooseSize(heightMode, height);
		// Only the height sets the size; the width is derived from it below.
		int size = useHeight;

		int finalWidth, finalHeight;
		// The content area is made square. Its side is the height minus the vertical padding, and
		// the width adds the horizontal padding back. For example, height 300 with padding 10 on
		// every side gives content 280 and a measured width of 300.
		finalHeight = size - getPaddingTop() - getPaddingBottom();
		finalWidth = finalHeight + getPaddingLeft() + getPaddingRight();

		setMeasuredDimension(finalWidth, size);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Clearing the value shader makes drawPanel rebuild it for the new rect.
		mValShader = null;
	}

	/** см базовый класс*/
	@Override
	protected boolean isSquare() {
		return true;
	}

	/** см базовый класс*/
	@Override
	protected float getCursorOffset() {
		return DEF_PALETTE_CIRCLE_TRACKER_RADIUS;
	}

	/** см базовый класс 
	 * @param canvas*/
	@Override
	protected void drawPanel(Canvas canvas) {
		float x0, y0, x1, y1, y2;

		RectF rect = getPanelRect();
		x0 = rect.left;
		y0 = rect.top;
		x1 = rect.right;
		y1 = rect.top;
		y2 = rect.bottom;

		// The value gradient depends only on the panel rect, so it is built again only after the
		// size changes.
		if (mValShader == null) {
			mValShader = new LinearGradient(x0, y0, x0, y2, Color.WHITE, Color.BLACK,
			        TileMode.CLAMP);
		}

		ColorModel colorModel = getColorModel();
		int hueColor = colorModel.getHueColor();
		// Built again on every draw because the hue can change between draws. It runs from white
		// at the left edge to the pure hue at the right edge.
		mSatShader = new LinearGradient(x0, y0, x1, y1, Color.WHITE, hueColor, TileMode.CLAMP);
		// Multiplying the vertical white-to-black ramp by the horizontal white-to-hue ramp gives
		// white at the top-left, the full hue at the top-right and black along the bottom edge.
		ComposeShader shader = new ComposeShader(mValShader, mSatShader, PorterDuff.Mode.MULTIPLY);

		mSatValPaint.setShader(shader);
		canvas.drawRect(rect, mSatValPaint);

		Point p = satValToPoint(colorModel.getSat(), colorModel.getVal());

		// The marker is two rings: a black ring set inside the light outer ring by the stroke
		// width, so it has both a dark edge and a light edge.
		float rInner = mPaletteCircleTrackerRadius
		        - mSatValTrackerPaint.getStrokeWidth();
		mSatValTrackerPaint.setColor(0xFF000000);
		canvas.drawCircle(p.x, p.y, rInner, mSatValTrackerPaint);
		mSatValTrackerPaint.setColor(0xFFDDDDDD);
		canvas.drawCircle(p.x, p.y, mPaletteCircleTrackerRadius, mSatValTrackerPaint);
	}

	@Override
	protected boolean moveTrackersIfNeeded(Point startTouchPoint, MotionEvent event
	                                       ) {

		// The touch position is used directly and startTouchPoint is not read. pointToSatVal
		// clamps positions outside the panel, and the method always reports a change.
		float x = event.getX();
		float y = event.getY();
		float[] pointToSatVal = pointToSatVal(x, y);
		getColorModel().setSat(pointToSatVal[0]);
		getColorModel().setVal(pointToSatVal[1]);
		return true;
	}

	@Override
	public boolean modifyModelByTrackball(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		boolean eventChangedModel = false;
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Each trackball unit moves 1/50 of the range, so an x of 5 adds 0.1 to saturation. A
			// positive y lowers value because screen y grows downward. Both results are clamped to
			// 0..1.
			float sat = getColorModel().getSat() + x / 50f;
			float val = getColorModel().getVal() - y / 50f;

			if (sat < 0f) {
				sat = 0f;
			} else if (sat > 1f) {
				sat = 1f;
			}

			if (val < 0f) {
				val = 0f;
			} else if (val > 1f) {
				val = 1f;
			}

			getColorModel().setSat(sat);
			getColorModel().setVal(val);

			eventChangedModel = true;
		}

		return eventChangedModel;
	}

	private void init() {
		mPaletteCircleTrackerRadius = DEF_PALETTE_CIRCLE_TRACKER_RADIUS * getDensity();
		initPaintTools();
	}

	private void initPaintTools() {
		mSatValPaint = new Paint();
		mSatValTrackerPaint = new Paint();
		mSatValTrackerPaint.setStyle(Style.STROKE);
		mSatValTrackerPaint.setStrokeWidth(2f);
		mSatValTrackerPaint.setAntiAlias(true);
	}

	/**
	 * Inverse of pointToSatVal. On a rect with left 10 and width 200, sat 0.5 gives x 110. Val 1
	 * maps to the top edge and val 0 to the bottom edge. Coordinates are truncated to int.
	 */
	private Point satValToPoint(float sat, float val) {
		RectF rect = getPanelRect();
		
		float height = rect.height();
		float width = rect.width();

		Point result = new Point();
		result.x = (int) (sat * width + rect.left);
		result.y = (int) ((1 - val) * height + rect.top);

		return result;
	}

	private float[] pointToSatVal(float x, float y) {
		RectF rect = getPanelRect();

		float[] result = new float[2];
		float width = rect.width();
		float height = rect.height();

		// Points outside the rect are pinned to the nearest edge, so results stay within 0..1. For
		// example, a touch above the top gives y 0 and therefore value 1.
		if (x < rect.left) {
			x = 0f;
		} else if (x > rect.right) {
			x = width;
		} else {
			x = x - rect.left;
		}

		if (y < rect.top) {
			y = 0f;
		} else if (y > rect.bottom) {
			y = height;
		} else {
			y = y - rect.top;
		}

		// With left 10 and width 200, a touch at x 110 becomes offset 100 and saturation 0.5.
		float sat = 1f / width * x;
		float val = 1f - 1f / height * y;

		result[0] = sat;
		result[1] = val;

		return result;
	}
	
	private int chooseSize(int mode, int size){
		// AT_MOST and EXACTLY both take the offered size as it is; only UNSPECIFIED falls back to
		// PX_PREF_SIZE.
		switch(mode){
			case MeasureSpec.AT_MOST:
			case MeasureSpec.EXACTLY:
				return size;
			default:
				return PX_PREF_SIZE;
		}
		
	}
}
