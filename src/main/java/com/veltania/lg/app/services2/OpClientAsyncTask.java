/*
 * Client task that binds to an OpService when constructed, then polls the connection from its
 * background thread until the operation has a result or the service has accepted its cancel. While
 * waiting it republishes the service's latest progress parameter as its own progress. cancelSafety
 * sends the cancel and unbinds. The background loop unbinds when it ends, and both paths share
 * mIsBound under the task's lock, so the service is unbound once.
 */
package com.veltania.lg.app.services2;

import android.content.Context;
import android.content.Intent;

import com.veltania.lg.app.progress.SimpleAsyncTask;

import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners;
import org.valterio.tool.log.Log;

public class OpClientAsyncTask<Result> extends SimpleAsyncTask<Void, Result> {
	private OpServiceConnection mSc;
	private Context mContext;
	private boolean mIsBound = false;

	public OpClientAsyncTask(String opId, Context context, Class<? extends OpService> serviceClass) {
		this.mSc = new OpServiceConnection(opId, new Listeners.IListener<Object>() {
			@Override public void handle(@Nullable Object result) {
				// The connection calls this when the result is already present on connect or
				// arrives later; subclasses override setResult to see it.
				setResult(result);
			}
		});
		this.mContext = context;
		mContext.bindService(new Intent(mContext, serviceClass), mSc, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}
	protected void setResult(Object result) {}
	@Override public void execute() {execute(new Void[] {null});}
	@Override public boolean cancelSafety(boolean mayInterruptIfRunning) {
		synchronized (this) {
			if(mIsBound) {
				mSc.cancelOp();
				mSc.release();
				mContext.unbindService(mSc);
				mIsBound = false;
			}
		}
		return super.cancelSafety(mayInterruptIfRunning);
	}
	@Override @SuppressWarnings("unchecked")
	protected Result processInBg(Void p) {
		Thread t = Thread.currentThread();
		try {
			// Checks every 500 ms. The loop also ends when the service accepts the cancel, not
			// when the client merely requests it.
			while(!mSc.hasResult() && !mSc.isCancelled()) {
				if(mSc.getProgressParam() != null)
					notifyProgress(mSc.getProgressParam());
				synchronized (t) {
					t.wait(500);
				}
			}
		} catch (InterruptedException e) {
			// cancel(true) interrupts the wait; that ends the loop without a warning.
			if(!isCancelled()) {
				Log.w(this.getClass(), "Was interrupted but wasn't cancelled", e);
			}
		}
		// Null when no result arrived, which SimpleAsyncTask treats as an error.
		Result result = (Result) mSc.getResult();
		synchronized (this) {
			if(mIsBound) {
				mSc.release();
				mContext.unbindService(mSc);
				mIsBound = false;
			}
			return result;
		}
	}
}
