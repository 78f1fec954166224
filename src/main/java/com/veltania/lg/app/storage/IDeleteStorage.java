/*
 * Storage contract for deleting an LG or hiding it, used between open and close.
 */
package com.veltania.lg.app.storage;

public interface IDeleteStorage {
    void open() throws StorageException;
    void close();
    void deleteLg(long lgId);
    void makeLgInvisible(long lgId);
}
