/*
 * Runs two rounds, cancelable and then not cancelable. Each round makes a new dispatcher and
 * ProgressListener, shows a dialog through SHOW_PROGRESS, presses back on it and idles the main
 * looper. A counter shared across both rounds expects exactly one CANCEL, from the first round.
 */
package com.veltania.lg.app.progress;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ProgressListenerTest {

    /** Back on a cancelable dialog dispatches CANCEL; a non-cancelable dialog stays on back. */
    @Test
    public void backCancelsOnlyACancelableDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the listener lambda increment the count.
        int[] cancels = {0};
        for (boolean cancelable : new boolean[] {true, false}) {
            Progress.ProgressDispatcher pd = new Progress.ProgressDispatcher();
            new ProgressListener(activity, pd).addListener(Progress.ListenerEvent.CANCEL, p -> cancels[0]++);
            pd.dispatchEvent(Progress.ProgressEvent.SHOW_PROGRESS, new Progress.ProgressParam(null, "Wait", cancelable));
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.onBackPressed();
            ShadowLooper.idleMainLooper();
            // Cancelable round: the dialog is gone. Non-cancelable round: it is still showing.
            assertEquals(cancelable, !dialog.isShowing());
        }
        assertEquals(1, cancels[0]);
    }
}
