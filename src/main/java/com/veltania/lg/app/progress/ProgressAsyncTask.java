/*
 * AsyncTask base that turns progress reports from the background thread into calls on a progress
 * handler. init must run before the task starts, to set whether progress is shown, whether it is
 * cancelable and which handler gets it. Background code reports through notifyProgress, or through
 * the int listener from getProgressListener, which wraps each value in a PercentageParam.
 * AsyncTask then delivers it to onProgressUpdate, which asks the handler to show the dialog.
 * Normal completion and cancellation both hide it.
 */
package com.veltania.lg.app.progress;

import android.os.AsyncTask;

import org.valterio.tool.bcops.ICancelledInfo;
import org.valterio.tool.events.Listeners;

/**
 * AsyncTask whitch can show progress dialog and report percentage progress to the listener
 */
public abstract class ProgressAsyncTask<Param, Result> extends AsyncTask<Param, Progress.ProgressParam, Result> 
implements ICancelledInfo {
	private Progress.IProgressHandler mPh;
	private boolean mShowProgress;
	private boolean mAsIsProgressCancelable;
	public void init(boolean showProgress, boolean isProgressCancelable, Progress.IProgressHandler ph) {
		this.mShowProgress = showProgress;
		this.mPh = ph;
		this.mAsIsProgressCancelable = isProgressCancelable;
	}
	public void notifyProgress(Progress.ProgressParam message) {
		// Updates published after cancel are dropped, so a cancelled task does not reopen the
		// dialog.
		if(!isCancelled())
			publishProgress(message);
	}
	@Override
	protected void onProgressUpdate(Progress.ProgressParam... params) {
		if(mShowProgress && mPh != null && params != null) {
			// Only the first parameter is used; each update calls showProgressDialog again with
			// the new title and message.
			Progress.ProgressParam p = params[0];
			if(p != null) {
				String message = p.getMessage();
				mPh.showProgressDialog(p.title, message,  p.isCancelable);
			}
		}
	}
	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		if(mPh != null)
			mPh.hideProgressDialog();
	}
	@Override
	protected void onCancelled(Result result) {
		if(mPh != null)
			mPh.hideProgressDialog();
		super.onCancelled(result);
	}
	protected boolean mayInterruptIfRunning() {return true;}

	protected Listeners.IListenerInt getProgressListener(String title, String message) {
		return new ProgressListener(title, message);
	}
	private class ProgressListener implements Listeners.IListenerInt {
		private String mTitle;
		private String mMessage;
		private boolean mIsCancelable;
		public ProgressListener(String title, String message) {
			this.mTitle = title;
			this.mMessage = message;
			// The cancelable flag is copied when the listener is created, so init must run before
			// getProgressListener.
			this.mIsCancelable = mAsIsProgressCancelable;
		}
		@Override public void handle(int value) {
			ProgressAsyncTask.this.notifyProgress(new Progress.PercentageParam(mTitle,  mMessage, value, mIsCancelable));
		}
	}
}
