/*
 * Covers two edge cases of the brush controllers. The first applies new settings when no stroke
 * has begun. The second sends a pseudo-pressure stroke whose second point repeats the first at the
 * same place and time. That test replaces the editor guide with a dynamic proxy that only records
 * the action passed to startAction, then reads the pressures back from that action.
 */
package com.veltania.lg.edit;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import com.veltania.lg.app.storage.model.IAction;
import com.veltania.lg.app.storage.model.PressureBrushAction;
import com.veltania.lg.app.touch.ITouchListener;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class BrushControllerTest {

    /** New settings with no stroke open, as on a controller made without a guide, commit nothing. */
    @Test
    public void settingsWithNoStrokeOpen() {
        // Both controllers get a null guide; the test passes if neither setSettings call throws.
        new CurveBrushController(null, new BrushSettings()).setSettings(new BrushSettings());
        new PseudoPressureBrushController(null, new BrushSettings()).setSettings(new BrushSettings());
    }

    /** A second point on the first one within the same millisecond gets a pressure, not NaN. */
    @Test
    @Config(instrumentedPackages = "com.veltania.lg.edit.PseudoPressureBrushController") // its clock stands still
    public void pseudoPressureOfAPointRepeatedAtOnce() {
        IAction[] started = {null};
        // Every proxied method returns null, which Java's proxy turns into a NullPointerException
        // for any method with a primitive return type. Only void and object-returning guide
        // methods can be reached this way.
        IEditorLgGuide guide = (IEditorLgGuide) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IEditorLgGuide.class}, (proxy, method, args) -> {
                    if (method.getName().equals("startAction"))
                        started[0] = (IAction) args[0];
                    return null;
                });
        PseudoPressureBrushController controller = new PseudoPressureBrushController(guide, new BrushSettings());
        // One event timed at zero backs both points, so the down and the move share position and
        // time.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        controller.handleDown(new ITouchListener.MotionParam(10, 10, 1, event));
        controller.handleMove(new ITouchListener.MotionParam(10, 10, 1, event));
        float[] pressures = new float[2];
        int[] n = {0};
        ((PressureBrushAction) started[0]).iterate(p -> pressures[n[0]++] = p[2], 0, 2);
        // The first point starts at 0 and the repeated one gets 1, a number rather than NaN.
        assertEquals(0f, pressures[0], 0f);
        assertEquals(1f, pressures[1], 0f);
    }
}
