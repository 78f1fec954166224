/*
 * Carries a failure category, Type, along with the message and cause, so callers can react by kind
 * of failure. The Downloader shown raises only SERVER_TEMPORARY, CONNECTION_ERROR and INTERNAL.
 */
package com.veltania.lg.app.loader;

public class DownloaderException extends Exception {

    private static final long serialVersionUID = 1L;

    public enum Type {
        SSL,
        SERVER_TEMPORARY,
        SERVER_VERSION,
        INTERNAL,
        NO_INTERNET,
        CONNECTION_ERROR,
        MEMORY,
    }

    private Type mType;

    public DownloaderException(String detailMessage, Type type) {
        super(detailMessage);
        mType = type;
    }

    public DownloaderException(String detailMessage, Type type, Throwable throwable) {
        super(detailMessage, throwable);
        mType = type;
    }

    public Type getType() {
        return mType;
    }
}
