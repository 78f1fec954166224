package com.veltania.lg.app.drawers;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.veltania.lg.app.Values;
import com.veltania.lg.app.storage.model.ActionTypes;
import com.veltania.lg.app.storage.model.BrushAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovesDrawerTest {

    /** Each point is compared with the one before it: a return to the start point is kept, a repeat is dropped. */
    @Test
    public void pointsAreComparedWithThePreviousPoint() {
        BrushAction action = (BrushAction) ActionTypes.REGULAR_BRUSH.createAction();
        action.init(2, Values.convertJAlphaToLGAlpha(255), Values.convertJColorToLGColor(0xff000000));
        // The third point repeats the second and is dropped. The fourth equals the first but not
        // the point before it, so it is kept.
        int[][] points = {{10, 10}, {50, 10}, {50, 10}, {10, 10}, {10, 50}};
        for (int[] p : points)
            action.addCoordinate(p[0], p[1]);
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // The drawer comes from DrawersManager for a 64×64 area, with the same path used when a
        // drawing is played.
        new DrawersManager(64, 64, 1).getActionDrawer(action).drawOnCanvas(new Canvas(bitmap));

        assertEquals(0xff000000, bitmap.getPixel(10, 30)); // back to (10,10), then down
        assertEquals(0, bitmap.getPixel(30, 30));          // not straight from (50,10) to (10,50)
    }
}
