/*
 * Client side of the OpBinder link for one operation id. On connect it listens for RESULT_SET,
 * marks a result as present and passes it to the handler. A cancel requested before connecting is
 * kept in mIsCancelled and sent to the binder on connect.
 */
package com.veltania.lg.app.services2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.veltania.lg.app.progress.Progress;

import org.valterio.tool.events.Listeners;

public class OpServiceConnection implements ServiceConnection {
	private OpBinder mBinder;
	private Listeners.IListener<Object> mResultHandler;
	private String mOpId;
	private boolean mHasResult;
	private boolean mIsCancelled = false;
	public OpServiceConnection(String opId, Listeners.IListener<Object> resultHandler) {
		this.mOpId = opId;
		mResultHandler = resultHandler;
	}
	public boolean hasResult() {return mHasResult;}
	public Progress.ProgressParam getProgressParam() {return mBinder == null ? null : mBinder.progressParam;	}
	public Object getResult() {return mBinder == null ? null : mBinder.getOpResult(mOpId);}
	/**
	 * True only after the service side accepted the cancel; false while unconnected.
	 */
	public boolean isCancelled() {return mBinder == null ? false : mBinder.isCancelAccepted(mOpId);}
	public synchronized void cancelOp() {
		mIsCancelled = true;
		if(mBinder != null)
			mBinder.cancelOp(mOpId);
	}
	@Override public synchronized void onServiceConnected(ComponentName name, IBinder service) {
		mBinder = (OpBinder) service;
		if(mBinder != null) {
			mBinder.addListener(OpBinder.BindEvent.RESULT_SET, this, "onResultSet");
			// Picks up a result set before this client was bound.
			mHasResult = mBinder.hasOpResult(mOpId);
			if(mHasResult && mResultHandler !=  null)
				mResultHandler.handle(mBinder.getOpResult(mOpId));
			if(mIsCancelled)
				mBinder.cancelOp(mOpId);
		}
	}
	@Override public void onServiceDisconnected(ComponentName name) {}
	/** Stops listening to the binder; called before the client unbinds. */
	public synchronized void release() {
		if(mBinder != null)
			mBinder.removeListener(this, "onResultSet");
	}
	public void onResultSet(Object o) {
		// RESULT_SET fires for every operation's result; only one set while this id is current
		// counts.
		if(mOpId.equals(mBinder.getCurrentOpId())) {
			mHasResult = true;
			if(mResultHandler !=  null)
				mResultHandler.handle(mBinder.getOpResult(mOpId));
		}
	}
}
