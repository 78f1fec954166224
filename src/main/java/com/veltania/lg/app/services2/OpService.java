/*
 * IntentService that runs one operation per intent on its worker thread, keyed by the OpId extra.
 * It publishes progress and the result through one OpBinder that clients bind to. Subclasses
 * supply the task by overriding getTaskByIntent; the base returns null, so nothing runs and no
 * result is set.
 */
package com.veltania.lg.app.services2;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import com.veltania.lg.app.progress.Progress;

import org.valterio.tool.log.Log;

public class OpService extends IntentService {
	public static final String IL_OPID = "OpId";
	public static final String IL_OP = "Op";
	private Progress.IProgressHandler mPh;
	private OpBinder mBinder;
	public OpService(String name) {
		super(name);
		mPh = new OpProgressHandler();
		mBinder = new OpBinder();
	}
	protected LgSyncTask<?, ?> getTaskByIntent(Intent i) {return null;}
	@Override public IBinder onBind(Intent intent) {return mBinder;}
	@Override
	protected void onHandleIntent(Intent intent) {
		String opId = intent.getExtras().getString(IL_OPID);
		if(opId == null)
			return;
		// Set before the task runs, so isCancelled, acceptCancel and setResult on the binder refer
		// to this operation.
		mBinder.setCurrentOpId(opId);
		LgSyncTask<?, ?> task = getTaskByIntent(intent);
		if(task != null) {
			// Server side tasks always report progress; the client's dialog may cancel them, as the
			// cancel reaches the task through the binder.
			task.init(true, true, mPh, mBinder);
			try {
				mBinder.setResult(task.execute());
			} catch (Throwable e) {
				Log.w(this.getClass(), "Operation error", e);
				// The exception is stored as the result, so the client receives a Throwable, which
				// SimpleAsyncTask handles as an error.
				mBinder.setResult(e);
			}
		}
	}
	private class OpProgressHandler implements Progress.IProgressHandler {
		/**
		 * Clearing the parameter stops clients from republishing progress.
		 */
		@Override public void hideProgressDialog() {mBinder.progressParam = null;}
		@Override public void showProgressDialog(String title, String message, boolean isCancelable) {
			mBinder.progressParam  = new Progress.ProgressParam(title, message, isCancelable);
		}
	}
}
