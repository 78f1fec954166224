/*
 * Mirrors DialogsSupportActivity on top of AppSherlockActivity: one tracked error AlertDialog and
 * a ProgressManager made on demand, both closed in onDestroy. A flag set in onDestroy makes later
 * showErrorAlert calls return at once. Each shown alert reports its dismissal through the given
 * handler, or reports right away when it cannot be shown.
 */
package com.veltania.lg.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.WindowManager;

import org.valterio.tool.events.Listeners.IListenerVoid;
import org.valterio.tool.log.Log;

public class DialogsSupportSherlockActivity extends AppSherlockActivity {
    private boolean mIsDestroyed;
    private AlertDialog mAlert;
    private ProgressManager mPm;

    @Override
    protected void onDestroy() {
        // Dismissing the open alert fires its OnDismissListener, so its handler still runs during
        // teardown.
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
     * Creates the manager only once; getPm returns null until this has been called.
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
        // Once destroyed, the call is ignored and dismissHandler is never invoked.
        if (mIsDestroyed)
            return;

        // A new alert replaces the old one, whose dismissal runs the old handler first.
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }

        Resources res = getResources();
        AlertDialog.Builder b = new AlertDialog.Builder(DialogsSupportSherlockActivity.this);
        b.setTitle(res.getString(titleId));
        b.setMessage(res.getString(messageId));
        try {
            AlertDialog dialog = b.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The handler is used without a null check, so it must be non-null.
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
