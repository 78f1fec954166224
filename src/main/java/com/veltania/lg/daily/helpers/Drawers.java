/*
 * Renders decoded actions onto an Android Canvas through the IDrawer constants that DecodingJava
 * attaches to each action. Every drawer reuses one static Paint, and strokes reuse one static
 * Path, instead of allocating per call. Brush strokes are drawn up to a given number of points
 * (frames). When the same data object is drawn again with at least as many frames, the cached path
 * is extended instead of rebuilt, using lastDrawnFrames and lastDrawnActionData.
 */
package com.veltania.lg.daily.helpers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners.INistener;

public class Drawers {

    /**
     * Dispatches to the drawer stored with the action. Circle and rectangle drawers ignore frames.
     */
    public static void draw(@Nonnull InAppDataJava.Action action, @Nonnull Canvas canvas, int frames) {
        action.drawer.draw(action.data, canvas, frames);
    }

    @Nonnull
    private static Paint createPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }

    @Nonnull
    private static final Path path = new Path();
    @Nonnull
    private static Path getPath() {
        return path;
    }

    @Nonnull
    private static final Paint paint = createPaint();

    @Nonnull
    private static Paint getPaintWithColor(int lgColor, int lgAlpha) {
        paint.setColor(lgColor);
        // Alpha is a percentage scaled to 0-255, with integer division: 50 gives 127, and 100
        // gives 255.
        paint.setAlpha(lgAlpha * 255 / 100);
        return paint;
    }

    @Nonnull
    private static Paint getFillPaint(int lgColor, int lgAlpha) {
        Paint paint = getPaintWithColor(lgColor, lgAlpha);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    @Nonnull
    private static Paint getStrokePaint(int lgColor, int lgAlpha, int width) {
        Paint paint = getPaintWithColor(lgColor, lgAlpha);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        return paint;
    }

    private static void drawCircle(InAppDataJava.CircleActionData data, Canvas canvas) {
        // The radius is half the diameter as a float, so a diameter of 7 draws a radius of 3.5.
        // The circle is filled, not stroked.
        canvas.drawCircle(data.x, data.y, data.bd.diametr / 2.f, getFillPaint(data.bd.lgColor, data.bd.lgAlpha));
    }

    private static void drawCurve(InAppDataJava.BrushActionData data, Canvas canvas, int frames) {
        // Curves are drawn exactly like regular strokes, as straight segments between points.
        drawRegular(data, canvas, frames);
    }

    private static void drawRegular(InAppDataJava.BrushActionData data, Canvas canvas, int frames) {
        // At least two points are needed for a segment, so 0 or 1 frames draw nothing and leave
        // the cached path state untouched.
        if (frames <= 1) {
            return;
        }

        if (frames > data.getLength()) {
            frames = data.getLength();
        }

        Paint paint = getStrokePaint(data.bd.lgColor, data.bd.lgAlpha, data.bd.diametr);
        Path path = getPath();
        // Incremental case: same data object and no fewer frames than last time. Only the points
        // from lastDrawnFrames up to frames are appended with lineTo. Otherwise the path is reset,
        // started with moveTo at point 0, and extended with lineTo from point 1.
        if (frames >= lastDrawnFrames && data == lastDrawnActionData) {
            phLineTo.setPath(path);
            data.foreach(phLineTo, lastDrawnFrames, frames);
        } else {
            path.reset();
            phMoveTo.setPath(path);
            phLineTo.setPath(path);
            data.foreach(phMoveTo, 0, 1);
            data.foreach(phLineTo, 1, frames);
        }

        // Draws the whole accumulated path each time, not only the new segments, then records what
        // the path now holds for the next call's incremental check.
        canvas.drawPath(path, paint);
        lastDrawnFrames = frames;
        lastDrawnActionData = data;
    }

    private static void drawRectangle(InAppDataJava.RectangleActionData data, Canvas canvas) {
        // point gives the top-left corner and size the extent, so the right and bottom edges are
        // computed by adding size to point. The rectangle is filled.
        int x1 = data.point.w;
        int y1 = data.point.h;
        int x2 = x1 + data.size.w;
        int y2 = y1 + data.size.h;
        canvas.drawRect(x1, y1, x2, y2, getFillPaint(data.lgColor, data.lgAlpha));
    }

    /**
     * Adapts a point callback to Path.moveTo. setPath must be called before the handler is used,
     * and the point arrives as {x, y}.
     */
    private static class PointHandlerMoveTo implements INistener<int[]> {

        private Path path;

        public void setPath(@Nonnull Path path) {
            this.path = path;
        }

        @Override
        public void handle(@Nonnull int[] point) {
            path.moveTo(point[0], point[1]);
        }

    }

    private static class PointHandlerLineTo implements INistener<int[]> {

        private Path path;

        public void setPath(@Nonnull Path path) {
            this.path = path;
        }

        @Override
        public void handle(@Nonnull int[] point) {
            path.lineTo(point[0], point[1]);
        }

    }

    @Nonnull
    private static final PointHandlerLineTo phLineTo = new PointHandlerLineTo();
    @Nonnull
    private static final PointHandlerMoveTo phMoveTo = new PointHandlerMoveTo();

    /**
     * Frame count held by the shared path after the last drawRegular call; it starts at 0.
     */
    private static int lastDrawnFrames;
    @Nullable
    private static InAppDataJava.IActionData lastDrawnActionData;

    @Nonnull
    public static final InAppDataJava.IDrawer DRAWER_CIRCLE = new InAppDataJava.IDrawer() {
        @Override
        public void draw(@Nonnull InAppDataJava.IActionData data, @Nonnull Canvas canvas, int frames) {
            drawCircle((InAppDataJava.CircleActionData) data, canvas); // FIXME no casts
        }
    };

    @Nonnull
    public static final InAppDataJava.IDrawer DRAWER_CURVE = new InAppDataJava.IDrawer() {
        @Override
        public void draw(@Nonnull InAppDataJava.IActionData data, @Nonnull Canvas canvas, int frames) {
            drawCurve((InAppDataJava.BrushActionData) data, canvas, frames); // FIXME no casts
        }
    };

    @Nonnull
    public static final InAppDataJava.IDrawer DRAWER_REGULAR = new InAppDataJava.IDrawer() {
        @Override
        public void draw(@Nonnull InAppDataJava.IActionData data, @Nonnull Canvas canvas, int frames) {
            drawRegular((InAppDataJava.BrushActionData) data, canvas, frames); // FIXME no casts
        }
    };

    @Nonnull
    public static final InAppDataJava.IDrawer DRAWER_RECTANGLE = new InAppDataJava.IDrawer() {
        @Override
        public void draw(@Nonnull InAppDataJava.IActionData data, @Nonnull Canvas canvas, int frames) {
            drawRectangle((InAppDataJava.RectangleActionData) data, canvas); // FIXME no casts
        }
    };
    
}
