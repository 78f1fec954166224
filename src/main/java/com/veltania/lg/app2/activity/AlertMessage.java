/*
 * An unchanging pair of string resource ids: a title and a message for an alert.
 */
package com.veltania.lg.app2.activity;

public class AlertMessage {
	public AlertMessage(int titleId, int messageId) {
		mTitleId = titleId;
		mMessageId = messageId;
	}
	
	public int getTitleId() {
		return mTitleId;
	}
	
	public int getMessageId() {
		return mMessageId;
	}
	
	private int mTitleId;
	private int mMessageId;
}
