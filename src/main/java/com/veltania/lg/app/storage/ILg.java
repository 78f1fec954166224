/*
 * LG with a size from ISize plus a numeric id and a rotation index.
 */
package com.veltania.lg.app.storage;

import com.veltania.lg.app.graphics.ISize;

public interface ILg extends ISize {
    long getLgId();
    int getRotationIndex();
}
