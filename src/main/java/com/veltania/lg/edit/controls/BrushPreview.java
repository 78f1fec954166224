/*
 * Draws a live brush preview and, beside it, a strip of background tabs, each tab filled with one
 * of four textures. The preview painter and the tabs drawer are built when their view reports a
 * size, and rebuilt on every later size event. The view's shape picks a vertical or horizontal
 * variant. A touch on the tabs picks a texture and pushes its shader, offset and scale into the
 * current preview painter, then redraws the preview. Both drawers use the same shader objects, so
 * each draw pass sets a shader's local matrix before using it.
 */
package com.veltania.lg.edit.controls;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;

import com.veltania.lg.R;
import com.veltania.lg.app.Values;
import com.veltania.lg.app.graphics.PaintTools;
import com.veltania.lg.edit.BrushSettings;
import com.veltania.tools.CustomView;

import javax.annotation.Nonnull;

import org.valterio.tool.events.Listeners;

public class BrushPreview {

    /**
     * Drawable ids of the background textures. An index here is also the tab index and the index
     * into every parallel array below.
     */
    private static final int[] BGS;

    static {
        BGS = new int[]
                {R.drawable.textures_pic1x1_white, R.drawable.textures_pic1x1_black,
                        R.drawable.textures_transparent_rect, R.drawable.textures_color_rect};
    }

    /**
     * Marks the textures that are stretched to fill the view instead of tiled at native size. Only
     * the fourth entry is set; the others default to false.
     */
    private static final boolean[] SCALE;

    static {
        SCALE = new boolean[BGS.length];
        SCALE[3] = true;
    }

    private Shader[] mShaders = new Shader[BGS.length];
    /**
     * Native bitmap width of each stretched texture, or 0 to mean a scale factor of 1. The tabs
     * drawers share this array and its height twin by reference.
     */
    private int[] mSizesX = new int[BGS.length];
    private int[] mSizesY = new int[BGS.length];
    private TabsView mTabsDrawer;
    private CustomView mView;
    private CustomView mTabsView;
    private PreviewPainter mPainter;
    private BrushSettings mSettings;
    private float mDensity;

    /**
     * The shaders must exist before either view listener is installed, because both drawers read
     * them. The preview is set up before the tabs, so when both views already have a size, the new
     * tabs drawer can push its first selection into the painter.
     */
    public BrushPreview(CustomView view, CustomView tabsView, Resources res, BrushSettings settings) {
        mView = view;
        mSettings = settings;
        mTabsView = tabsView;
        mDensity = res.getDisplayMetrics().density;
        initShaders(res);
        initView(res);
        initTabsView();
    }

    /**
     * Picks the tiled background from the brush color. When red, green and blue all exceed 200 it
     * uses the second shader, otherwise the first, each with no offset and unit scale. For
     * example, 0xFFE0F0D0 gives 224, 240, 208 and selects the second. Does nothing until a painter
     * exists. It neither invalidates the view nor changes the selected tab.
     */
    public void updateBgColor() {
        if (mPainter != null) {
            int color = mSettings.getJColor();
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);
            if (red > 200 && green > 200 && blue > 200) {
                mPainter.setBgParams(mShaders[1], 0, 0, 1, 1);
            } else {
                mPainter.setBgParams(mShaders[0], 0, 0, 1, 1);
            }
        }
    }

    private void initShaders(Resources res) {
        for (int i = 0; i < BGS.length; ++i) {
            // Each id must resolve to a BitmapDrawable, or the cast throws.
            Bitmap b = ((BitmapDrawable) res.getDrawable(BGS[i])).getBitmap();
            mShaders[i] = new BitmapShader(b, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            // Only stretched textures keep their pixel size. Zero makes the scale code use a
            // factor of 1.
            if (SCALE[i]) {
                mSizesX[i] = b.getWidth();
                mSizesY[i] = b.getHeight();
            } else {
                mSizesX[i] = 0;
                mSizesY[i] = 0;
            }
        }
    }

    private void initTabsView() {
        // Rebuilds the drawer on every size event, so its orientation follows the view's current
        // shape.
        mTabsView.addListener(CustomView.Events.SIZE, new Listeners.INistener<CustomView.Params>() {
            @Override
            public void handle(@Nonnull CustomView.Params params) {
                setTabsDrawListener();
            }
        });
        // A view that is already laid out gets its drawer at once instead of waiting for the next
        // size event.
        if (mTabsView.getWidth() > 0 && mTabsView.getHeight() > 0) {
            setTabsDrawListener();
        }
        mTabsView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches before the first layout are ignored. Any event this listener receives
                // reselects the tab under its coordinates, whatever the action. Returning false
                // lets the view's own touch handling run too.
                if (mTabsDrawer != null) {
                    mTabsDrawer.handleTouch(mPainter, event.getX(), event.getY());
                    mView.invalidate();
                }
                return false;
            }
        });
    }

    private void setTabsDrawListener() {
        // A strip wider than tall gets horizontal tabs; a square or taller one gets vertical tabs.
        // A new drawer starts at tab 0, and the point (0, 0) clamps to tab 0, so the preview gets
        // that tab's background and loses any earlier selection.
        mTabsDrawer = mTabsView.getWidth() > mTabsView.getHeight() ? new HorizontalTabsView(mTabsView, mShaders, mDensity, mSizesX, mSizesY)
                : new VerticalTabsView(mTabsView, mShaders, mDensity, mSizesX, mSizesY);
        if (mPainter != null) {
            mTabsDrawer.handleTouch(mPainter, 0, 0);
        }
        mTabsView.setOnDrawListener(mTabsDrawer);
        mTabsView.invalidate();
    }

    private void initView(final Resources res) {
        mView.addListener(CustomView.Events.SIZE, new Listeners.INistener<CustomView.Params>() {
            @Override
            public void handle(@Nonnull CustomView.Params params) {
                setPreviewDrawListener(res);
            }
        });
        if (mView.getWidth() > 0 && mView.getHeight() > 0) {
            setPreviewDrawListener(res);
        }
    }

    private void setPreviewDrawListener(Resources res) {
        // The tie goes the other way here: a square preview is drawn horizontally.
        mPainter = mView.getHeight() > mView.getWidth()
                ? new VerticalBrushPreview(mSettings, mView, res) : new HorizontalBrushPreview(mSettings, mView, res);
        // Gives the new painter tab 0's background. Without a shader, a painter draws no
        // background.
        if (mTabsDrawer != null) {
            mTabsDrawer.handleTouch(mPainter, 0, 0);
        }
        mView.setOnDrawListener(mPainter);
        mView.invalidate();
    }

    /**
     * Stacks the tabs top to bottom. Each rounded rect reaches past the right edge by the corner
     * radius, so only its left corners show.
     */
    private static class VerticalTabsView extends TabsView {

        private float[] mBgOffset = new float[2];

        public VerticalTabsView(CustomView view, Shader[] shaders, float density, int[] sizesX, int[] sizesY) {
            super(view, shaders, density, sizesX, sizesY);
        }

        @Override
        protected void prepareRect(int i) {
            RectF rect = getRect();
            // Each tab gets an equal share of the padded height. Inner edges are inset by
            // mHalfInterval and the two outer edges by half the border width.
            float h = getHeight() / getTabsNumber();
            rect.left = getStartOffset(0);
            rect.right = getWidth() + getRadius();
            rect.top = h * i + getStartOffset(i) + getPaddingTop();
            rect.bottom = h * (i + 1) - getEndOffset(i) + getPaddingTop();
        }

        @Override
        protected void updatePath(Path path, int i) {
            // Traces the border line down the inner edge with a gap over the selected tab's slot.
            // It runs to getInfinity so it passes the view's far end.
            float h = getHeight() / getTabsNumber();
            float x = getWidth() - getBorderWidth() / 2;
            float ofY = getPaddingTop();
            path.moveTo(x, getStartOffset(0));
            path.lineTo(x, h * i + ofY);
            path.moveTo(x, h * (i + 1) + ofY);
            path.lineTo(x, getInfinity());
        }

        @Override
        protected int getIndex(float x, float y) {
            float h = getHeight() / getTabsNumber();
            // y is taken below the top padding, as the tab rects are, and both values are
            // truncated before dividing. For example, y=250 and h=100 with no padding give index
            // 2. A y in the padding can produce a negative index, which handleTouch clamps.
            return (int) (y - getPaddingTop()) / (int) h;
        }

        @Override
        public float[] getBgOffset() {
            // Shifts the preview background left by the tabs' padded width. The same array is
            // returned each call, so read it before calling again.
            mBgOffset[0] = -getWidth();
            mBgOffset[1] = 0;
            return mBgOffset;
        }
    }

    /**
     * Lays the tabs out left to right. Each rounded rect reaches below the bottom edge by the
     * corner radius.
     */
    private static class HorizontalTabsView extends TabsView {

        private float[] mBgOffset = new float[2];

        public HorizontalTabsView(CustomView view, Shader[] shaders, float density, int[] sizesX, int[] sizesY) {
            super(view, shaders, density, sizesX, sizesY);
        }

        @Override
        protected void prepareRect(int i) {
            RectF rect = getRect();
            // Same spacing as the vertical layout, along the padded width and shifted by the left
            // padding.
            float w = getWidth() / getTabsNumber();
            float ofX = getPaddingLeft();
            rect.left = w * i + getStartOffset(i) + ofX;
            rect.right = w * (i + 1) - getEndOffset(i) + ofX;
            rect.top = getStartOffset(0);
            rect.bottom = getHeight() + getRadius();
        }

        @Override
        protected void updatePath(Path path, int i) {
            // Unlike the vertical path, the gap is bounded by the tab rect's inset edges rather
            // than the raw slot edges.
            float w = getWidth() / getTabsNumber();
            float y = getHeight() - getBorderWidth() / 2;
            float ofX = getPaddingLeft();
            path.moveTo(getStartOffset(0), y);
            path.lineTo(w * i + getStartOffset(i) + ofX, y);
            path.moveTo(w * (i + 1) - getEndOffset(i) + ofX, y);
            path.lineTo(getInfinity(), y);
        }

        @Override
        protected int getIndex(float x, float y) {
            float w = getWidth() / getTabsNumber();
            // x is taken right of the left padding, as the tab rects are. For example, x=250 and
            // w=100 with no padding give index 2. The result is clamped by the caller.
            return (int) ((x - getPaddingLeft()) / w);
        }

        @Override
        public float[] getBgOffset() {
            // Shifts the preview background up by the tabs' padded height. The returned array is
            // reused on every call.
            mBgOffset[0] = 0;
            mBgOffset[1] = -getHeight();
            return mBgOffset;
        }
    }

    /**
     * Common tab drawing. Subclasses supply the rect, border path, touch index and background
     * offset for their orientation.
     */
    private static abstract class TabsView implements Listeners.INistener<CustomView.Params> {

        private Paint mPaint = PaintTools.createPathPaint();
        private Paint mBitmapPaint = PaintTools.createBitmapPaint();

        private RectF mRect = new RectF();
        private Path mPath = new Path();

        private CustomView mView;
        private Shader[] mShaders;
        private int[] mSizesX;
        private int[] mSizesY;

        private float mRadius;
        private float mBorderWidth;
        private float mHalfInterval;

        /**
         * With a zero border width, the outline stroke in handle is skipped and the strip's outer
         * edge offsets are zero. Radius and interval are scaled by density.
         */
        private static final float BORDER_WIDTH = 0;
        private static final float RADIUS = 6;
        private static final float HALF_INTERVAL = 1;

        public TabsView(CustomView view, Shader[] shaders, float density, int[] sizesX, int[] sizesY) {
            mView = view;
            mShaders = shaders;
            mSizesX = sizesX;
            mSizesY = sizesY;

            mRadius = RADIUS * density;
            mBorderWidth = BORDER_WIDTH;
            mHalfInterval = HALF_INTERVAL * density;

            mPaint.setColor(0xffaaaaaa);
            mPaint.setStrokeWidth(mBorderWidth);

            // This runs the subclass's updatePath before the subclass constructor body. That works
            // because updatePath reads only the fields assigned above.
            setSelected(0);
        }

        @Override
        public void handle(@Nonnull CustomView.Params value) {
            // For each tab: set its rect, scale its shader so a stretched texture spans the whole
            // tabs view, and fill the rounded rect. For example, a 50-px texture in a 300-px-wide
            // view gets sx = 6.
            for (int i = 0; i < mShaders.length; ++i) {
                prepareRect(i);
                // The matrix is set on every draw because the preview painter sets its own matrix
                // on these same shader objects.
                Matrix m = new Matrix();
                float sx = mSizesX[i] == 0 ? 1 : (float) mView.getWidth() / mSizesX[i];
                float sy = mSizesY[i] == 0 ? 1 : (float) mView.getHeight() / mSizesY[i];
                float[] values = new float[] {sx, 0, 0, 0, sy, 0, 0, 0, 1};
                m.setValues(values);
                mShaders[i].setLocalMatrix(m);
                mBitmapPaint.setShader(mShaders[i]);
                value.canvas.drawRoundRect(mRect, mRadius, mRadius, mBitmapPaint);
                if (mBorderWidth > 0) {
                    value.canvas.drawRoundRect(mRect, mRadius, mRadius, mPaint);
                }
            }
            // The border path is drawn last, so it lies over the tab fills.
            value.canvas.drawPath(mPath, mPaint);
        }

        /**
         * Clamps the raw index to 0..tabs-1, so a touch outside the tab area selects the nearest
         * end tab. With four tabs, 5 becomes 3 and -1 becomes 0.
         */
        public void handleTouch(PreviewPainter view, float x, float y) {
            int i = getIndex(x, y);
            if (i >= getTabsNumber()) {
                i = getTabsNumber() - 1;
            }
            if (i < 0) {
                i = 0;
            }
            changeSelectedIndex(i, view);
        }

        private void changeSelectedIndex(int i, PreviewPainter view) {
            // Uses the same scale as handle, so a stretched texture appears at the same scale in
            // the preview as in its tab.
            float sx = mSizesX[i] == 0 ? 1 : (float) mView.getWidth() / mSizesX[i];
            float sy = mSizesY[i] == 0 ? 1 : (float) mView.getHeight() / mSizesY[i];
            float[] bgOffset = getBgOffset();
            view.setBgParams(getShaders()[i], bgOffset[0], bgOffset[1], sx, sy);
            setSelected(i);
        }

        protected RectF getRect() {
            return mRect;
        }

        protected Shader[] getShaders() {
            return mShaders;
        }

        protected int getTabsNumber() {
            return mShaders.length;
        }

        protected float getRadius() {
            return mRadius;
        }

        protected float getBorderWidth() {
            return mBorderWidth;
        }

        protected float getPaddingTop() {
            return mView.getPaddingTop();
        }

        protected float getPaddingLeft() {
            return mView.getPaddingLeft();
        }


        /**
         * Width inside the padding; the tab slots divide this span.
         */
        protected float getWidth() {
            return mView.getWidth() - mView.getPaddingLeft() - mView.getPaddingRight();
        }


        protected float getHeight() {
            return mView.getHeight() - mView.getPaddingTop() - mView.getPaddingBottom();
        }

        /**
         * The first tab's leading edge and the last tab's trailing edge are inset by half the
         * border width. Inner edges are inset by mHalfInterval, leaving a gap of twice that
         * between neighbours.
         */
        protected float getStartOffset(int i) {
            return i <= 0 ? mBorderWidth / 2 : mHalfInterval;
        }

        protected float getEndOffset(int i) {
            return i >= mShaders.length - 1 ? mBorderWidth / 2 : mHalfInterval;
        }

        /**
         * Rebuilds the border path with its gap at tab i and redraws the tabs view.
         */
        private void setSelected(int i) {
            mPath.reset();
            updatePath(mPath, i);
            mView.invalidate();
        }

        /**
         * A length at least as large as either view dimension, so the border line always reaches
         * the far edge.
         */
        protected float getInfinity() {
            return Math.max(mView.getWidth(), mView.getHeight());
        }

        protected abstract void updatePath(Path path, int i);

        protected abstract void prepareRect(int i);


        /**
         * @return index of the tab under the point, not yet clamped to the tabs range
         */
        protected abstract int getIndex(float x, float y);

        /**
         * @return offsetX, offsetY of background bitmap shader in preview
         */
        protected abstract float[] getBgOffset();
    }

    /**
     * Draws the preview: an optional tiled background over the whole canvas, then a sample dot and
     * stroke in the brush's color, alpha and diameter.
     */
    private static abstract class PreviewPainter implements Listeners.INistener<CustomView.Params> {

        Path mPath = new Path();
        Paint mPaint = PaintTools.createPathPaint();
        Bitmap mBackground;
        Shader mShader;
        Paint mBitmapPaint = PaintTools.createBitmapPaint();
        Matrix mMatrix = new Matrix();
        BrushSettings mSettings;
        CustomView mView;
        Resources mRes;

        PreviewPainter(BrushSettings settings, CustomView view, Resources res) {
            mSettings = settings;
            mView = view;
            mRes = res;
        }

        /**
         * The background is scaled first, then moved by the offset.
         */
        public void setBgParams(Shader shader, float offsetX, float offsetY, float scaleX, float scaleY) {
            mShader = shader;
            // Because of preScale, a texture point (10, 10) with scale 2 and offset (-100, 0)
            // lands at (-80, 20).
            mMatrix.setTranslate(offsetX, offsetY);
            mMatrix.preScale(scaleX, scaleY);
        }

        @Override
        public void handle(@Nonnull CustomView.Params value) {
            // No background is drawn until setBgParams has been called.
            if (mShader != null) {
                mShader.setLocalMatrix(mMatrix);
                mBitmapPaint.setShader(mShader);
                value.canvas.drawPaint(mBitmapPaint);
            }
            mPaint.setColor(mSettings.getJColor());
            mPaint.setAlpha(mSettings.getJAlpha());
            // The inset from the view edges is five eighths of the largest brush diameter. The gap
            // before the stroke is the larger of 1.25 times the diameter or the diameter plus 10.
            // Diameter 20 gives max(25, 30) = 30; diameter 60 gives max(75, 70) = 75.
            float padding = Values.getMaxDiametr(mRes) * 5 / 8f;
            float interval = Math.max(mSettings.getDiametr() * 10 / 8f, mSettings.getDiametr() + 10);
            drawShape(value.canvas, padding, interval, mRes);
        }

        protected abstract void drawShape(Canvas canvas, float padding, float interval, Resources res);

        // Draws a dot, then a wavy stroke from the begin point to the end point.
        protected static void drawViewShape(Canvas canvas, Paint paint, Path path, float circleX,
                                            float circleY, float beginX, float beginY, float endX,
                                            float endY, float currentDiametr, Resources res) {
            // The dot's radius is half the diameter and the stroke width is the full diameter, so
            // both show the same thickness.
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(circleX, circleY, currentDiametr / 2, paint);
            float x = endX - beginX;
            float y = endY - beginY;
            // Begin and end must differ, or the zero length makes the unit normal NaN.
            float length = (float) Math.sqrt(x * x + y * y);
            float nx = -y / length;
            float ny = x / length;
            float ofs = Values.getMaxDiametr(res) * 2 / 3;
            // Two cubics meet at the midpoint. Their off-line control points, at one third and two
            // thirds, are pushed to opposite sides of the line by two thirds of the largest
            // diameter, which makes an S-curve.
            float x1 = beginX + x / 4;
            float y1 = beginY + y / 4;
            float x2 = x / 3 + beginX + nx * ofs;
            float y2 = y / 3 + beginY + ny * ofs;
            float x3 = beginX + x / 2;
            float y3 = beginY + y / 2;
            float x4 = 2 * x / 3 + beginX - nx * ofs;
            float y4 = 2 * y / 3 + beginY - ny * ofs;
            float x5 = beginX + 3 * x / 4;
            float y5 = beginY + 3 * y / 4;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(currentDiametr);
            path.reset();
            path.moveTo(beginX, beginY);
            path.cubicTo(x1, y1, x2, y2, x3, y3);
            path.cubicTo(x4, y4, x5, y5, endX, endY);
            canvas.drawPath(path, paint);
        }
    }

    public static class VerticalBrushPreview extends PreviewPainter {

        public VerticalBrushPreview(BrushSettings settings, CustomView view, Resources res) {
            super(settings, view, res);
        }

        @Override
        protected void drawShape(Canvas canvas, float padding, float interval, Resources res) {
            // Dot at top center, inset by the padding. The stroke starts one interval below it and
            // ends the padding's distance above the bottom.
            float y = padding;
            int x = mView.getWidth() / 2;
            float y1 = y + interval;
            float y3 = mView.getHeight() - padding;
            drawViewShape(canvas, mPaint, mPath, x, y, x, y1, x, y3, mSettings.getDiametr(), res);
        }
    }

    public static class HorizontalBrushPreview extends PreviewPainter {

        public HorizontalBrushPreview(BrushSettings settings, CustomView view, Resources res) {
            super(settings, view, res);
        }

        @Override
        protected void drawShape(Canvas canvas, float padding, float interval, Resources res) {
            // Dot at middle left, inset by the padding. The stroke starts one interval to its
            // right and ends the padding's distance before the right edge.
            float x = padding;
            int y = mView.getHeight() / 2;
            float x2 = x + interval;
            float x3 = mView.getWidth() - padding;
            drawViewShape(canvas, mPaint, mPath, x, y, x2, y, x3, y, mSettings.getDiametr(), res);
        }
    }

}
