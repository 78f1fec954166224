/*
 * Synchronous task run on the caller's thread: execute passes the first parameter to processInBg.
 * Cancel checks and acknowledgement are delegated to the IOpCancelledInfo given to init. Progress
 * from getProgressListener goes straight to the handler as a percentage message.
 */
package com.veltania.lg.app.services2;

import com.veltania.lg.app.progress.Progress;

import javax.annotation.Nonnull;

import org.valterio.tool.events.Listeners;

public abstract class LgSyncTask<Param, Answer> implements IOpCancelledInfo {
	private IOpCancelledInfo mCi;
	private Progress.IProgressHandler mPh;
	private boolean mShowProgress;
	private boolean mIsProgressCancelable;
	public void init(boolean showProgress, boolean isProgressCancelable, Progress.IProgressHandler ph, IOpCancelledInfo ci) {
		this.mShowProgress = showProgress;
		this.mPh = ph;
		this.mIsProgressCancelable = isProgressCancelable;
		this.mCi = ci;
	}
	/**
	 * init must run first; before that mCi is null and this call throws.
	 */
	public @Override boolean isCancelled() {return mCi.isCancelled();}
	public @Override void acceptCancel() {mCi.acceptCancel();}
	protected @Nonnull Answer execute(Param... params) throws Exception {
		return processInBg(params != null && params.length != 0 ? params[0] : null);
	}
	protected Listeners.IListenerInt getProgressListener(String title, String message) {
		return new Listeners.IListenerInt() {
			private String mTitle;
			private String mMessage;
			{this.mTitle				= title; this.mMessage			= message;				}
			@Override public void handle(int value) {
				if(mShowProgress && mPh != null) {
					Progress.ProgressParam pp = new Progress.PercentageParam(mTitle, mMessage, value, mIsProgressCancelable);
					// Example: title "Sync", message "Saving" and value 25 show "Saving\n25%"
					// under "Sync".
					mPh.showProgressDialog(mTitle, pp.getMessage(), mIsProgressCancelable);
				}
			}
		};
	}
	public abstract @Nonnull Answer execute() throws Exception;
	protected abstract @Nonnull Answer processInBg(Param arg) throws Exception;
}
