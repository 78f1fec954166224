/*
 * Base view for the colour picker blocks. Each block draws into an offscreen bitmap the size of
 * the view and copies it to the screen. It also turns touch or trackball input into changes of a
 * ColorModel. onSizeChanged must run with a non-zero size before drawing, because it creates the
 * drawing rect, the panel rect and the bitmap. Subclasses paint inside the panel rect and report
 * through moveTrackersIfNeeded or modifyModelByTrackball whether input changed the model; a true
 * result notifies the listener with the model and redraws.
 */
package com.veltania.lg.edit.controls.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.veltania.lg.app.graphics.PaintTools;

import org.valterio.tool.events.Listeners;

public abstract class CPBaseBlock extends View {

	public CPBaseBlock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CPBaseBlock(Context context) {
		this(context, null);
	}

	public CPBaseBlock(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void setListener(Listeners.IListener<ColorModel> listener) {
		mListener = listener;
	}

	/**
	 * The model is kept by reference; CPController gives the same instance to every block.
	 */
	public void setColorModel(ColorModel colorModel) {
		mColorModel = colorModel;

		invalidate();
	}

	/**
	 * Subclasses return true to get a centred square drawing area.
	 */
	protected boolean isSquare() {
		return false;
	}

	protected float getDensity() {
		return mDensity;
	}

	protected ColorModel getColorModel() {
		return mColorModel;
	}

	protected RectF getPanelRect() {
		return mPanelRect;
	}

	protected float getBorderWidthPx() {
		return BORDER_WIDTH_PX;
	}

	protected void setGestureDetector(GestureDetector value) {
		mGestureDetector = value;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// A zero size keeps the previous rects and bitmap.
		if (w == 0 || h == 0) return;

		mDrawingRect = new RectF();

		if (isSquare()) {
			// The side is the smaller padded dimension less the offset on both sides, e.g. 200x100
			// with no padding and offset 3 gives side 94, left 53 and top 3; centring uses the
			// full width and height.
			final float side = Math.min(
					w - getPaddingLeft() - getPaddingRight(),
					h - getPaddingTop() - getPaddingBottom()
			) - mDrawingOffset * 2;

			// center
			mDrawingRect.left = (w - side) / 2;
			mDrawingRect.right = mDrawingRect.left + side;
			mDrawingRect.top = (h - side) / 2;
			mDrawingRect.bottom = mDrawingRect.top + side;
		} else {
			mDrawingRect.left = mDrawingOffset + getPaddingLeft();
			mDrawingRect.right = w - mDrawingOffset - getPaddingRight();
			mDrawingRect.top = mDrawingOffset + getPaddingTop();
			mDrawingRect.bottom = h - mDrawingOffset - getPaddingBottom();
		}

		// The panel rect is the drawing rect inset by the border width on each side.
		setUpPanelRect();

		if (mBitmap != null) {
			// Frees the old bitmap's pixels before a new bitmap is made for the new size.
			mBitmap.recycle();
		}

		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mBitmapCanvas = new Canvas(mBitmap);
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		if (
				mDrawingRect.width() <= 0
				|| mDrawingRect.height() <= 0
				) {
			return;
		}

		// CLEAR wipes the whole bitmap to transparent. The old transfer mode is put back because
		// the same paint later copies the bitmap to the screen.
		final Xfermode oldXfermode = mBitmapPaint.getXfermode();
		mBitmapPaint.setXfermode(mErazePaintMode);
		mBitmapCanvas.drawPaint(mBitmapPaint);
		mBitmapPaint.setXfermode(oldXfermode);

		// A new Paint fills by default, so this fills the drawing rect with the border colour; the
		// panel drawn inside the panel rect leaves a frame as wide as the border.
		if (getBorderWidthPx() > 0) {
			mBorderPaint.setColor(mBorderColor);
			mBitmapCanvas.drawRect(
					mDrawingRect.left,
					mDrawingRect.top,
					mDrawingRect.right,
					mDrawingRect.bottom,
					mBorderPaint
			);
		}

		drawPanel(mBitmapCanvas);

		canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		boolean result = false;

		if (modifyModelByTrackball(event)) {
			if (mListener != null) {
				mListener.handle(mColorModel);
			}

			invalidate();

			result = true;
		} else {
			result = super.onTrackballEvent(event);
		}

		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;

		if (mGestureDetector != null) {
			mGestureDetector.onTouchEvent(event);
		}

		// Any other action, such as cancel, leaves result false and goes to the view's own
		// handling.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The start point is kept for the whole gesture and passed to each move.
			mStartTouchPoint = new Point((int) event.getX(), (int) event.getY());

			result = moveTrackersIfNeeded(mStartTouchPoint, event);
			break;

		case MotionEvent.ACTION_MOVE:
			result = moveTrackersIfNeeded(mStartTouchPoint, event);
			break;

		case MotionEvent.ACTION_UP:
			// On release the start point is cleared before the last call, so subclasses see null
			// for the up event.
			mStartTouchPoint = null;
			result = moveTrackersIfNeeded(mStartTouchPoint, event);
			break;

		default:
			break;
		}

		// A change made by a subclass is reported to the listener and redrawn; otherwise the event
		// goes to View's default handling.
		if (result) {
			// Notify listeners.
			if (mListener != null) {
				mListener.handle(mColorModel);
			}

			invalidate();

			result = true;
		} else {
			result = super.onTouchEvent(event);
		}

		return result;
	}

	protected abstract void drawPanel(Canvas canvas);
	/**
	 * Returns true when the touch changed the colour model; the start point is null on the up
	 * event.
	 */
	protected abstract boolean moveTrackersIfNeeded(Point startTouchPoint, MotionEvent event);
	/**
	 * Called from the constructor through calculateRequiredOffset, before subclass field
	 * initialisers run, so it must not depend on subclass instance fields.
	 */
	protected abstract float getCursorOffset();
	protected abstract boolean modifyModelByTrackball(MotionEvent event);

	private void init() {
		// Density is read before calculateRequiredOffset, which scales by it.
		mDensity = getContext().getResources().getDisplayMetrics().density;

		mDrawingOffset = calculateRequiredOffset();

		initPaintTools();

		// Needed for receiving trackball motion events.
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	private void initPaintTools() {
		mBorderPaint = new Paint();
	}

	private void setUpPanelRect() {
		mPanelRect = computePanelRect();
	}

	private RectF computePanelRect() {
		final RectF dRect = mDrawingRect;
		final float borderWidthPx = getBorderWidthPx();

		// Compute the border rectangle.
		float left = dRect.left + borderWidthPx;
		float top = dRect.top + borderWidthPx;
		float bottom = dRect.bottom - borderWidthPx;
		float right = dRect.right - borderWidthPx;
		return new RectF(left, top, right, bottom);
	}

	private float calculateRequiredOffset() {
		// The offset is 1.5 times the larger of cursor offset and border width, both scaled by
		// density, e.g. cursor 4, border 1 and density 2 give 12 px.
		float offset = Math.max(
				getCursorOffset() * mDensity, getBorderWidthPx() * mDensity
		);
		return offset * 1.5f;
	}

	private static final float BORDER_WIDTH_PX = 1;
    private PorterDuffXfermode mErazePaintMode
            = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

	private float mDensity = 1f;

	private Paint mBorderPaint;

	private float mDrawingOffset;

    private RectF mPanelRect;
	/**
	 * Opaque grey used to fill the border.
	 */
	private int mBorderColor = 0xff6E6E6E;

	private Paint mBitmapPaint = PaintTools.createBitmapPaint();
	private Bitmap mBitmap;
	private Canvas mBitmapCanvas;
	private RectF mDrawingRect;
	
	private Point mStartTouchPoint = null;

	private ColorModel mColorModel = new ColorModel();

	private Listeners.IListener<ColorModel> mListener;

	private GestureDetector mGestureDetector;
}
