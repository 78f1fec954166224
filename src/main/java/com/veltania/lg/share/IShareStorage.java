/*
 * Storage operations the share code uses. Callers open and close the storage around their work,
 * look up a graffiti's bitmap or data by id, encode its actions while reporting progress, and
 * write a public PNG or .lgr file, getting back the written file's path.
 */
package com.veltania.lg.share;

import android.graphics.Bitmap;

import com.veltania.lg.app.storage.ByteBuffer;
import com.veltania.lg.app.storage.IBlockGuideStorage;
import com.veltania.lg.app.storage.StorageException;

import javax.annotation.Nonnull;

import org.valterio.tool.events.Listeners;

public interface IShareStorage {

    void open() throws StorageException;

    void close();

    Bitmap getBitmapByLgId(long lgId);

    IBlockGuideStorage.LgData getLgDataByLgId(long lgId);

    void setServerId(long lgId, @Nonnull String path);

    ByteBuffer encodeActions(long lgId,
            Listeners.IListenerInt progressListener);

    /**
     * SaveAsImageActivity treats a null return as a failed save and shows an error toast.
     */
    String publicPng(long lgId);

    String publicLgr(@Nonnull String fileName,
            @Nonnull ByteBuffer saveInLgr);
}
