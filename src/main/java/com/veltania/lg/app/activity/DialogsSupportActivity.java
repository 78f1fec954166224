/*
 * Extends AppActivity with at most one tracked error AlertDialog and a lazily created
 * ProgressManager. Both are closed in onDestroy, which also sets a flag that makes later
 * showErrorAlert calls do nothing. Each alert's dismissHandler runs once, when the dialog is
 * dismissed, or right away if the window cannot show it.
 */
package com.veltania.lg.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.WindowManager;

import org.valterio.tool.events.Listeners.IListenerVoid;
import org.valterio.tool.log.Log;

public class DialogsSupportActivity extends AppActivity {
	private boolean mIsDestroyed;
	private AlertDialog mAlert;
	private ProgressManager mPm;

    @Override
    protected void onDestroy() {
        // Dismissing here fires the open alert's OnDismissListener, so its dismissHandler still
        // runs during destruction.
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }

        if (mPm != null) {
            mPm.close();
            mPm = null;
        }

        mIsDestroyed = true;
        super.onDestroy();
    }

    /**
     * Creates the manager on first call and returns the same one after that; getPm returns null
     * until then.
     */
    protected ProgressManager initProgressManager() {
        if (mPm == null)
            mPm = new ProgressManager(this);
        return mPm;
    }
	
    protected ProgressManager getPm() {
    	return mPm;
    }

    protected void showErrorAlert(int titleId, int messageId, final IListenerVoid dismissHandler) {
        // After destruction this returns without calling dismissHandler, so the caller gets no
        // callback.
        if (mIsDestroyed)
            return;

        // Replacing an alert dismisses the old one, which runs the old alert's dismissHandler
        // before the new dialog appears.
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }

        Resources res = getResources();
        AlertDialog.Builder b = new AlertDialog.Builder(DialogsSupportActivity.this);
        b.setTitle(res.getString(titleId));
        b.setMessage(res.getString(messageId));
        try {
            AlertDialog dialog = b.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // dismissHandler is called without a null check, so callers must pass a
                    // non-null handler.
                    dismissHandler.handle();
                }
            });
            dialog.show();
            mAlert = dialog;
        } catch (WindowManager.BadTokenException e) {
            Log.w("Can't show error Alert", e);
            dismissHandler.handle();
        }
    }
}
