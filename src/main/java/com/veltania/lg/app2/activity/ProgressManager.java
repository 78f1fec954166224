/*
 * Wraps a ProgressDialog subclass bound to one activity. Callers set a title and message, either
 * as text or as a resource id, and show or hide the dialog. A CloseType decides what a back press
 * does while the dialog is shown. recycle dismisses the dialog and drops every reference, so the
 * other methods need a manager that has not yet been recycled.
 */
package com.veltania.lg.app2.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;

public class ProgressManager {
	public enum CloseType {
		CLOSE_DIALOG,
		CLOSE_ACTIVITY,
		GO_HOME,
		GO_HOME_AFTER_THIRD_TIME,
		@Deprecated
		DONT_CLOSE;
	}
	
	public ProgressManager(Activity activity) {
		mActivity = activity;
		mRes = activity.getResources();
		mPd = new PD(this);
	}
	
	/**
	 * The null check makes a second call do nothing.
	 */
	public void recycle() {
		if (mPd != null) {
			mPd.dismiss();
			mPd = null;
			mRes = null;
			mActivity = null;
		}
	}
	
	public void setCloseType(CloseType closeType) {
		mCloseType = closeType;
	}
	
	public void showProgress() {
		mPd.show();
	}
	
	public void hideProgress() {
		mPd.hide();
	}
	
	public void setTitle(String title) {
		mPd.setTitle(title);
	}
	
	public void setTitle(int titleRes) {
		String title = mRes.getString(titleRes);
		setTitle(title);
	}
	
	public void setMessage(String message) {
		mPd.setMessage(message);
	}
	
	public void setMessage(int messageRes) {
		String message =	mRes.getString(messageRes);	
		setMessage(message);
	}
	
	/**
	 * The message and percentage are joined with a newline; for a resource reading Saving and 42,
	 * the text is "Saving", a newline, then "42%".
	 */
	public void setMessage(int percentTo100, int messageRes) {
		String message =	mRes.getString(messageRes) + "\n" + percentTo100 + "%";	
		setMessage(message);
	}
	
	/**
	 * A static class with an explicit manager reference. It reads mCloseType on each press, so
	 * setCloseType also affects a dialog already on screen.
	 */
	private static class PD extends ProgressDialog {
		public PD(ProgressManager pm) {
			super(pm.mActivity);
			mPm = pm;
		}
		
		@Override
		public void onBackPressed() {
			// Each branch that acts resets the counter. With GO_HOME_AFTER_THIRD_TIME the first
			// two presses do nothing, and the third opens home and resets the count to 0.
			++mClicksNumber;			
			switch (mPm.mCloseType) {
			case CLOSE_DIALOG:
				mClicksNumber = 0;
				// hide rather than dismiss keeps the dialog, so showProgress can show it again.
				hide();
				break;
								
			case CLOSE_ACTIVITY:
				mClicksNumber = 0;
				hide();
				mPm.mActivity.finish();
				break;

			case GO_HOME:
				mClicksNumber = 0;
				mPm.goHome();
				break;
				
			case GO_HOME_AFTER_THIRD_TIME:
				if (mClicksNumber == 3) {
					mClicksNumber = 0;
					mPm.goHome();
				}
				break;

			case DONT_CLOSE:
				// DO NOTHING
				break;
				
			default:
				hide();
				break;
			}
		}
		
		private int mClicksNumber;
		private ProgressManager mPm;		
	}	
	
	/**
	 * Starts the home screen in a new task; this branch neither finishes the activity nor hides
	 * the dialog.
	 */
	private void goHome() {		
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);				
		mActivity.startActivity(i);				
	}	
	
	/**
	 * By default a back press only hides the dialog.
	 */
	private CloseType mCloseType = CloseType.CLOSE_DIALOG;	
	private Resources mRes;	
	private Activity mActivity;
	private PD mPd;	
}
