package com.veltania.lg.app.progress;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.veltania.tools.events.Dispatchers;
import com.veltania.tools.events.EvVoid;
import com.veltania.tools.events.EventDispatcherNL;

import org.valterio.tool.log.Log;

/**
 * Standart implementation for activity listener for Progress service to show
 * progress dialog
 */
public class ProgressListener extends EventDispatcherNL<EvVoid> {
	private Context mContext;
	private Progress.IProgressDispatcher mDispatcher;
	private ProgressDialog mPd;
	public ProgressListener(Context context, Progress.IProgressDispatcher dispatcher) {
		mContext = context;
		mDispatcher = dispatcher;
		// Registered by method name, so renaming the handler methods breaks the binding without a
		// compile error.
		mDispatcher.addListener(Progress.ProgressEvent.SHOW_PROGRESS, this, "onShowProgressDialog");
		mDispatcher.addListener(Progress.ProgressEvent.HIDE_PROGRESS, this, "onHideProgressDialog");
	}
	public void hideDialogIfExists() {
		if(mPd != null)
			mPd.hide();
	}
	public void showDialogIfExists() {
		if(mPd != null)
			mPd.show();
	}
	public void onShowProgressDialog(final Progress.ProgressParam p) {
		final boolean isCancelable = p.isCancelable;
		// The dialog and its dismiss listener keep the isCancelable flag of the first call; later
		// calls reuse the dialog and its flag.
		if(mPd == null) {
			mPd = new ProgressDialog(mContext);
			mPd.setCancelable(isCancelable);
			mPd.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// After a user dismiss this listener stops receiving SHOW_PROGRESS, so the
					// dialog does not reappear.
					mDispatcher.removeListener(ProgressListener.this, "onShowProgressDialog");
					mPd = null;
					// CANCEL is dispatched only when the first shown parameter was cancelable.
					if(isCancelable)
						dispatchEvent(Dispatchers.castToNonnull(Progress.ListenerEvent.CANCEL), EvVoid.VOID);
				}
			});
		}
		if(p.title != null)
			mPd.setTitle(p.title);
		if(p.getMessage() != null)
			mPd.setMessage(p.getMessage());
		if(!mPd.isShowing()) {
			try {
				mPd.show();
			} catch(WindowManager.BadTokenException e) {
				// We can't display Dialog in this case!
				Log.w(this.getClass(), "Can't display progress dialog", e);
			}
		}
	} // onShowProgressDialog()
	public void onHideProgressDialog(Progress.ProgressParam p) {
		if(mPd != null) {
			// The listener is removed first so a programmatic hide neither unsubscribes nor
			// dispatches CANCEL.
			mPd.setOnDismissListener(null);
			mPd.dismiss();
			mPd = null;
		}
	} // onHideProgressDialog()
	@Override protected Class<?> getParamClass() {return EvVoid.class;}
}
