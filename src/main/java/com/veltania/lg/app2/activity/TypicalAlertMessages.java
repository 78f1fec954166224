/*
 * Shared alerts for connection failure, no internet and internal error. Each pairs title and
 * message string resource ids, matching the parameters of showErrorAlert.
 */
package com.veltania.lg.app2.activity;

import com.veltania.lg.R;

public final class TypicalAlertMessages {		
	public static final AlertMessage CONNECTION_ERROR = new AlertMessage(
			R.string.dialogShareError_ConnectionTitle,
			R.string.dialogShareError_ConnectionMessage);
	
	public static final AlertMessage NO_INTERNET = new AlertMessage(
			R.string.dialogShareError_NoInternetTitle,
			R.string.dialogShareError_NoInternetMessage);
	
	public static final AlertMessage INTERNAL = new AlertMessage(
			R.string.dialogShareError_InternalTitle,
			R.string.dialogShareError_InternalMessage);
}
