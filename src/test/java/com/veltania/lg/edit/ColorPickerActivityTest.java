/*
 * Opens the colour picker with a blue brush and switches to the detail tab. That tab must hide the
 * colour grid and show the alpha block. The test taps the alpha block a quarter of the way along,
 * then checks that back returns an alpha in a window around a quarter of full, with the colour
 * unchanged.
 */
package com.veltania.lg.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.veltania.lg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorPickerActivityTest {

    /** The detail tab shows the colour blocks; its alpha block sets the alpha that back returns. */
    @Test
    public void detailTabPicksAlpha() {
        BrushSettings settings = new BrushSettings();
        settings.setJColor(0xff0000ff);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ColorPickerActivity.class);
        settings.addToIntent(intent);
        ColorPickerActivity activity = Robolectric.buildActivity(ColorPickerActivity.class, intent).setup().visible().get();

        activity.findViewById(R.id.settings_color_ab_detail).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // lays the shown blocks out
        // GONE rather than INVISIBLE, so the grid takes no space while the detail blocks are
        // shown.
        assertEquals(View.GONE, activity.findViewById(R.id.settings_color_grid).getVisibility());
        View alpha = activity.findViewById(R.id.control_colorpicker_alphaView);
        // isShown also needs every ancestor to be visible, so this checks the whole tab, not just
        // the block's own flag.
        assertTrue(alpha.isShown());
        // The touch point is a quarter of the block's laid-out width at half its height, so the
        // idle above must have laid it out first.
        float x = alpha.getWidth() / 4f, y = alpha.getHeight() / 2f;
        // A down and an up at the same point pick one position without a drag.
        alpha.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        alpha.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        activity.onBackPressed();

        BrushSettings result = BrushSettings.getFromIntent(shadowOf(activity).getResultIntent());
        assertTrue(String.valueOf(result.getJAlpha()), result.getJAlpha() > 40 && result.getJAlpha() < 90); // a quarter along
        assertEquals(0xff0000ff, result.getJColor());
    }
}
