/*
 * Writes pixels to a stream as PNG or JPG and produces constant or mutable copies; making a
 * mutable copy may fail for lack of memory.
 */
package com.veltania.lg.app.graphics;

import com.veltania.tools.errors.OutOfMemoryException;

import java.io.OutputStream;

import javax.annotation.Nonnull;

public interface IPNGSaver {


    void savePNG(OutputStream out);

    void saveJPG(OutputStream out);


    IBitmapCanvas getConstCopy();

    @Nonnull
    BitmapCanvas getMutableCopy() throws OutOfMemoryException;

    ScaleBitmapCanvas getScaleMutableCopy() throws OutOfMemoryException;
}
