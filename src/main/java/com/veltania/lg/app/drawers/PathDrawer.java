/*
 * Draws a brush action as a stroked Android Path, on top of MovesDrawer's incremental point
 * feeding. A single PathBuilder acts as both the path builder and the path drawer. It takes its
 * paint color, alpha and width from the BrushAction and hands each segment to an injected
 * ILineToBuilder, so subclasses choose how points are joined.
 */
package com.veltania.lg.app.drawers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.veltania.lg.app.Values;
import com.veltania.lg.app.graphics.PaintTools;
import com.veltania.lg.app.storage.model.BrushAction;
import com.veltania.lg.app.storage.model.IAction;

public class PathDrawer extends MovesDrawer implements IDrawer {
    private PathBuilder mPathBuilder;
    private BrushAction mBrushAction;

    public PathDrawer(ILineToBuilder lineToBuilder) {
        mPathBuilder = new PathBuilder(lineToBuilder);
    }

    @Override
    public void setAction(IAction action) throws DrawerException {
        if (!(action instanceof BrushAction)) {
            throw new DrawerException(DrawerException.INCORRECT_ACTION_TYPE);
        }
        // Stored before super.setAction because the superclass calls back into
        // configureInternalObjectsByChildClassByCurrentAction, which reads this field.
        mBrushAction = (BrushAction) action;
        super.setAction(action);
    }

    @Override
    protected void configureInternalObjectsByChildClassByCurrentAction() {
        mPathBuilder.configureByAction(mBrushAction);
    }

    @Override
    protected IPathDrawer getPathDrawer() {
        return mPathBuilder;
    }

    @Override
    protected IPathBuilder getPathBuilder() {
        return mPathBuilder;
    }

    protected interface ILineToBuilder {
        void lineTo(Path path, float[] prev, float[] cur);
    }

    private static class PathBuilder implements IPathBuilder, IPathDrawer {

        private ILineToBuilder mLineToBuilder;
        private Paint mPaint;
        private Path mPath = new Path();
        private float[] mPrev;
        private boolean mIsSinglePoint;
        private int mRadius;

        public PathBuilder(ILineToBuilder lineToBuilder) {
            mLineToBuilder = lineToBuilder;
            mPaint = PaintTools.createPathPaint();
        }

        public void configureByAction(BrushAction brushAction) {

            mPaint.setColor(Values.convertLGColorToJColor(brushAction.getLGColor()));
            mPaint.setAlpha(Values.convertLGAlphaToJAlpha(brushAction.getLGAlpha()));
            mPaint.setStrokeWidth(brushAction.getDiametr());
            // Integer division, so a diameter of 9 gives a radius of 4 for the single-point
            // circle.
            mRadius = brushAction.getDiametr()/2;
        }

        @Override
        public void startPoint(float[] c) {
            mPath.reset();
            mPath.moveTo(c[0], c[1]);
            mPrev = new float[]{c[0], c[1]};
            // Stays true until a second distinct point arrives, so a tap without movement is drawn
            // as a dot.
            mIsSinglePoint = true;

        }

        @Override
        public void nextPoint(float[] c) {
            mLineToBuilder.lineTo(mPath, mPrev, c);
            mPrev[0] = c[0];
            mPrev[1] = c[1];

            mIsSinglePoint = false;
        }

        @Override
        public void finish() {
            nextPoint(mPrev);
        }

        @Override
        public void drawOnCanvas(Canvas canvas) {
            // A lone point is painted as a filled circle, and the style is switched back to STROKE
            // afterwards so later path draws stay outlines.
            if(!mIsSinglePoint) {
                canvas.drawPath(mPath, mPaint);
            }else{
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(mPrev[0], mPrev[1], mRadius, mPaint);
                mPaint.setStyle(Paint.Style.STROKE);
            }
        }

        @Override
        public int getInvalidateMargin() {
            // Stroke width is truncated and one is added, so a width of 9 gives a margin of 10
            // pixels around each point.
            return (int) mPaint.getStrokeWidth() + 1;
        }
    }


}
