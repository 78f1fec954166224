/*
 * Storage contract for building an LG record step by step. It covers creating one or finding it by
 * server id, adding action blocks and snapshots, setting parameters and internal addons, and
 * deleting it.
 */
package com.veltania.lg.app.storage;

import com.veltania.lg.app.tools.IWriteable;

import javax.annotation.Nonnull;

public interface IDecoderStorage {
    long createLg();
    long getLgIdByServerId(String serverId);
    long addActionsBlock(long lgId, ActionsBlock actionsBlock);
    boolean addSnapshot(long lgId, @Nonnull IWriteable snapshot);
    void setLgParams(long lgId, String serverId, boolean isExternal);
    void setInternalAddons(long lgId, byte[] internalAddons);
    
    /**
     * Delete lg from storage
     * @param lgId id of lg
     */
    void deleteLg(long lgId);
}
