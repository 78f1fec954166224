/*
 * Storage contract for gallery views: between open and close it lists external and internal LG
 * entries, loads preview bitmaps or their raw bytes by action id, and stores a rotation index per
 * LG.
 */
package com.veltania.lg.app.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcelable;

import java.util.List;

import javax.annotation.Nonnull;

public interface IGalleryStorage {
    void open() throws StorageException;
    void close();

    /**
     * Get list of external lgs
     */
    @Nonnull
    List<ILgInfo> getListOfExternalLgs();

    @Nonnull
    List<ILgInfo> getListOfInternalLgs();
    byte[] getBitmapBytesByActId(long actId);
    
    Bitmap getBitmapByActId(long actId, BitmapFactory.Options options);
    @Deprecated
    Bitmap getBitmapByLgId(String lgId, BitmapFactory.Options options);

    void setLgRotation(String lgId, int rotationIndex);

    /**
     * Comparable so lists can be sorted, Parcelable so entries can travel in Android bundles and
     * intents.
     */
    interface ILgInfo extends Comparable<ILgInfo>, Parcelable {
        long getAbId();

        String getLgId();

        long getModified();

        int getRotationIndex();

        void setRotationIndex(int rotationIndex);
    }
}
