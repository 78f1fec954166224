/*
 * Stand-in for the colour-picker library's ColorPickerPanelView (the library is not served by
 * Maven Central). Written from this app's callers: a view that shows one colour (over a
 * checkerboard, so alpha shows) inside an optional border, with a short text on it.
 */
package com.att.preference.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ColorPickerPanelView extends View {
	private int mColor = 0xff000000;
	private float mBorderWidthPx;
	private String mText;
	private final Paint mBorderPaint = new Paint();
	private final Paint mColorPaint = new Paint();
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private AlphaPatternDrawable mPattern;

	public ColorPickerPanelView(Context context) {
		this(context, null);
	}

	public ColorPickerPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBorderWidthPx = getResources().getDisplayMetrics().density;
		mBorderPaint.setColor(0xff6e6e6e);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
	}

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
		invalidate();
	}

	public void setBorderWidthPx(float px) {
		mBorderWidthPx = px;
		invalidate();
	}

	public void setText(String text) {
		mText = text;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mPattern = new AlphaPatternDrawable((int) (5 * getResources().getDisplayMetrics().density));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		int b = (int) mBorderWidthPx;
		if (b > 0)
			canvas.drawRect(0, 0, w, h, mBorderPaint);
		if (mPattern != null) {
			mPattern.setBounds(b, b, w - b, h - b);
			mPattern.draw(canvas);
		}
		mColorPaint.setColor(mColor);
		canvas.drawRect(b, b, w - b, h - b, mColorPaint);
		if (mText != null) {
			// Text in black or white, whichever stands out on the colour.
			int lum = (Color.red(mColor) * 3 + Color.green(mColor) * 6 + Color.blue(mColor)) / 10;
			mTextPaint.setColor(Color.alpha(mColor) < 128 || lum > 128 ? Color.BLACK : Color.WHITE);
			canvas.drawText(mText, w / 2f, (h - mTextPaint.ascent() - mTextPaint.descent()) / 2f, mTextPaint);
		}
	}
}
