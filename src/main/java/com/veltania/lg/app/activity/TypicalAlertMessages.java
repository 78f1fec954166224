package com.veltania.lg.app.activity;

import com.veltania.lg.R;

/**
 * Typical messages for alert windows.
 */
public final class TypicalAlertMessages {

    /**
     * Message for 'No connection' error.
     */
    public static final AlertMessage CONNECTION_ERROR =
            new AlertMessage(R.string.dialogShareError_ConnectionTitle,
            R.string.dialogShareError_ConnectionMessage);

    /**
     * Message for 'No internet' error.
     */
    public static final AlertMessage NO_INTERNET =
            new AlertMessage(R.string.dialogShareError_NoInternetTitle,
            R.string.dialogShareError_NoInternetMessage);

    /**
     * Message for 'Internal error'.
     */
    public static final AlertMessage INTERNAL =
            new AlertMessage(R.string.dialogShareError_InternalTitle,
            R.string.dialogShareError_InternalMessage);

}
