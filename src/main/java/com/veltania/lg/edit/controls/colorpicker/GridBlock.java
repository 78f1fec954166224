/*
 * Shows a fixed 54-entry RGB palette as a grid of swatches, outlines the swatch whose RGB equals
 * the color model's, and writes a picked entry back to the model. An ICalc strategy maps between
 * grid cells and palette indices, and onSizeChanged swaps it, so drawing, touch, trackball and
 * model lookup all follow the same orientation. The tracked cell is held in mRow and mCol, which
 * resetColRow, pointToLGColor and the trackball handler overwrite and drawPanel reads. A gesture
 * detector calls the confirm listener on each ACTION_UP it receives.
 */
package com.veltania.lg.edit.controls.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.veltania.lg.app.Values;

import org.valterio.tool.events.Listeners;

public class GridBlock
	extends CPBaseBlock
{
	// -- attr
	private final static int[] LG_COLORS =
	{
		0xEB9DCA, 0xEB50AA, 0xEC008C,
		0xB10069, 0x760046, 0x3B0023,
		0xFFBBFF, 0xFF66FF, 0xFF00FF,
		0xC000C0, 0x800080, 0x400040,
		0xBBBBFF, 0x6666FF, 0x0000FF,
		0x0000C0, 0x000080, 0x000040,
		0xBBFFFF, 0x66FFFF, 0x00FFFF,
		0x00C0C0, 0x008080, 0x004040,
		0xBBFFBB, 0x66FF66, 0x00FF00,
		0x00C000, 0x008000, 0x004000,
		0xFFFFBB, 0xFFFF66, 0xFFFF00,
		0xC0C000, 0x808000, 0x404000,
		0xFFE3BA, 0xFFC266, 0xFF9900,
		0xC07300, 0x804C00, 0x402600,
		0xFFBBBB, 0xFF6666, 0xFF0000,
		0xC00000, 0x800000, 0x400000,
		0xFFFFFF, 0xD7D7D7, 0x7F7F7F,
		0x4E4E4E, 0x282828, 0x000000
	};

	private static float DEF_RECTANGLE_TRACKER_OFFSET = 1.0f;
	private final static int COLS = 6;
	/**
	 * 54 entries divided by 6 gives 9 rows; integer division drops any partial last group, so the
	 * table length must stay a multiple of COLS.
	 */
	private final static int ROWS = LG_COLORS.length / COLS;
	private int mSliderTrackerColor = 0xFFFFFFFF;

	// -- include
	private ICalc mCalc = new HorizontalCalc();

	// -- in
	private Listeners.IListenerVoid mConfirmColorHandler;

	// -- internal
	private float mRectangleTrackerOffset;
	private Paint mPaint;
	private Paint mTrackerPaint;
	/**
	 * Tracked cell in the current calc's grid; -1 means the model color is not in the palette, and
	 * drawPanel then skips the outline.
	 */
	private int mCol;
	private int mRow;

	// -- lifecycle
	public GridBlock(Context context)
	{
		this(context, null);
	}

	public GridBlock(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public GridBlock(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	// -- API
	@Override
	public void setColorModel(ColorModel model)
	{
		super.setColorModel(model);
		// The cell is looked up again because the new model may hold a different color.
		resetColRow();
	}

	public void setOnConfirmColorListener(Listeners.IListenerVoid handler)
	{
		mConfirmColorHandler = handler;
	}

	// -- CPBaseBlock
	@Override protected float getCursorOffset() { return DEF_RECTANGLE_TRACKER_OFFSET; }
	@Override protected float getBorderWidthPx() { return 0; }

	@Override
	protected void drawPanel(Canvas canvas)
	{
		RectF panelRect = getPanelRect();

		RectF tmpRect = new RectF();
		final int cols = mCalc.getCols();
		final int rows = mCalc.getRows();
		final float stepWidth = panelRect.width() / cols;
		final float stepHeight = panelRect.height() / rows;
		for (int row = 0; row < rows; ++row)
		{
			for (int col = 0; col < cols; ++col)
			{
				int lgColor = mCalc.getLGColor(row, col);
				int color = Values.convertLGColorToJColor(lgColor);
				mPaint.setColor(color);

				// Inner edges are pulled in by the offset on each side, leaving a gap of twice the
				// offset between swatches, while outer edges stay flush with the panel; with width
				// 60, 6 columns and offset 1, column 0 spans 0 to 9, column 1 spans 11 to 19 and
				// column 5 spans 51 to 60.
				final float of = mRectangleTrackerOffset;
				tmpRect.left = panelRect.left + col * stepWidth + (col == 0 ? 0 : of);
				tmpRect.right = panelRect.left + (col + 1) * stepWidth - (col + 1 == cols ? 0 : of);

				tmpRect.top = panelRect.top + row * stepHeight + (row == 0 ? 0 : of);
				tmpRect.bottom = panelRect.top + (row + 1) * stepHeight - (row + 1 == rows ? 0 : of);

				canvas.drawRect(tmpRect, mPaint);
			}
		}

		// The outline uses the full cell bounds, so its 3-pixel stroke also covers the 2-pixel gap
		// around the selected swatch.
		if(mCol >= 0 && mCol < cols && mRow >= 0 && mRow < rows)
		{
			tmpRect.left = panelRect.left + mCol * stepWidth;
			tmpRect.right = panelRect.left + (mCol + 1) * stepWidth;

			tmpRect.top = panelRect.top + mRow * stepHeight;
			tmpRect.bottom = panelRect.top + (mRow + 1) * stepHeight;

			canvas.drawRect(tmpRect, mTrackerPaint);
		}
	}

	@Override
	protected boolean moveTrackersIfNeeded(Point startTouchPoint, MotionEvent event)
	{
		boolean result = false;
		if(startTouchPoint != null)
		{
			int sx = startTouchPoint.x;
			int sy = startTouchPoint.y;
			RectF panel = getPanelRect();
			// Only a gesture that began inside the panel changes the color; the current point, not
			// the start, picks the cell, and points dragged outside are clamped to the nearest
			// edge cell.
			if(panel.contains(sx, sy))
			{
				int lgColor = pointToLGColor(event.getX(), event.getY());
				updateModel(lgColor);

				result = true;
			}
		}
		return result;
	}

	@Override
	protected boolean modifyModelByTrackball(MotionEvent event)
	{
		final float eventX = event.getX();
		final float eventY = event.getY();

		boolean result = false;
		if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			// Each full 100 units of motion moves one cell and the cast truncates toward zero, so
			// an x of 250 shifts two columns and anything under 100 moves nothing; y is
			// subtracted, so positive y lowers the row index.
			mCol += (int)(eventX / 100);
			mRow -= (int)(eventY / 100);

			// Clamping also pulls a -1 cell into the grid, so a trackball move from an unmatched
			// color lands on a real swatch.
			mCol = clamp(mCol, 0, mCalc.getCols() - 1);
			mRow = clamp(mRow, 0, mCalc.getRows() - 1);

			int lgColor = mCalc.getLGColor(mRow, mCol);
			updateModel(lgColor);

			result = true;
		}

		return result;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Height at least width keeps 6 columns by 9 rows; a wider view uses the 9-column, 6-row
		// mapping. The cell is recomputed because the same palette index sits at a different row
		// and column there.
		mCalc = h >= w ? new HorizontalCalc() : new VerticalCalc();
		resetColRow();
	}

	// -- internal
	private void resetColRow()
	{
		// Masking to the low 24 bits compares only RGB against the alpha-free entries. The loop
		// does not stop at a match, so a repeated value would resolve to its last entry; with no
		// match both stay -1.
		int rgb = getColorModel().getRGBOnly() & 0xFFFFFF;

		mRow = -1;
		mCol = -1;
		for(int i = 0; i < LG_COLORS.length; ++i)
		{
			if(LG_COLORS[i] == rgb)
			{
				Point colRow = mCalc.getColRowByIndex(i);
				mRow = colRow.x;
				mCol = colRow.y;
			}
		}
	}

	private void init()
	{
		// Set before initPaintTools because the tracker stroke width is derived from it.
		mRectangleTrackerOffset = DEF_RECTANGLE_TRACKER_OFFSET;
		initPaintTools();

		// единичный тап ACTION_DOWN + ACTION_UP
		final GestureDetector gestureDetector = new GestureDetector(getContext(),
		new GestureDetector.SimpleOnGestureListener())
		{
			@Override
			public boolean onTouchEvent(MotionEvent event)
			{
				boolean handled = true;
				// An ACTION_UP calls the confirm listener and is reported handled without reaching
				// the stock detector; every other event goes to the stock detector with its empty
				// listener.
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					if(mConfirmColorHandler != null)
						mConfirmColorHandler.handle();
				}
				else
				{
					handled = super.onTouchEvent(event);
				}
				return handled;
			}
		};
		setGestureDetector(gestureDetector);
	}

	private void initPaintTools()
	{
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);

		mTrackerPaint = new Paint();
		mTrackerPaint.setColor(mSliderTrackerColor);
		mTrackerPaint.setStyle(Paint.Style.STROKE);
		mTrackerPaint.setStrokeWidth(mRectangleTrackerOffset * 3);
		mTrackerPaint.setAntiAlias(true);
	}

	private int pointToLGColor(float x, float y)
	{
		RectF panelRect = getPanelRect();

		final int cols = mCalc.getCols();
		final int rows = mCalc.getRows();
		final float stepWidth = panelRect.width() / cols;
		final float stepHeight = panelRect.height() / rows;

		// Coordinates become offsets from the panel's left and top, clamped into the panel; an x
		// on the right edge gives width / stepWidth = 6 with 6 columns, which the clamp turns into
		// column 5.
		x = getValueByCoord(x, panelRect.left, panelRect.right);
		y = getValueByCoord(y, panelRect.top, panelRect.bottom);

		// Writing mCol and mRow here moves the outline along with the chosen color.
		mCol = (int)Math.floor(x / stepWidth);
		mRow = (int)Math.floor(y / stepHeight);
		mCol = clamp(mCol, 0, cols - 1);
		mRow = clamp(mRow, 0, rows - 1);
		return mCalc.getLGColor(mRow, mCol);
	}

	private int clamp(int val, int min, int max)
	{
		if (val < min)
		{
			val = min;
		}

		if (val > max)
		{
			val = max;
		}

		return val;
	}

	private float getValueByCoord(float val, float min, float max)
	{
		if(val < min)
			val = min;
		else if(val > max)
			val = max;

		val = val - min;
		return val;
	}

	private void updateModel(int lgColor)
	{
		// The palette entry goes to the model as stored, without the conversion drawPanel applies
		// for painting.
		getColorModel().setRGBOnly(lgColor);
	}

	// -- inner
	private interface ICalc
	{
		/**
		 * getColRowByIndex returns the screen row in x and the screen column in y.
		 */
		int getCols();
		int getRows();
		int getLGColor(int row, int col);
		Point getColRowByIndex(int index);
	}

	/**
	 * Row-major layout: each group of COLS entries is one screen row, so index 7 sits at row 1,
	 * column 1.
	 */
	private static class HorizontalCalc
		implements ICalc
	{
		@Override
		public int getCols()
		{
			return COLS;
		}

		@Override
		public int getRows()
		{
			return ROWS;
		}

		@Override
		public int getLGColor(int row, int col)
		{
			return LG_COLORS[row * COLS + col];
		}

		@Override
		public Point getColRowByIndex(int index)
		{
			int col = index % COLS;
			int row = index / COLS;
			return new Point(row, col);
		}
	}

	/**
	 * Transposed layout: each group of COLS entries becomes one screen column read from the bottom
	 * up, so row 0 holds the group's last entry. For index 7 the column is 7 / 6 = 1 and the row
	 * is 6 - 1 - 1 = 4, and getLGColor(4, 1) reads index 1*6 + 6 - 4 - 1 = 7.
	 */
	private static class VerticalCalc
		implements ICalc
	{
		@Override
		public int getCols()
		{
			return ROWS;
		}

		@Override
		public int getRows()
		{
			return COLS;
		}

		@Override
		public int getLGColor(int row, int col)
		{
			return LG_COLORS[col * COLS + COLS - row - 1];
		}

		@Override
		public Point getColRowByIndex(int index)
		{
			// Whatever the local names, the first Point value is the screen row and the second the
			// screen column.
			int col = COLS - index % COLS - 1;
			int row = index / COLS;
			return new Point(col, row);
		}
	}
}
