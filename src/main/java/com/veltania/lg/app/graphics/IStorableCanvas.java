/*
 * Joins drawing, saving, copying and size reporting in one type.
 */
package com.veltania.lg.app.graphics;

public interface IStorableCanvas extends ILGCanvas, IPNGSaver, ISize {
}
