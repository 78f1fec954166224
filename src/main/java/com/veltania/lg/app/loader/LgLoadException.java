/*
 * Pairs a load failure with a DownloaderException.Type, and through the Message enum maps each
 * type to title and message string resources for an error dialog. Each Message constant registers
 * its types in a static map when the enum is initialized, and getMessageByType reads that map.
 */
package com.veltania.lg.app.loader;

import com.veltania.lg.R;

import java.util.HashMap;
import java.util.Map;

public class LgLoadException extends Exception {

    private static final long serialVersionUID = 1L;

    public enum Message {

        CONNECTION_ERROR(DownloaderException.Type.CONNECTION_ERROR, R.string.dialogShareError_ConnectionTitle, R.string.dialogShareError_ConnectionMessage),
        SERVER_VERSION(DownloaderException.Type.SERVER_VERSION, R.string.dialogShareError_VersionTitle, R.string.dialogShareError_VersionMessage),
        NO_INTERNET(DownloaderException.Type.NO_INTERNET, R.string.dialogShareError_NoInternetTitle, R.string.dialogShareError_NoInternetMessage),
        /**
         * INTERNAL collects the four remaining types, so all seven Type values are registered and
         * getMessageByType finds a Message for each.
         */
        INTERNAL(new DownloaderException.Type[]{
                DownloaderException.Type.SSL,
                DownloaderException.Type.INTERNAL,
                DownloaderException.Type.SERVER_TEMPORARY,
                DownloaderException.Type.MEMORY,
        }, R.string.dialogShareError_InternalTitle, R.string.dialogShareError_InternalMessage);

        private int mTitleId;
        private int mMessageId;

        Message(DownloaderException.Type type, int titleId, int messageId) {
            mTitleId = titleId;
            mMessageId = messageId;
            // The map lives in the outer class because an enum constructor may not read the enum's
            // own non-constant static fields. Touching it here initializes LgLoadException first,
            // so the map exists before any put.
            msMessages.put(type, this);
        }

        Message(DownloaderException.Type[] types, int titleId, int messageId) {
            mTitleId = titleId;
            mMessageId = messageId;
            for (DownloaderException.Type type : types) {
                msMessages.put(type, this);
            }
        }

        public int getTitleId() {
            return mTitleId;
        }

        public int getMessageId() {
            return mMessageId;
        }

        public static Message getMessageByType(DownloaderException.Type type) {
            return msMessages.get(type);
        }
    }

    private static Map<DownloaderException.Type, Message> msMessages = new HashMap<>();

    private DownloaderException.Type mType;

    public LgLoadException(String detailMessage, DownloaderException.Type type) {
        super(detailMessage);
        mType = type;
    }

    public LgLoadException(String detailMessage, DownloaderException.Type type, Throwable throwable) {
        super(detailMessage, throwable);
        mType = type;
    }

    public DownloaderException.Type getType() {
        // A null type falls back to INTERNAL, which getMessageByType maps to the generic
        // internal-error strings.
        return mType == null ? DownloaderException.Type.INTERNAL : mType;
    }
}
