package com.veltania.lg.app.storage;

import android.graphics.Bitmap;

import com.veltania.tools.errors.OutOfMemoryException;

import javax.annotation.Nonnull;

import org.valterio.tool.bcops.ICancelledInfo;

/**
 * Storage used by the block guide; open must succeed before other calls, and close ends the
 * session.
 */
public interface IBlockGuideStorage {
    void open() throws StorageException;
    void close();

    long createLg(byte[] internalAddons);
    boolean isLgExists(long lgId);

    /**
     * Get list of actions from storage
     * @param lgId id of lg
     * @param inInd index of first action for return
     * @param endInd index after the last action for return
     * @return block of actions
     */
    ActionsBlock getActionBlock(long lgId, int inInd, int endInd, boolean withBitmap, boolean saveEncoded,
        boolean onlyOneBlock, ICancelledInfo ci);
    
    /**
     * Stores the actions of block for lgId in blocks of blocksSize actions, rendering snapshots at
     * the given LG and snapshot sizes; rendering can throw OutOfMemoryException.
     */
    void saveLastActions(long lgId, @Nonnull ActionsBlock block, int blocksSize, int lgWidth, int lgHeight,
        int snapWidth, int snapHeight) throws OutOfMemoryException;

    Bitmap getBitmapByLgId(long lgId);
    
    void deleteLg(long lgId);

    LgData getLgDataByLgId(long lgId);

    void setLgParams(long lgId, String serverId, boolean isExternal);
    void setInternalAddons(long lgId, byte[] internalAddons);
    
    /**
     * Copy lg from other lg in db
     * @param lgId source lg id
     * @return id of new lg
     */
    long copyLg(long lgId, ICancelledInfo ci);
    
    /**
     * Plain holder for one LG row's fields.
     */
    static class LgData {
        public long lgId;
        public byte[] internalAddons;
        public int length;
        public int actionsNumber;
        public int defSpeed;
        public String serverId;
        public boolean isExternal;
    }
}
