/*
 * Checked exception for storage failures, carrying a message; two shared message texts are
 * provided as constants.
 */
package com.veltania.lg.app.storage;

public class StorageException extends Exception {
    private static final long serialVersionUID = 1L;
    public static final String CLOSED_FOREFER = "Storage was closed forever";
    public static final String CANT_CREATE_WRITABLE = "Can't create writeable storage";
    
    public StorageException(String mes) {
        super(mes);
    }
}
