/*
 * Draws a black rectangle once, clears the drawer's invalidate rect, then draws again onto a fresh
 * bitmap and checks that a pixel inside is still black. Native graphics mode gives the bitmaps
 * real pixels.
 */
package com.veltania.lg.app.drawers;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.veltania.lg.app.Values;
import com.veltania.lg.app.storage.model.RectangleAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RectangleDrawerTest {

    /** Clearing the invalidate rect does not empty what the next draw of the same frame draws. */
    @Test
    public void drawsTheRectangleAgainAfterTheInvalidateRectIsCleared() throws Exception {
        RectangleAction action = new RectangleAction();
        // Read back as in DrawingsStorageTest, the four ints are left, top, width and height. The
        // rectangle therefore spans 10 to 30 on both axes, and the sampled pixel (20,20) lies
        // inside it.
        action.init(10, 10, 20, 20, Values.convertJColorToLGColor(0xff000000), Values.convertJAlphaToLGAlpha(255));
        RectangleDrawer drawer = new RectangleDrawer();
        drawer.setAction(action);
        // This first draw goes to a throwaway bitmap; it only sets up the drawer's state before
        // the clear.
        drawer.drawOnCanvas(new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
        drawer.clearInvalidateRect();

        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        drawer.drawOnCanvas(new Canvas(bitmap));
        assertEquals(0xff000000, bitmap.getPixel(20, 20));
    }
}
