/*
 * Checks, for both editor activity classes, that a guide creation cancelled before it runs leaves
 * the original drawing stored after the editor finishes. Each pass builds the editor, creates a
 * drawing in the editor's own storage, cancels, runs the background creation, and finishes the
 * editor. It then runs any BcService starts the app recorded and drains the main looper, and only
 * then checks that the drawing still exists.
 */
package com.veltania.lg.activities.base;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.veltania.lg.app.storage.AsDbStorage;
import com.veltania.lg.edit.EditorActivity;
import com.veltania.lg.edit.EditorActivityReallyEditorActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.valterio.tool.bcops.BcService;

/**
 * The editors' guide creation as GuideActivity drives it (here, where its steps are reachable).
 */
@RunWith(RobolectricTestRunner.class)
public class EditorFailedCopyTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A copy that fails or is cancelled leaves the original in place when the editor closes. */
    @Test
    public void failedCopyKeepsTheOriginalOnExit() throws Exception {
        // Both classes go through the same steps. The class's simple name is the assertion
        // message, so a failure shows which one broke.
        for (Class<? extends GuideActivity> cl : List.of(EditorActivity.class, EditorActivityReallyEditorActivity.class)) {
            Intent intent = new Intent(app, cl);
            EditorActivity.addParamsToIntent(intent, true, false);
            // Only create() is run, so the activity is never started or resumed. The test calls
            // its guide methods directly.
            GuideActivity editor = Robolectric.buildActivity(cl, intent).create().get();
            // The storage comes from the editor's own app agent. It is opened here and closed at
            // the end of each pass.
            AsDbStorage storage = editor.getAppAgent().getDbStorage();
            storage.open();
            long original = storage.createLg();
            editor.cancelCreatingLgGuide(); // cancelled before the copy is waited for: no copy
            // Runs the background creation on the test thread with a cancel check that returns
            // true.
            editor.createGuideInBg(original, () -> true);
            editor.finish();
            // Takes each recorded service start off the queue and runs, with one start command,
            // only those aimed at BcService. This lets BcService work the editor queued happen
            // before the check.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
                if (BcService.class.getName().equals(i.getComponent().getClassName()))
                    Robolectric.buildService(BcService.class, i).create().startCommand(0, 1);
            // Twenty rounds of idling with 10 ms sleeps, about 200 ms in all, give posted and
            // background work time to finish.
            for (int n = 0; n < 20; n++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue(cl.getSimpleName(), storage.isLgExists(original));
            storage.close();
        }
    }
}
