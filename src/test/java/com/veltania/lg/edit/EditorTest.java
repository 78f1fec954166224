/*
 * Drives the editor end to end under Robolectric. Started from the main screen's draw button, it
 * takes synthetic touch strokes, a colour from ColorPickerActivity, an undo and a redo, then saves
 * on back. The test checks pixels of the drawing view, the colour button's bitmap and the strokes
 * stored in the database, and reopens the saved drawing. It also checks that a second new drawing
 * left untouched is removed once the BcService starts the app requested have run. A second test
 * checks that the service started with width and height extras gets the display's size. stroke,
 * open and waitFor all advance the main looper, so queued work runs before pixels are read.
 */
package com.veltania.lg.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.veltania.lg.R;
import com.veltania.lg.activities.base.GuideActivity;
import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app.storage.ActionsBlock;
import com.veltania.lg.app.storage.AsDbStorage;
import com.veltania.lg.app.storage.SQLiteHelper;
import com.veltania.lg.app.storage.model.IBrushAction;
import com.veltania.lg.daily.DailyActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.valterio.tool.bcops.BcService;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Draw from the main screen's draw button: two strokes (the second in a colour picked in
     * ColorPickerActivity) reach the view and the database; undo and redo; the drawing reopens as
     * it was; an untouched new drawing is deleted on exit.
     */
    @Test
    public void drawPickColourUndoRedoSaveReopen() throws Exception {
        Robolectric.buildActivity(DailyActivity.class).create().destroy(); // first start loads what the main screen needs
        DailyActivity main = Robolectric.buildActivity(DailyActivity.class, DailyActivity.createIntent(app)).setup().get();
        main.findViewById(R.id.daily_ab_draw).performClick();
        // The draw button's intent is kept and reused later to start a second, untouched new
        // drawing.
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(EditorActivityReallyEditorActivity.class.getName(), start.getComponent().getClassName());
        // open waits until the drawing view has a touch listener, since strokes dispatched earlier
        // would not reach the editor.
        ActivityController<EditorActivityReallyEditorActivity> c = open(start);
        EditorActivityReallyEditorActivity editor = c.get();
        View view = editor.findViewById(R.id.editor_lgView);
        int green = 0xff1e9900; // default brush: this colour, diameter 10

        // A horizontal stroke at y 60. With diameter 10 the half-width is 5, so y 63 lies inside
        // the stroke and y 70 outside.
        stroke(view, 40, 60, 200, 60);
        assertEquals(green, pixel(view, 120, 60));
        assertEquals(green, pixel(view, 120, 63));
        assertNotEquals(green, pixel(view, 120, 70));

        assertEquals(green, colourButtonPixel(editor)); // the colour button shows the brush colour

        // Colour: the editor's colour button opens the picker, a tap on pure red returns it.
        editor.findViewById(R.id.editor_colorButton).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(editor).getNextStartedActivityForResult();
        ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class, forResult.intent).setup().visible().get();
        View grid = picker.findViewById(R.id.settings_color_gridView);
        // Column 7.5 of 9 and row 3.5 of 6 put the tap at the centre of the cell with column index
        // 7 and row index 3.
        float gx = grid.getWidth() * 7.5f / 9, gy = grid.getHeight() * 3.5f / 6; // 9x6 grid: pure red
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, gx, gy, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, gx, gy, 0));
        // The picker's result intent is handed to the editor through receiveResult, together with
        // the request intent it answers.
        shadowOf(editor).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        assertEquals(0xffff0000, colourButtonPixel(editor));
        // A vertical stroke at x 120 from y 100 to 220; its midpoint y 160 is checked, and it
        // stays clear of the green stroke at y 60.
        stroke(view, 120, 100, 120, 220);
        assertEquals(0xffff0000, pixel(view, 120, 160));

        // Undo removes only the red stroke; the green one at y 60 stays.
        editor.findViewById(R.id.editor_undoButton).performClick();
        assertNotEquals(0xffff0000, pixel(view, 120, 160));
        assertEquals(green, pixel(view, 120, 60));
        editor.findViewById(R.id.editor_redoButton).performClick();
        assertEquals(0xffff0000, pixel(view, 120, 160));

        // Back saves and closes; the database holds both strokes.
        editor.onBackPressed();
        // Saving on back finishes asynchronously, so the looper is advanced until the activity is
        // finishing before its lifecycle is ended.
        waitFor(editor::isFinishing);
        c.pause().stop().destroy();
        // The saved drawing's id is read from AppAgent's last edited id rather than from the
        // editor.
        long lgId = new AppAgent(app).getLastEditedLgId();
        AsDbStorage storage = new AppAgent(app).getDbStorage();
        storage.open();
        assertEquals(2, storage.getLgDataByLgId(lgId).actionsNumber);
        // Reads the stored strokes back from index 0.
        ActionsBlock stored = storage.getActionBlock(lgId, 0, 2, false, false, false, null);
        // Stored colours carry no alpha byte: 0xff1e9900 on screen is stored as 0x1e9900.
        assertEquals(0x1e9900, ((IBrushAction) stored.getActionByIndex(0)).getLGColor());
        assertEquals(0xff0000, ((IBrushAction) stored.getActionByIndex(1)).getLGColor());
        // The default diameter of 10 is kept across the colour change.
        assertEquals(10, ((IBrushAction) stored.getActionByIndex(1)).getDiametr());

        // Reopened, the drawing is as it was.
        Intent reopen = new Intent(app, EditorActivityReallyEditorActivity.class);
        // The reopen intent is built by hand from the saved id rather than through the main
        // screen.
        GuideActivity.addParamsToIntent(reopen, lgId, false);
        EditorActivityReallyEditorActivity.addParamsToIntent(reopen, false, false);
        ActivityController<EditorActivityReallyEditorActivity> c2 = open(reopen);
        View view2 = c2.get().findViewById(R.id.editor_lgView);
        assertEquals(green, pixel(view2, 120, 60));
        assertEquals(0xffff0000, pixel(view2, 120, 160));
        c2.get().onBackPressed();
        waitFor(c2.get()::isFinishing);
        c2.pause().stop().destroy();

        // A new drawing left untouched is deleted on exit.
        ActivityController<EditorActivityReallyEditorActivity> c3 = open(start);
        // Two rows: the saved drawing and the new one created on opening.
        assertEquals(2, countDrawings());
        c3.get().onBackPressed();
        waitFor(c3.get()::isFinishing);
        c3.pause().stop().destroy();
        // The deletion runs in BcService, which is not started on its own here. Each round
        // therefore runs the queued service starts and then counts again. runStartedServices is
        // true every time, so only the count decides.
        waitFor(() -> runStartedServices() && countDrawings() == 1);
        // The drawing that was kept is the saved one.
        assertTrue(storage.isLgExists(lgId));
        storage.close();
    }

    /** The open-app call gets the screen's width and height. */
    @Test
    public void openAppCallGetsWidthAndHeight() {
        // Only create is run; the services it starts are then searched for the one carrying a
        // height extra.
        Robolectric.buildActivity(EditorActivity.class).create();
        DisplayMetrics m = app.getResources().getDisplayMetrics();
        // Width and height must differ, or swapped values would still pass.
        assertNotEquals(m.widthPixels, m.heightPixels);
        Intent call = null;
        // If several services carry a height extra, the last one started is the one checked.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.hasExtra("height"))
                call = i;
        assertEquals(m.widthPixels, call.getIntExtra("width", 0));
        assertEquals(m.heightPixels, call.getIntExtra("height", 0));
    }

    private ActivityController<EditorActivityReallyEditorActivity> open(Intent intent) {
        ActivityController<EditorActivityReallyEditorActivity> c =
                Robolectric.buildActivity(EditorActivityReallyEditorActivity.class, intent).setup().visible();
        View view = c.get().findViewById(R.id.editor_lgView);
        waitFor(() -> shadowOf(view).getOnTouchListener() != null);
        return c;
    }

    /** Runs the BcService starts the app asked for (its tasks: delete, gallery counts), as the host would. */
    private boolean runStartedServices() {
        // Drains every started service intent; those for other services are dropped without
        // running.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (BcService.class.getName().equals(i.getComponent().getClassName()))
                Robolectric.buildService(BcService.class, i).create().startCommand(0, 1);
        // The result is true on every call, so a caller's condition rests on its other operand
        // alone.
        return true;
    }

    private int countDrawings() {
        try (SQLiteHelper helper = new SQLiteHelper(app);
             Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT _id FROM lgs", null)) {
            return cursor.getCount();
        }
    }

    private static void stroke(View view, float x0, float y0, float x1, float y1) {
        // All events share the down time t; the eight moves are 20 ms apart and the up comes at t
        // + 200, so each stroke spans 200 ms.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // At i = 8 the move reaches the end point (x1, y1), which the up then repeats.
        for (int i = 1; i <= 8; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 8, y0 + (y1 - y0) * i / 8, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x1, y1, 0));
        // Idles the main looper so work queued by the touches runs before any pixel is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int pixel(View view, int x, int y) {
        // Draws the whole view at its laid-out size into a fresh bitmap on each call.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    private static int colourButtonPixel(Activity editor) {
        // Pixel (6, 24) of the colour button's bitmap is read as the colour the button shows.
        return ((BitmapDrawable) ((ImageButton) editor.findViewById(R.id.editor_colorButton)).getDrawable())
                .getBitmap().getPixel(6, 24);
    }

    private static void waitFor(BooleanSupplier condition) {
        // Each round advances the main looper's clock by 100 ms and sleeps 10 ms, for up to 500
        // rounds. An interruption is rethrown as an AssertionError because the method declares no
        // checked exception.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
