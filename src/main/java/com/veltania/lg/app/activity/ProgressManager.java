package com.veltania.lg.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;

/**
 * Manager for progress dialogs
 */
public class ProgressManager {
    private Activity mActivity;
    private Resources mRes;
    private CloseType mCloseType = CloseType.CLOSE_DIALOG;

    /** Progress dialog its own */
    private PD mPd;


    /**
     * @param activity
     * The activity must not be null
     */
    public ProgressManager(Activity activity) {
        mActivity = activity;
        mRes = activity.getResources();

        // The dialog is built from mActivity, so that field must be assigned before this line.
        mPd = new PD(this);
    }

    public void close() {
        // just a check that we called close() just one time
        if (mPd != null) {
            mPd.dismiss();

            mPd = null;
            mRes = null;
            mActivity = null;
        }
    }

    public void setCloseType(CloseType t) {
        mCloseType = t;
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

    public void setTitle(int strResId) {
        setTitle(mRes.getString(strResId));
    }

    public void setMessage(String message) {
        mPd.setMessage(message);
    }

    public void setMessage(int strResId) {
        setMessage(mRes.getString(strResId));
    }

    /** Shows the message with the percent value on the next line */
    public void setMessage(int percent, int strResId) {
        // With percent 42 the text is the resource string, a line break, then "42%".
        String message = mRes.getString(strResId) + "\n" + percent + "%";
        setMessage(message);
    }

    private void goHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // The home intent is started from a non-activity task context, which is why NEW_TASK is
        // set.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }

    public enum CloseType {
        /** Hides this dialog when user pressed Back button.
         * By default it sets */
        CLOSE_DIALOG,

        /** Hides this dialog and finishes the activity when user pressed Back button */
        CLOSE_ACTIVITY,

        /** Opens home screen when user pressed Back button */
        GO_HOME,

        /** Opens home screen when user pressed Back button at the third time.
         * Otherwise it works like {@link #DONT_CLOSE}. */
        GO_HOME_AFTER_THIRD_TIME,

        /** All clicks on "Back" button are ignored */
        @Deprecated
        DONT_CLOSE
    }

    /** Private dialog */
    private static class PD extends ProgressDialog {
        private ProgressManager mPm;
        private int mClicksNumber;

        public PD(ProgressManager pm) {
            super(pm.mActivity);
            mPm = pm;
        }

        @Override
        public void onBackPressed() {
            // The counter is bumped before the switch, so every mode except
            // GO_HOME_AFTER_THIRD_TIME resets it and only that mode ever reaches 3.
            mClicksNumber++;
            switch (mPm.mCloseType) {
                case CLOSE_DIALOG:
                    mClicksNumber = 0;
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
                    // The home screen opens on the third Back press after the last reset, and the
                    // count then restarts from zero.
                    if (mClicksNumber == 3) {
                        mClicksNumber = 0;
                        mPm.goHome();
                    }
                    break;
                // Back presses are swallowed here, so the dialog stays visible.
                case DONT_CLOSE:
                    break;
                default:
                    hide();
                    break;
            }
        }
    }
}
