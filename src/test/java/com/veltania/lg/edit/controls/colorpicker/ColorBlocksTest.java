package com.veltania.lg.edit.controls.colorpicker;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorBlocksTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** On the horizontal alpha slider the trackball to the right raises the value, as the tracker goes right. */
    @Test
    public void trackballRightMovesTheHorizontalSliderRight() {
        AlphaBlock alpha = new AlphaBlock(context);
        // 300 by 40 is wider than tall, so the slider lies horizontally.
        alpha.layout(0, 0, 300, 40);
        ColorModel model = new ColorModel();
        model.setJAlpha(100);
        alpha.setColorModel(model);
        // One trackball step to the right (x 1) raises alpha by 10, from 100 to 110.
        alpha.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 0, 0));
        assertEquals(110, model.getJAlpha());
    }

    /** Made larger after a draw, the saturation and value panel is white to black over its new height. */
    @Test
    public void satValGradientFollowsANewSize() {
        SatValBlock block = new SatValBlock(context);
        block.layout(0, 0, 100, 100);
        // A first draw at 100 px, so the gradient has to be rebuilt for the new size.
        block.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        block.layout(0, 0, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        block.draw(new Canvas(bitmap));
        int grey = Color.red(bitmap.getPixel(40, 150)); // left edge (no saturation), half way down
        // Half way down the value is about half, so 128 within 20.
        assertEquals("grey " + grey, 128, grey, 20);
    }
}
