/*
 * Drives ScaleGestureListener with detectors that report fixed values, and records every
 * TWO_FINGERS event that the listener sends through an EventDispatcher. One listener has only
 * scaling enabled and the other only moving. Each gets two onScale calls: a first frame, then a
 * frame with a change. Four calls must give two events in all: first the scale-only listener's
 * factor, then the move-only listener's shift.
 */
package com.veltania.lg.app.touch;

import static org.junit.Assert.assertEquals;

import android.view.ScaleGestureDetector;

import com.veltania.tools.events.EventDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScaleGestureListenerTest {

    /** A detector standing still at the given focus, span and scale factor. */
    private static ScaleGestureDetector at(float x, float span, float factor) {
        // Only the getters are overridden, and the test calls onScale itself, so the
        // SimpleOnScaleGestureListener passed in is never reached.
        return new ScaleGestureDetector(RuntimeEnvironment.getApplication(), new ScaleGestureDetector.SimpleOnScaleGestureListener()) {
            @Override public float getFocusX() { return x; }
            // Focus Y stays at 100, so the only movement the listeners see is along X.
            @Override public float getFocusY() { return 100; }
            @Override public float getCurrentSpan() { return span; }
            @Override public float getScaleFactor() { return factor; }
        };
    }

    /** With only scaling, or only moving, enabled, a two-finger gesture is dispatched as that mode. */
    @Test
    public void oneEnabledModeIsDispatched() {
        List<ITouchListener.ScaleParam> got = new ArrayList<>();
        EventDispatcher<ITouchListener.EventParam> d = new EventDispatcher<>();
        d.addListener(ITouchListener.Events.TWO_FINGERS, p -> got.add((ITouchListener.ScaleParam) p));

        ScaleGestureListener scaleOnly = new ScaleGestureListener(d, true, false, 1);
        scaleOnly.onScale(at(100, 200, 1));
        // The span grows from 200 to 300 and the reported factor is 1.5, which the first event
        // must carry.
        scaleOnly.onScale(at(100, 300, 1.5f));
        ScaleGestureListener moveOnly = new ScaleGestureListener(d, false, true, 1);
        moveOnly.onScale(at(100, 200, 1));
        // The focus moves from X 100 to 150, so the move-only event must report dX 50.
        moveOnly.onScale(at(150, 200, 1));

        assertEquals(2, got.size());
        assertEquals(1.5f, got.get(0).scaleFactor, 0);
        assertEquals(50, got.get(1).dX, 0);
    }
}
