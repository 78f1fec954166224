/*
 * Pressure-sensitive brush. It stamps filled circles along quadratic curves onto an off-screen
 * bitmap kept at the manager's reduced scale. The third component of each point is a radius
 * factor. The inner PathBuilder serves as both the path builder and the path drawer. startPoint,
 * nextPoint and finish therefore add to the same bitmap that drawOnCanvas later composites. The
 * bitmap is cleared only by startPoint.
 */
package com.veltania.lg.app.drawers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.veltania.lg.app.Values;
import com.veltania.lg.app.storage.model.IAction;
import com.veltania.lg.app.storage.model.IBrushFields;
import com.veltania.lg.app.tools.CurveHelper;

import java.util.ArrayList;
import java.util.List;

public class DynamicBrushDrawer extends MovesDrawer
{
    private IBrushFields mBrushAction;
    private PathBuilder mPathBuilder;

    public DynamicBrushDrawer( int width, int height, float scale )
    {
        mPathBuilder = new PathBuilder( width, height, scale );
    }

    @Override
    public void setAction( IAction action ) throws DrawerException
    {
        if ( !( action instanceof IBrushFields ) )
            throw new DrawerException( DrawerException.INCORRECT_ACTION_TYPE );
        // Stored before delegating, so the field is already set if the base class calls the
        // configure hook.
        mBrushAction = (IBrushFields) action;
        super.setAction( action );
    }

    @Override
    protected void configureInternalObjectsByChildClassByCurrentAction()
    {
        mPathBuilder.configureByAction( mBrushAction );
    }

    @Override
    protected IPathDrawer getPathDrawer()
    {
        return mPathBuilder;
    }

    @Override
    protected IPathBuilder getPathBuilder()
    {
        return mPathBuilder;
    }

    /**
     * Receives points in canvas units and draws them at mScale, then scales back up when
     * compositing. mTailLength carries leftover spacing between segments, so stamp spacing stays
     * continuous along the whole stroke.
     */
    private static class PathBuilder implements IPathBuilder, IPathDrawer
    {
        private static final float COMPACTNESS_KOEFF = 0.1f;

        private float mCompactnessKoeff = COMPACTNESS_KOEFF;

        private int mColor = 0xFF33BB33;
        private int mDiametr;
        private int mCircleJAlpha = 255;
        private int mPathJAlpha = 255;

        private boolean mIsSmoothing = true;
        private boolean mCircleSmoothing = true;

        private int mCurrentColor;

        private int mCurrentDiametr;

        private int mCurrentAlpha;

        private float mCurrentRadius;

        private float mTailLength;

        private float[] mPrev;
        private float[] mP0 = new float[ 3 ];
        private float[] mP1 = new float[ 3 ];
        private float[] mP2 = new float[ 3 ];

        private float mScale;

        private Paint mPathPaint;
        private Paint mBitmapPaint;

        private Bitmap mPathBitmap;

        private Canvas mBitmapCanvas;

        public PathBuilder( int width, int height, float scale )
        {
            // Example: a 1000x800 canvas at scale 0.6 gets a 600x480 ARGB bitmap.
            mPathBitmap = Bitmap.createBitmap( (int) ( width * scale ), (int) ( height * scale ), Bitmap.Config.ARGB_8888 );
            mBitmapCanvas = new Canvas( mPathBitmap );

            mScale = scale;

            mPathPaint = new Paint();
            mPathPaint.setStyle( Paint.Style.FILL );
            mPathPaint.setAntiAlias( mIsSmoothing );

            mBitmapPaint = new Paint();
            mBitmapPaint.setAntiAlias( mCircleSmoothing );
            mBitmapPaint.setStyle( Paint.Style.FILL );
        }

        public void configureByAction( IBrushFields brushAction )
        {
            // The stroke's own alpha goes to mPathJAlpha, which is applied only when the bitmap is
            // composited. Circles are painted at full alpha, so overlapping stamps do not build up
            // darker spots.
            mColor = Values.convertLGColorToJColor( brushAction.getLGColor() );
            mPathJAlpha = Values.convertLGAlphaToJAlpha( brushAction.getLGAlpha() );
            mDiametr = brushAction.getDiametr();

            setCurrentParams( mColor, mDiametr, mCircleJAlpha );
        }

        @Override
        public void startPoint( float[] point )
        {
            // Clears the previous stroke, so every stroke starts on an empty bitmap.
            mPathBitmap.eraseColor( Color.TRANSPARENT );

            mTailLength = 0;

            // mPrev keeps the unscaled point, and nextPoint relies on it. nextPoint therefore
            // needs startPoint to have run first.
            mPrev = new float[]{ point[0], point[1], point[2] };

            mP0[0] = point[0] * mScale;
            mP0[1] = point[1] * mScale;
            mP0[2] = point[2];

            drawPoint( mP0[0], mP0[1], mP0[2] );

            // Distance to the first stamp after the start point. With factor 1.0 and diameter 20,
            // it is 1 * 20 * 0.1 = 2px.
            mTailLength = mP0[2] * mDiametr * mCompactnessKoeff;
        }

        @Override
        public void nextPoint( float[] point )
        {
            mP1[0] = mPrev[0] * mScale;
            mP1[1] = mPrev[1] * mScale;
            mP1[2] = mPrev[2];

            // Each segment runs from the previous midpoint mP0, through the previous point as
            // control, to the new midpoint.
            mP2[0] = ( mPrev[0] + point[0] ) / 2 * mScale;
            mP2[1] = ( mPrev[1] + point[1] ) / 2 * mScale;
            mP2[2] = ( mPrev[2] + point[2] ) / 2;

            drawCurve( mP0, mP1, mP2 );

            // Swapping makes the new midpoint the next segment's start. The old start array is
            // reused as scratch without allocating.
            float[] temp = mP2;
            mP2 = mP0;
            mP0 = temp;

            mPrev[0] = point[0];
            mPrev[1] = point[1];
            mPrev[2] = point[2];
        }

        @Override
        public void finish()
        {
            // Passing mPrev as the current point makes the midpoint equal to the last point, so
            // the final half-segment reaches the stroke's end.
            nextPoint( mPrev );
        }

        @Override
        public void drawOnCanvas( Canvas canvas )
        {
            canvas.save();
            final float inversedScale = 1 / mScale;
            // Scaling by 1 / mScale stretches the reduced bitmap back to full size. At 0.6 the
            // factor is about 1.667.
            canvas.scale( inversedScale, inversedScale );
            mBitmapPaint.setAlpha( mPathJAlpha );
            canvas.drawBitmap( mPathBitmap, 0, 0, mBitmapPaint );
            canvas.restore();
        }

        @Override
        public int getInvalidateMargin()
        {
            // One diameter plus a pixel around the touched area covers a full-size circle's radius
            // with spare room.
            return mDiametr + 1;
        }

        private void drawCurve( float[] p0, float[] p1, float[] p2 )
        {
            final float[] coord = new float[ 2 ];

            // Stamp spacing at the curve's start and end, derived from the radius factors at p0
            // and p2.
            final float maxSize = p0[2] * mDiametr * mCompactnessKoeff;
            final float minSize = p2[2] * mDiametr * mCompactnessKoeff;

            final float curveLength = CurveHelper.getCurveLength( p0, p1, p2 );

            float x = mTailLength;

            List< Float > xList = new ArrayList< Float >();
            // Distances along the arc at which circles are stamped. The first starts at the tail
            // left by the previous segment.
            while ( x < curveLength )
            {
                xList.add( x );
                x = getNextDistance( x, maxSize, minSize, curveLength );
            }

            // The overshoot past this curve's end becomes the starting offset on the next segment.
            mTailLength = x - curveLength;

            // Converts each arc distance into the Bézier parameter t, so stamps land evenly by
            // length rather than by t.
            float[] list = CurveHelper.getTimesByDistances( xList, p0, p1, p2 );

            for ( int i = 0; i < list.length; i++ )
            {
                final float t = list[ i ];

                fillTimeCoord( t, p0, p1, p2, coord );
                // The radius factor is interpolated by arc distance from p0's factor to p2's
                // factor.
                final float koeff = getLinearFunByX( xList.get( i ), p0[ 2 ], p2[ 2 ], curveLength );
                drawPoint( coord[0], coord[1], koeff );
            }
        }

        private void drawPoint( float x, float y, float radiusKoeff )
        {
            // Radius is half the diameter times the factor and the scale. Diameter 20, factor 0.8
            // and scale 0.6 give 10 * 0.8 * 0.6 = 4.8px.
            mBitmapCanvas.drawCircle( x, y, mCurrentRadius * radiusKoeff * mScale, mPathPaint );
        }

        private void setCurrentParams( int color, int diametr, int alpha )
        {
            mCurrentColor = color;
            mCurrentDiametr = diametr;
            mCurrentAlpha = alpha;
            mPathPaint.setColor( mCurrentColor );
            // Alpha is set after the colour, because setColor also replaces the paint's alpha.
            mPathPaint.setAlpha( mCurrentAlpha );

            mCurrentRadius = (float) mCurrentDiametr / 2;
        }

        private void fillTimeCoord( float time, float[] p0, float[] p1, float[] p2, float[] result )
        {
            result[0] = getCoordByTime( time, p0[0], p1[0], p2[0] );
            result[1] = getCoordByTime( time, p0[1], p1[1], p2[1] );
        }

        private float getCoordByTime( float t, float x0, float x1, float x2 )
        {
            // Quadratic Bézier in one coordinate. For t = 0.5 with 0, 10 and 20 it returns 0.25 *
            // 0 + 0.5 * 10 + 0.25 * 20 = 10.
            return ( 1 - t ) * ( 1 - t ) * x0 + 2 * t * ( 1 - t ) * x1 + t * t * x2;
        }

        private float getNextDistance( float curPos, float maxSize, float minSize, float curveLength )
        {
            // Solves for the next position n so that the step n - c equals the average spacing at
            // c and at n. Spacing varies linearly from maxSize at 0 to minSize at curveLength.
            // With equal sizes of 2 and curveLength 10, starting at 0 gives n = 2.
            float nextPos = ( ( maxSize - minSize - 2 * curveLength ) * curPos - 2 * maxSize * curveLength ) / ( minSize - maxSize - 2
                    * curveLength );
            // Steps are at least 1px, so the stamping loop always advances and ends.
            return nextPos - curPos < 1 ? curPos + 1 : nextPos;
        }

        private float getLinearFunByX( float x, float minAnswer, float answerAt, float maxX )
        {
            final float toMinAnswerLength = maxX - x;
            final float toOtherAnswerLength = x;

            final float koeff0 = toMinAnswerLength;
            final float koeff1 = toOtherAnswerLength;
            // Weighted by distance, so x = 0 returns minAnswer and x = maxX returns answerAt. For
            // example, 1 and 0.5 over 10 at x = 4 give (6 + 2) / 10 = 0.8. Callers reach this only
            // when a stamp exists, which needs x < maxX.
            return ( koeff0 * minAnswer + koeff1 * answerAt ) / maxX;
        }
    }
}
