package com.veltania.lg.app.services2;

import org.valterio.tool.bcops.ICancelledInfo;

/**
 * ICancelledInfo which also has acceptCancel(), which must be used in the end of the operation cancel processing
 * @see org.valterio.tool.bcops.ICancelledInfo
 */
public interface IOpCancelledInfo extends ICancelledInfo {
	/**
	 * Notify service, what operation was cancelled.
	 * This function must be called from the task due to run
	 * instead of return cancelled resul
	 */
	void acceptCancel();
}
