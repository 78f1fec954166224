/*
 * Custom view that paints a rounded balloon in the titleBackground colour, with an arrow above its
 * top edge pointing up. It mirrors the downward variant. The body starts mPxArrowLength pixels
 * below the top, and the arrow tip touches y = 0. Attributes are parsed in the constructor before
 * init() reads density and colour. The arrow's window-space x offset, mPxArrowOffsetX, is
 * converted to local x by subtracting the view's global offset each time it draws.
 */
package com.veltania.lg.app.controls;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.veltania.lg.R;

public class BalloonViewArrowUp extends View
{
    /**
     * Ratio of the arrow's half-base width to its length. It also scales the rounding where the
     * arrow joins the body.
     */
    private static final float ARROW_KOEFF = 0.7f;

    private float mDpCornerRadius = 6.0f;

    private float mPxArrowWidth = 0;
    private float mPxArrowLength = 0;
    private float mPxArrowOffsetX = 0;
    private float mPxPaddingX = 0;

    private float mDensity = 0;

    private int mPaintColor = 0;

    private RectF mPxRect = new RectF();

    private Paint mPaint = new Paint();
    private Path mPath = new Path();

    public BalloonViewArrowUp( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        parseAttributes( attrs );
        init();
    }

    public BalloonViewArrowUp( Context context, AttributeSet attrs )
    {
        this( context, attrs, 0 );
    }

    public BalloonViewArrowUp( Context context )
    {
        this( context, null );
    }

    public float getPxArrowOffsetX()
    {
        return mPxArrowOffsetX;
    }

    /**
     * A redraw is posted only on a real change. postInvalidate can be called off the UI thread.
     */
    public void setPxArrowOffsetX( float value )
    {
        final float oldValue = mPxArrowOffsetX;
        mPxArrowOffsetX = value;
        if ( oldValue != value )
            postInvalidate();
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        super.onDraw( canvas );
        // Skips drawing until layout has given the view a non-zero size.
        if ( getWidth() != 0 && getHeight() != 0 )
            drawShapeWithPaint( canvas, mPaint );
    }

    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh )
    {
        invalidate();
    }

    private void init()
    {
        final Resources res = getContext().getResources();

        mDensity = res.getDisplayMetrics().density;

        mPaint.setStyle( Paint.Style.FILL );
        mPaint.setAntiAlias( true );
        mPaintColor = res.getColor( R.color.titleBackground );
        mPaint.setColor( mPaintColor );
    }


    private void drawShapeWithPaint( Canvas canvas, Paint paint )
    {
        // 6dp becomes pixels through the display density. At density 3.0 this is 18px.
        final float radius = mDpCornerRadius * mDensity;

        // The body is inset 2px on the left, right and bottom. Its top edge sits at
        // mPxArrowLength, leaving that band free for the arrow.
        mPxRect.set( 2, mPxArrowLength, getWidth() - 2, getHeight() - 2 );
        canvas.drawRoundRect( mPxRect, radius, radius, mPaint );

        mPath.reset();

        // TODO: Isn't clean code
        final float pointHeight = mPxArrowLength;

        // Example with offset 60, padding 10, arrow width 16 and length 10. pX0 = 60 - 10 + 8 - 7
        // = 51.
        final float pX0 = mPxArrowOffsetX - mPxPaddingX + mPxArrowWidth / 2 - pointHeight * ARROW_KOEFF;

        final Point pt = new Point();
        // pt receives the view's offset within the window, so the window-based arrow position can
        // be made local.
        getGlobalVisibleRect(new Rect(), pt);

        // p0 to p2 span a base of 2 * length * 0.7 pixels, with the tip p1 halfway. A window x of
        // 0 gives 51, 58 and 65.
        final float p0 = pX0 - pt.x;

        final float p1 = p0 + pointHeight * ARROW_KOEFF;
        final float p2 = p0 + 2 * pointHeight * ARROW_KOEFF;
        // The outline starts and ends 1px below the body's top edge, so the arrow overlaps the
        // rounded rectangle. The quadratic corners join the two shapes without a gap.
        mPath.moveTo( p0 - radius, pointHeight + 1 );
        mPath.lineTo( p0 - radius, pointHeight );
        mPath.quadTo( p0, pointHeight, p0 + radius * ARROW_KOEFF, pointHeight - radius );
        mPath.lineTo( p1, 0 );
        mPath.lineTo( p2 - radius * ARROW_KOEFF, pointHeight - radius );
        mPath.quadTo( p2, pointHeight, p2 + radius, pointHeight );
        mPath.lineTo( p2 + radius, pointHeight + 1 );
        canvas.drawPath( mPath, mPaint );
    }

    private void parseAttributes( AttributeSet attrs )
    {
        // Dimensions arrive already in pixels, and absent attributes stay 0. The array is recycled
        // after the loop.
        final TypedArray a = getContext().obtainStyledAttributes( attrs, R.styleable.BalloonView );
        final int count = a.length();
        for ( int i = 0; i < count; ++i )
        {
            final int attr = a.getIndex( i );
            switch ( attr )
            {
            case R.styleable.BalloonView_balloonArrowWidth:
                mPxArrowWidth = a.getDimension( attr, 0 );
                break;
            case R.styleable.BalloonView_balloonArrowOffsetX:
                mPxArrowOffsetX = a.getDimension( attr, 0 );
                break;
            case R.styleable.BalloonView_balloonPaddingX:
                mPxPaddingX = a.getDimension( attr, 0 );
                break;
            case R.styleable.BalloonView_balloonArrowLength:
                mPxArrowLength = a.getDimension( attr, 0 );
                break;
            }
        }
        a.recycle();
    }
}
