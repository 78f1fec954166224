/*
 * Checked exception for load failures that carries a Type category alongside the usual message and
 * cause. The nested Message enum turns categories into pairs of dialog title and message string
 * resources. Each Message constant registers the Types it covers into a shared static map, so
 * several failure types can share one dialog.
 */
package com.veltania.lg.app;

import com.veltania.lg.R;

import java.util.HashMap;
import java.util.Map;

public class LgLoadException extends Exception {

    private static final long serialVersionUID = 1L;

    public enum Type {
        SSL,
        SERVER_TEMPORARY,
        SERVER_VERSION,
        INTERNAL,
        NO_INTERNET,
        CONNECTION_ERROR,
        MEMORY
    }

    public enum Message {
        CONNECTION_ERROR (Type.CONNECTION_ERROR, R.string.dialogShareError_ConnectionTitle, R.string.dialogShareError_ConnectionMessage),
        SERVER_VERSION (Type.SERVER_VERSION, R.string.dialogShareError_VersionTitle, R.string.dialogShareError_VersionMessage),
        NO_INTERNET (Type.NO_INTERNET, R.string.dialogShareError_NoInternetTitle, R.string.dialogShareError_NoInternetMessage),
        /**
         * INTERNAL covers four types at once; with the other three constants, each of the seven
         * Types is mapped to exactly one Message.
         */
        INTERNAL (new Type [] {Type.SSL, Type.INTERNAL, Type.SERVER_TEMPORARY, Type.MEMORY}, R.string.dialogShareError_InternalTitle, R.string.dialogShareError_InternalMessage);

        private Message (Type type, int titleId, int messageId) {
            mTitleId = titleId;
            mMessageId = messageId;
            // Writes into the outer class's static map. This works because LgLoadException's
            // static initializer only creates the map and never touches Message, so the map exists
            // before any constant registers.
            msMessages.put(type, this);
        }

        private Message (Type [] types, int titleId, int messageId) {
            mTitleId = titleId;
            mMessageId = messageId;
            for (Type type : types)
                msMessages.put(type, this);
        }

        public int getTitleId() {
            return mTitleId;
        }

        public int getMessageId() {
            return mMessageId;
        }

        /**
         * Calling this static method initializes Message first, so the map is full by the time it
         * is read; only a null type returns null.
         */
        public static Message getMessageByType(Type type) {
            return msMessages.get(type);
        }

        private int mTitleId;
        private int mMessageId;

    }

    private static Map<Type, Message> msMessages = new HashMap<Type, Message>();

    private Type mType;
    public LgLoadException(String message, Type type) {
        super(message);
        mType = type;
    }

    public LgLoadException(String message, Type type, Throwable cause) {
        super(message, cause);
        mType = type;
    }

    public Type getType() {
        // Never returns null: an exception built with a null type reports INTERNAL.
        return (mType == null) ? Type.INTERNAL : mType;
    }
}
