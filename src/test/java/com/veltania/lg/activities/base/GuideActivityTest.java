/*
 * Tests GuideActivity's load-then-hand-over flow through a subclass. Its background load blocks on
 * a shared latch, and its mode is a dynamic proxy that logs every method name it receives. The
 * static latch and loadedId are shared between the test thread and the loading thread. setUp makes
 * a fresh latch and tearDown opens it, so a load still waiting cannot hang on after a test. One
 * test follows the progress dialog, the handover, a menu click and back; the other cancels from
 * the progress dialog.
 */
package com.veltania.lg.activities.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.valterio.tool.bcops.ICancelledInfo;
import org.valterio.tool.events.Listeners;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
    /**
     * The load waits on this latch, and a test counts it down to let the load return.
     */
    static CountDownLatch release;
    /**
     * Written on the loading thread and read on the test thread, hence volatile.
     */
    static volatile long loadedId;

    /** Loads a guide that waits for the test, and gives a mode that records what it is handed. */
    public static class TestGuideActivity extends GuideActivity {
        /**
         * Method names the proxy mode has been called with, in call order.
         */
        final List<String> calls = new ArrayList<>();
        View main;
        IMode mode;
        boolean cancelled;

        /**
         * The main view starts invisible so the first test can see it become visible once the mode
         * takes over.
         */
        @Override protected void setContentView() {
            main = new View(this);
            main.setVisibility(View.INVISIBLE);
            setContentView(main);
        }

        /**
         * Records the id, then waits for the latch for at most 10 seconds. The await's result is
         * ignored, so a timeout still goes on to return. It gives null if interrupted or if the
         * cancel check reports cancelled, and otherwise the string "guide".
         */
        @Override protected Object createGuideInBg(long lgId, ICancelledInfo ci) {
            loadedId = lgId;
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return null;
            }
            return ci.isCancelled() ? null : "guide";
        }

        /**
         * Only records the cancel; the base class's cancel work is not run.
         */
        @Override protected void cancelCreatingLgGuide() {
            cancelled = true;
        }

        /**
         * The proxy answers getMainView with the view set up above. It runs the back listener and
         * returns true for onBackPressed, returns true for isModified and the two menu calls, 0
         * for getLgId, and null for any other method.
         */
        @Override protected IMode createMode(Object guide, Listeners.IListenerLong forwardListener) {
            mode = (IMode) Proxy.newProxyInstance(IMode.class.getClassLoader(), new Class<?>[] {IMode.class},
                    (p, m, args) -> {
                        calls.add(m.getName());
                        switch (m.getName()) {
                            case "getMainView": return main;
                            // Calls the listener given as the first argument at once and reports
                            // the back press handled.
                            case "onBackPressed": ((Listeners.IListenerVoid) args[0]).handle(); return true;
                            case "isModified": case "onOptionsItemSelected": case "onCreateOptionsMenu": return true;
                            case "getLgId": return 0L;
                            default: return null;
                        }
                    });
            return mode;
        }

        /**
         * Left empty so that forwarding has no effect in these tests.
         */
        @Override protected void onForward(long lgId) {
        }
    }

    @Before
    public void setUp() {
        // A counted-down latch stays open, so each test needs a new one.
        release = new CountDownLatch(1);
    }

    @After
    public void tearDown() {
        // Releases a load that is still waiting so its thread does not sit out the full 10
        // seconds.
        release.countDown();
    }

    private static TestGuideActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestGuideActivity.class);
        // Id 7 is the value the first test later expects the load to have received.
        GuideActivity.addParamsToIntent(intent, 7, true);
        // setup() runs create, start and resume. After it the load is blocked on the latch.
        return Robolectric.buildActivity(TestGuideActivity.class, intent).setup().get();
    }

    /**
     * Idles the main looper up to 500 times with 10 ms sleeps, about 5 s, until the condition
     * holds. It then idles once more so work posted by the last step also runs.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsWithProgressThenHandsTheScreenToTheMode() throws Exception {
        TestGuideActivity a = start();
        // While the load is blocked, a progress dialog shows and no mode has been made.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertNull(a.mode);

        // Opening the latch lets the load return "guide". The test then waits for the mode to
        // exist and the dialog to close.
        release.countDown();
        idleUntil(() -> a.mode != null && !progress.isShowing());
        assertEquals(7, loadedId);
        assertFalse(progress.isShowing());
        // The handover makes the main view visible.
        assertEquals(View.VISIBLE, a.main.getVisibility());
        assertTrue(a.calls.contains("activate"));

        // The click reaches the mode, whose proxy returns true for any item.
        assertTrue(shadowOf(a).clickMenuItem(42));
        assertTrue(a.calls.contains("onOptionsItemSelected"));

        a.onBackPressed();
        assertTrue(a.calls.contains("onBackPressed"));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The proxy's isModified returns true, so the result extra is expected to be true.
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("GuideActivity.wasModified", false));
    }

    @Test
    public void cancellingTheLoadClosesTheScreen() throws Exception {
        TestGuideActivity a = start();
        // Back on the progress dialog is expected to call cancelCreatingLgGuide and finish the
        // activity.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.cancelled);
        assertTrue(a.isFinishing());
    }
}
