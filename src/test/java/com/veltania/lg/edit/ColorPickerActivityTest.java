package com.veltania.lg.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

    @Test
    public void tapOnAGridCellReturnsItsColour() {
        BrushSettings settings = new BrushSettings();
        settings.setDiametr(10);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ColorPickerActivity.class);
        settings.addToIntent(intent);
        ColorPickerActivity activity = Robolectric.buildActivity(ColorPickerActivity.class, intent).setup().visible().get();

        activity.findViewById(R.id.settings_color_ab_detail).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_color_detail).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.settings_color_grid).getVisibility());
        activity.findViewById(R.id.settings_color_ab_grid).performClick();

        View grid = activity.findViewById(R.id.settings_color_gridView);
        assertTrue(grid.getHeight() < grid.getWidth());
        // Wider than high: 9 columns of 6 rows; column 7, row 3 is pure red.
        float x = grid.getWidth() * 7.5f / 9, y = grid.getHeight() * 3.5f / 6;
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));

        assertTrue(activity.isFinishing());
        BrushSettings result = BrushSettings.getFromIntent(shadowOf(activity).getResultIntent());
        assertEquals(0xffff0000, result.getJColor());
        assertEquals(10, result.getDiametr());
    }
}
