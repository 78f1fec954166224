/*
 * Adds one lazily created ProgressManager and at most one error alert at a time to AppActivity.
 * onDestroy dismisses the alert, recycles the manager and sets a flag that makes later
 * showErrorAlert calls return at once.
 */
package com.veltania.lg.app2.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.WindowManager;

import org.valterio.tool.events.Listeners;
import org.valterio.tool.log.Log;

public class DialogsSupportActivity extends AppActivity {
	@Override	
	protected void onDestroy() {
		if (mAlert != null) {
			mAlert.dismiss();
			mAlert = null;
		}
		if (mPm != null) {
			mPm.recycle();
			mPm = null;
		}
		mIsDestroyed = true;
		super.onDestroy();
	}
		
	/**
	 * The manager is created on the first call and reused after that; getPm returns null until
	 * this has run.
	 */
	protected ProgressManager initProgressManager() {
		if (mPm == null) {
			mPm = new ProgressManager(this);
		}
		
		return mPm;
	}
	
	protected ProgressManager getPm() {
		return mPm;
	}
	
	/**
	 * titleId and messageId are string resource ids. Dismissing an earlier alert fires that
	 * alert's own dismiss listener, so its handler runs before the new alert appears.
	 */
	protected void showErrorAlert(int titleId, int messageId, final Listeners.IListenerVoid dismissHandler) {
		if (mIsDestroyed) {
			return;
		}		
		if (mAlert != null) {
			mAlert.dismiss();
			mAlert = null;
		}				
		
		Resources r = getResources();
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(r.getString(titleId));
		b.setMessage(r.getString(messageId));
		try {
			final AlertDialog ad = b.create();
			ad.setOnDismissListener(new DialogInterface.OnDismissListener() {				
				@Override
				public void onDismiss(DialogInterface dialog) {
					dismissHandler.handle();
				}
			});
			ad.show();
			mAlert = ad;
		} catch (WindowManager.BadTokenException e) {
			Log.w(this.getClass(), "Can't show error Alert", e);
			dismissHandler.handle();
		}		
	}	
		
	private ProgressManager mPm;
	private AlertDialog mAlert;
	
	private boolean mIsDestroyed;
}
