package com.veltania.lg.edit.controls;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.veltania.lg.edit.BrushSettings;
import com.veltania.tools.CustomView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrushPreviewTest {

    /** The preview's background continues the chosen tab's texture: it is moved by the tabs' width. */
    @Test
    public void tabBackgroundIsShiftedByTheTabsWidth() {
        Context context = RuntimeEnvironment.getApplication();
        CustomView preview = new CustomView(context);
        CustomView tabs = new CustomView(context);
        // The preview is 200 px square and the tab strip 40 px wide. That width is the shift.
        preview.layout(0, 0, 200, 200);
        tabs.layout(0, 0, 40, 200);
        new BrushPreview(preview, tabs, context.getResources(), new BrushSettings());

        // Third tab (y 100..150 of 200): the 16 px checker of 8 px white and grey squares, not scaled.
        tabs.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 120, 0));
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(bitmap));

        // Shifted by -40 the preview's first column shows the texture's x = 40: a grey square.
        assertEquals(0xffcccccc, bitmap.getPixel(0, 0));
        // Texture x 40 is 8 px into its 16 px period, the grey half. Preview x 8 shows texture x
        // 48, back at 0, the white half.
        assertEquals(0xffffffff, bitmap.getPixel(8, 0));
    }
}
