/*
 * Custom view that paints a rounded balloon in the titleBackground colour, with a small arrow
 * under its bottom edge pointing down. Sizes come from the BalloonView XML attributes, which are
 * parsed in the constructor before init() reads density and colour. The arrow's x position is
 * given in window coordinates by mPxArrowOffsetX. It is converted to local x by subtracting the
 * view's global offset on every draw. Changing the offset through setPxArrowOffsetX redraws the
 * view.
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

public class BalloonViewArrowDown extends View
{
    /**
     * Ratio of the arrow's half-base width to its length. It also scales the corner rounding where
     * the arrow meets the body.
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

    public BalloonViewArrowDown( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        parseAttributes( attrs );
        init();
    }

    public BalloonViewArrowDown( Context context, AttributeSet attrs )
    {
        this( context, attrs, 0 );
    }

    public BalloonViewArrowDown( Context context )
    {
        this( context, null );
    }

    public float getPxArrowOffsetX()
    {
        return mPxArrowOffsetX;
    }

    /**
     * A redraw is posted only when the value actually changes. postInvalidate can also be called
     * off the UI thread.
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

        // Drawing is skipped before layout has given the view a size.
        if ( getWidth() != 0 && getHeight() != 0 )
            drawShapeWithPaint( canvas, mPaint );
    }

    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh )
    {
        // The shape depends on width and height, so any size change must repaint it.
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
        // Height for rect
        final float height = getHeight() - mPxArrowLength;

        // Corner radius in pixels. For example, 6dp at density 2.0 is 12px.
        final float radius = mDpCornerRadius * mDensity;
        // TODO: correct bounds
        mPxRect.set( 2, 0, getWidth() - 2, height );
        canvas.drawRoundRect( mPxRect, radius, radius, mPaint );

        // In the path below, h equals mPxArrowLength, because height was derived by subtracting
        // it.
        mPath.reset();
        // Height of arrow

        final float h = getHeight() - height;

        // Position of arrow
        final float pX0 = mPxArrowOffsetX - mPxPaddingX + mPxArrowWidth / 2 - h * ARROW_KOEFF;

        // getGlobalVisibleRect fills pt with the view's window offset, so window-based offsets can
        // be made local.
        final Point pt = new Point();
        getGlobalVisibleRect(new Rect(), pt);

        // Example with offset 100, padding 16, arrow width 20, length 10 and a window x of 0. pX0
        // = 100 - 16 + 10 - 7 = 87, so p0 = 87, the tip p1 = 94 and p2 = 101. The base is 14px
        // wide and centred on the tip.
        final float p0 = pX0 - pt.x;
        final float p1 = p0 + h * ARROW_KOEFF;
        final float p2 = p0 + 2 * h * ARROW_KOEFF;
        // TODO: Isn't clean code
        mPath.moveTo( p0 - radius, height - 1 );
        mPath.lineTo( p0 - radius, height );
        mPath.quadTo( p0, height, p0 + radius * ARROW_KOEFF, height + radius );
        mPath.lineTo( p1, getHeight() );
        mPath.lineTo( p2 - radius * ARROW_KOEFF, height + radius );
        mPath.quadTo( p2, height, p2 + radius, height );
        mPath.lineTo( p2 + radius, height - 1 );
        canvas.drawPath( mPath, mPaint );
    }

    private void parseAttributes( AttributeSet attrs )
    {
        // getDimension returns values already converted to pixels. Any attribute that is not set
        // keeps its default of 0.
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
        // The TypedArray must be recycled once all values have been read.
        a.recycle();
    }
}
