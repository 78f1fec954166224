/*
 * Runs processInBg on the worker thread and passes the outcome to the success or error listener
 * after completion or cancellation. A thrown exception, or a Throwable returned as the result, is
 * kept in mAsError. A null or Throwable result counts as an error.
 */
package com.veltania.lg.app.progress;

import com.veltania.lg.app.AppKiller;

import org.valterio.tool.events.Listeners;
import org.valterio.tool.log.Log;

public abstract class SimpleAsyncTask<Param, Answer> extends ProgressAsyncTask<Param, Answer> 
implements ISimpleAsyncTask<Answer> {
	private Listeners.IListener<Answer> mSuccessHandler;
	private Listeners.IListener<Throwable> mErrorHandler;
	private AppKiller mKiller;
	private Throwable mAsError;
	@Override
	public void init(Listeners.IListener<Answer> successHandler, Listeners.IListener<Throwable> errorHandler, boolean showProgress, boolean isProgressCancelable,
		Progress.IProgressHandler ph, AppKiller killer) {
		init(showProgress, isProgressCancelable, ph);
		this.mSuccessHandler = successHandler;
		this.mErrorHandler = errorHandler;
		this.mKiller = killer;
	}
	@Override public boolean cancelSafety(boolean param) {return cancel(param);}
	@Override
	protected Answer doInBackground(Param... params) {
		// Work is registered with the killer only while processInBg runs. Because the catch takes
		// every Throwable, unregisterWork is reached after failures too.
		String workId = mKiller != null ? mKiller.registerWork() : null;
		Answer result;
		try {
			// Only the first parameter is passed; with none, processInBg receives null.
			result = processInBg(params != null && params.length != 0 ? params[0] : null);
			if(result instanceof Throwable) {
				mAsError = (Throwable) result;
			}
		} catch(Throwable e) {
			mAsError = e;
			result = null;
		}
		if(workId != null)
			mKiller.unregisterWork(workId);
		return result;
	}
	/**
	 * A cancelled task still reports through the listeners, usually with a null result, which
	 * counts as an error.
	 */
	@Override protected void onCancelled(Answer result) {
		super.onCancelled(result);
		handleResult(result);
	}
	@Override protected void onPostExecute(Answer result) {
		super.onPostExecute(result);
		handleResult(result);
	}
	private void handleResult(Answer result) {
		// Without an error listener, error results, null included, fall through to the success
		// listener. A null result that threw nothing reaches the error listener with a null
		// mAsError.
		if(isError(result) && mErrorHandler != null) {
			mErrorHandler.handle(mAsError);
		} else {
			try {
				if(mSuccessHandler != null)
					mSuccessHandler.handle(result);
			} catch(Throwable err) {
				// An exception thrown by the success listener goes to the error listener, or is
				// only logged when there is none.
				if(mErrorHandler != null) {
					mErrorHandler.handle(err);
				} else {
					Log.w(getClass(), "Error during handling task result", err);
				}
			}
		}
	}
	private boolean isError(Answer result) {
		return result == null || (result instanceof Throwable);
	}
	@Override public abstract void execute();
	protected abstract Answer processInBg(Param p) throws Exception;
}
