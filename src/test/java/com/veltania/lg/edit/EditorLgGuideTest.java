/*
 * Tests EditorLgGuide on real storage with blocks of two strokes. A guide built with id -1
 * receives five short black vertical strokes, saves them and is destroyed. A second guide reopens
 * the drawing by the id the first one reports. Five undos must clear the strokes one by one from
 * the right, each waiting until the guide can undo immediately. Five redos must then restore all
 * of them. Pixels are read by drawing the guide's current view into a 64 by 64 bitmap.
 */
package com.veltania.lg.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app.Values;
import com.veltania.lg.app.storage.AsDbStorage;
import com.veltania.lg.app.storage.model.ActionTypes;
import com.veltania.lg.app.storage.model.BrushAction;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.valterio.tool.bcops.BcConnector;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorLgGuideTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Reopened with blocks of two, five saved strokes are all undone (older blocks load as needed) and redone. */
    @Test
    public void undoAndRedoReachEveryBlockOfAReopenedDrawing() throws Exception {
        AppAgent agent = new AppAgent(app);
        AsDbStorage storage = agent.getDbStorage();
        storage.open();
        BcConnector connector = new BcConnector(app);
        EditorLgGuide guide = new EditorLgGuide(storage, agent, connector, -1, 2, 64, 64, null);
        for (int i = 0; i < 5; i++) {
            BrushAction a = (BrushAction) ActionTypes.REGULAR_BRUSH.createAction();
            a.init(4, Values.convertJAlphaToLGAlpha(255), 0x000000);
            // Stroke i runs from y 30 to 40 at x = 4 + 12i, so the five strokes sit at x 4, 16,
            // 28, 40 and 52, 12 px apart.
            a.addCoordinate(4 + 12 * i, 30);
            a.addCoordinate(4 + 12 * i, 40);
            guide.startAction(a);
        }
        guide.commitLastAction();
        guide.save();
        // Saving completes asynchronously, so the looper is pumped until isSaving is false before
        // the id is read and the guide destroyed.
        waitFor(() -> !guide.isSaving());
        long lgId = guide.getLg().getLgId();
        guide.destroy();

        EditorLgGuide reopened = new EditorLgGuide(storage, agent, connector, lgId, 2, 64, 64, null);
        // x 52 is the newest stroke's column and y 35 lies between its ends, so the reopened
        // drawing must already show the last stroke.
        assertEquals(0xff000000, pixel(reopened, 52, 35));
        for (int i = 4; i >= 0; i--) {
            // Older blocks load as needed, so each undo waits until isUndoableImmediately holds.
            waitFor(reopened::isUndoableImmediately);
            reopened.undo(true);
            assertNotEquals(0xff000000, pixel(reopened, 4 + 12 * i, 35));
        }
        // Once saving settles after the five undos, nothing is left to undo.
        waitFor(() -> !reopened.isSaving());
        assertTrue(!reopened.isUndoable());
        for (int i = 0; i < 5; i++)
            reopened.redo();
        for (int i = 0; i < 5; i++)
            assertEquals(0xff000000, pixel(reopened, 4 + 12 * i, 35));
        reopened.destroy();
        storage.close();
    }

    private static int pixel(EditorLgGuide guide, int x, int y) {
        // The bitmap matches the 64 by 64 size the guides were built with.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        guide.getCurrentView().drawOnCanvas(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of idling the main looper and sleeping 10 ms, about three seconds,
        // before the final assertion fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
