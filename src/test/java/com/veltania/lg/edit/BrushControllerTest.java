package com.veltania.lg.edit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrushControllerTest {

    /** New settings with no stroke open, as on a controller made without a guide, commit nothing. */
    @Test
    public void settingsWithNoStrokeOpen() {
        new CurveBrushController(null, new BrushSettings()).setSettings(new BrushSettings());
        new PseudoPressureBrushController(null, new BrushSettings()).setSettings(new BrushSettings());
    }
}
