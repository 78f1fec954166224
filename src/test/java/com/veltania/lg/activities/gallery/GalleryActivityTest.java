/*
 * Exercises the gallery screen against real SQLite storage that is opened for each test and closed
 * after it. Drawings are stored in one solid colour each through ShareTest.storeDrawing. The
 * gallery is then launched and its grid checked for items and preview colours. Native graphics
 * mode gives the preview bitmaps real pixels. The start helper waits, through ShareTest.await,
 * until every grid child shows a bitmap. The tests cover the internal and external lists, the
 * empty text, confirming and deleting two selections, and the screens that taps, menus and back
 * start.
 */
package com.veltania.lg.activities.gallery;

import static com.veltania.lg.share.ShareTest.await;
import static com.veltania.lg.share.ShareTest.storeDrawing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.veltania.lg.R;
import com.veltania.lg.app.storage.AsDbStorage;
import com.veltania.lg.app.storage.IGalleryStorage;
import com.veltania.lg.app.storage.SQLiteHelper;
import com.veltania.lg.edit.EditorActivity;
import com.veltania.lg.play.PlayerActivity;
import com.veltania.lg.share.ShareActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryActivityTest {
    /**
     * Written as 0xRRGGBB with no alpha, so they compare directly with colourOf's masked pixel.
     */
    private static final int RED = 0xCC0000, BLUE = 0x0000CC, GREEN = 0x1E9900;
    private final Application app = RuntimeEnvironment.getApplication();
    private AsDbStorage storage;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own storage on a new SQLiteHelper. tearDown closes it.
        storage = new AsDbStorage(app, new SQLiteHelper(app));
        storage.open();
    }

    @After
    public void tearDown() {
        storage.close();
    }

    /**
     * The wait ends once the adapter exists and the number of loaded previews equals the adapter's
     * count. An empty gallery passes at once, since both are 0.
     */
    private ActivityController<GalleryActivity> start(boolean external, boolean editorOnClick) throws Exception {
        Intent intent = new Intent(app, GalleryActivity.class);
        GalleryActivity.addParamsToIntent(intent, external, editorOnClick);
        ActivityController<GalleryActivity> c = Robolectric.buildActivity(GalleryActivity.class, intent).setup();
        GridView grid = (GridView) c.get().findViewById(R.id.gridview);
        await(() -> grid.getAdapter() != null && thumbnails(grid).size() == grid.getAdapter().getCount());
        return c;
    }

    private GalleryActivity open(boolean external, boolean editorOnClick) throws Exception {
        return start(external, editorOnClick).get();
    }

    /** The previews shown, once loaded. */
    private static List<Bitmap> thumbnails(GridView grid) {
        // Children without a bitmap yet are skipped, so the list grows as previews arrive.
        List<Bitmap> list = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView iv = (ImageView) grid.getChildAt(i).findViewById(R.id.item_gallery_imageView);
            if (iv.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) iv.getDrawable()).getBitmap() != null) {
                list.add(((BitmapDrawable) iv.getDrawable()).getBitmap());
            }
        }
        return list;
    }

    private static int colourOf(Bitmap preview) {
        // Samples a third of the way in rather than at an edge and masks off alpha. A 300x300
        // preview, for example, is read at (100,100) and gives plain 0xRRGGBB.
        return preview.getPixel(preview.getWidth() / 3, preview.getHeight() / 3) & 0xFFFFFF;
    }

    private void select(GalleryActivity a, int position) {
        GridView grid = (GridView) a.findViewById(R.id.gridview);
        // Clicks the child at that index, passing the index as both position and id.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    @Test
    public void eachGalleryListsItsOwnDrawingsWithPreviews() throws Exception {
        long red = storeDrawing(storage, false, RED);
        long blue = storeDrawing(storage, false, BLUE);
        // The third drawing is stored with the flag set to true. The checks below expect it only
        // in the external gallery.
        storeDrawing(storage, true, GREEN);

        GalleryActivity internal = open(false, false);
        GridView grid = (GridView) internal.findViewById(R.id.gridview);
        assertEquals(2, grid.getAdapter().getCount());
        // Adapter items are id strings, so they are parsed to Long before being compared with the
        // stored ids.
        List<Long> ids = List.of(Long.valueOf((String) grid.getAdapter().getItem(0)),
                Long.valueOf((String) grid.getAdapter().getItem(1)));
        assertTrue(ids.containsAll(List.of(red, blue)));
        List<Integer> colours = new ArrayList<>();
        for (Bitmap b : thumbnails(grid)) colours.add(colourOf(b));
        assertTrue(colours.containsAll(List.of(RED, BLUE)));
        // With items present, the empty-gallery text is hidden.
        assertEquals(View.GONE, internal.findViewById(R.id.gallery_nothingToShow).getVisibility());

        // Same storage, external gallery: only the green drawing is listed.
        GalleryActivity external = open(true, false);
        grid = (GridView) external.findViewById(R.id.gridview);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(GREEN, colourOf(thumbnails(grid).get(0)));
    }

    @Test
    public void emptyGalleryShowsItsText() throws Exception {
        GalleryActivity a = open(true, false);
        assertEquals(View.VISIBLE, a.findViewById(R.id.gallery_nothingToShow).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.gridview).getVisibility());
    }

    @Test
    public void deleteOfTwoSelectedAsksThenRemovesBothRowsAndTheirFiles() throws Exception {
        for (int c : new int[]{RED, BLUE, GREEN}) storeDrawing(storage, false, c);
        // Keeps the stored order from before the delete. Grid positions 0 and 1 are deleted, and
        // before.get(2) is expected to stay.
        List<IGalleryStorage.ILgInfo> before = storage.getListOfInternalLgs();
        // selected and deleted before their previews come
        Intent intent = new Intent(app, GalleryActivity.class);
        GalleryActivity.addParamsToIntent(intent, false, false);
        // Unlike start, the wait below covers only the adapter, so the check of zero previews can
        // follow straight after it.
        GalleryActivity a = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        GridView grid = (GridView) a.findViewById(R.id.gridview);
        await(() -> grid.getAdapter() != null);
        assertEquals(0, thumbnails(grid).size());
        select(a, 0);
        select(a, 1);
        // The delete menu first asks; nothing is removed until the dialog's positive button is
        // pressed.
        assertTrue(shadowOf(a).clickMenuItem(R.id.menu_gallery_delete));

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.gallery_ConfirmDelete), shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for both the storage and the grid to be down to one drawing.
        await(() -> storage.getListOfInternalLgs().size() == 1 && thumbnails(grid).size() == 1);

        assertEquals(1, grid.getAdapter().getCount());
        IGalleryStorage.ILgInfo kept = storage.getListOfInternalLgs().get(0);
        assertEquals(before.get(2).getLgId(), kept.getLgId());
        assertEquals(kept.getLgId(), grid.getAdapter().getItem(0));
        for (IGalleryStorage.ILgInfo lg : before) {
            // Each drawing's snapshot is the file gr_<abId>.png in the app's files dir.
            File snapshot = new File(app.getFilesDir(), "gr_" + lg.getAbId() + ".png");
            // Only the kept drawing's snapshot should still exist; the two deleted drawings lose
            // theirs.
            assertEquals(lg == before.get(2), snapshot.exists());
        }
    }

    @Test
    public void tapsMenusAndBackOpenTheirScreens() throws Exception {
        long id = storeDrawing(storage, false, RED);
        ActivityController<GalleryActivity> c = start(false, false);
        GalleryActivity a = c.get();
        GridView grid = (GridView) a.findViewById(R.id.gridview);

        // a long tap plays the drawing
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        // The player receives the id under GuideActivity.lgId. The default of -1 makes a missing
        // extra fail the check.
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(id, play.getLongExtra("GuideActivity.lgId", -1));

        // with one selected, share opens the share screen; its turn comes back to the gallery
        select(a, 0);
        assertTrue(shadowOf(a).clickMenuItem(R.id.menu_share));
        // The share screen is started for result.
        Intent share = shadowOf(a).getNextStartedActivityForResult().intent;
        // Takes the next plain started activity off the queue, so the later edit check reads the
        // intent that the edit menu starts.
        shadowOf(a).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The gallery is paused while the share screen runs and resumed after its result is
        // delivered.
        c.pause();
        ShareActivity s = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        // After the turn, the await below expects the gallery preview to come back taller than it
        // is wide.
        s.onTurnRight(null);
        s.finish();
        // Hands the share screen's result code and intent to the gallery as an activity result.
        shadowOf(a).receiveResult(share, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        c.resume();
        await(() -> thumbnails(grid).size() == 1 && thumbnails(grid).get(0).getHeight() > thumbnails(grid).get(0).getWidth());

        // edit opens the editor and closes the gallery; back opens the editor too
        select(a, 0);
        assertTrue(shadowOf(a).clickMenuItem(R.id.menu_edit));
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getLongExtra("GuideActivity.lgId", -1));
        // Starting the editor also finishes the gallery.
        assertTrue(a.isFinishing());

        // started to edit on a tap, a long tap opens the editor on a copy; back opens the editor
        GalleryActivity b = open(false, true);
        GridView bGrid = (GridView) b.findViewById(R.id.gridview);
        bGrid.getOnItemLongClickListener().onItemLongClick(bGrid, bGrid.getChildAt(0), 0, 0);
        edit = shadowOf(b).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), edit.getComponent().getClassName());
        // The long tap asks the editor to work on a copy through the mustCopy extra.
        assertTrue(edit.getBooleanExtra("mustCopy", false));
        b.onBackPressed();
        // Back from this gallery also starts the editor.
        assertEquals(EditorActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }
}
