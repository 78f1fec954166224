/*
 * Opens the brush settings screen with a blue colour and diameter 10 passed in the intent, then
 * moves the diameter and alpha seek bars. Pressing back must return RESULT_OK with the edited
 * diameter and alpha while leaving the colour unchanged.
 */
package com.veltania.lg.edit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.veltania.lg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrushSettingsActivityTest {

    @Test
    public void returnsTheEditedAlphaAndDiameterOnBack() {
        BrushSettings settings = new BrushSettings();
        settings.setJColor(0xff0000ff);
        settings.setDiametr(10);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrushSettingsActivity.class);
        settings.addToIntent(intent);
        BrushSettingsActivity activity = Robolectric.buildActivity(BrushSettingsActivity.class, intent).setup().visible().get();

        SeekBar diametr = (SeekBar) activity.findViewById(R.id.settings_alphadiametr_diametr);
        // The diameter bar runs from 0 to 100. Progress 0 is shown as "1" while progress 25 comes
        // back as 25, so the shown value has a floor of 1 rather than an offset.
        assertEquals(100, diametr.getMax());
        diametr.setProgress(0);
        assertEquals("1", ((TextView) activity.findViewById(R.id.settings_alphadiametr_diametr_text)).getText().toString());
        diametr.setProgress(25);
        ((SeekBar) activity.findViewById(R.id.settings_alphadiametr_alpha)).setProgress(128);
        // Back is what sets the result; no separate confirm button is used.
        activity.onBackPressed();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent is decoded with the same BrushSettings helper that encoded the input.
        BrushSettings result = BrushSettings.getFromIntent(shadowOf(activity).getResultIntent());
        assertEquals(25, result.getDiametr());
        assertEquals(128, result.getJAlpha());
        assertEquals(0xff0000ff, result.getJColor());
    }
}
