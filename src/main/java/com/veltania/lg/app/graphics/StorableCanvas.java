/*
 * Gives storable canvases shared ways to copy themselves into a new transparent canvas of the same
 * pixel size, plain or scaling, by appending this canvas's content. It also writes a bitmap out as
 * PNG or JPEG.
 */
package com.veltania.lg.app.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.veltania.tools.errors.OutOfMemoryException;

import java.io.OutputStream;

import javax.annotation.Nonnull;

public abstract class StorableCanvas implements IStorableCanvas {

    @Override
    @Nonnull
    public BitmapCanvas getMutableCopy() throws OutOfMemoryException {
        BitmapCanvas c = new BitmapCanvas(getWidth(), getHeight(), Color.TRANSPARENT);
        c.appendLGCanvas(this);
        return c;
    }

    @Override
    public ScaleBitmapCanvas getScaleMutableCopy() throws OutOfMemoryException {
        // The scale of this copy is left for the caller to set, as ScaleCanvasTool does right
        // after this call.
        ScaleBitmapCanvas c = new ScaleBitmapCanvas(getWidth(), getHeight(), Color.TRANSPARENT);
        c.appendLGCanvas(this);
        return c;
    }

    protected void savePNG(Bitmap bitmap, OutputStream out) {
        // PNG is lossless, so Android ignores the quality of 100 here; JPEG below uses quality 80.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }

    protected void saveJPG(Bitmap bitmap, OutputStream out) {
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
    }
}
