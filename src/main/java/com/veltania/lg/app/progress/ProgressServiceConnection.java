/*
 * Keeps the ProgressBinder returned by the bound service, so callers can poll its latest progress
 * parameter and finished flag. These read as null and false until connected, and a disconnect asks
 * the handler to hide the dialog.
 */
package com.veltania.lg.app.progress;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

public class ProgressServiceConnection implements ServiceConnection {
	private ProgressBinder mPb;
	private Progress.IProgressHandler mPh;
	public ProgressServiceConnection(Progress.IProgressHandler ph) {
		mPh = ph;
	}
	public Progress.ProgressParam getProgressParam() {
		return mPb == null ? null : mPb.param;
	}
	public boolean isFinished() {
		return mPb == null ? false : mPb.isFinished;
	}
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The cast expects the service to return a ProgressBinder; any other binder type throws
		// ClassCastException.
		mPb = (ProgressBinder) service;
	}
	@Override
	public void onServiceDisconnected(ComponentName name) {
		if(mPh != null)
			mPh.hideProgressDialog();
	}
	public static class ProgressBinder extends Binder implements IBinder {
		public Progress.ProgressParam param;
		public boolean isFinished = false;
	}
}
