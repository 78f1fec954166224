/*
 * Tests ShareActivity, UploadAndShareActivity, SaveAsImageActivity and ShareAsLgrActivity against
 * a 120x90 drawing of one rectangle stored fresh before each test. Robolectric builds the
 * activities directly. await runs started services on a new BcService and idles the main looper,
 * so background work and the activities it starts can show up. Uploaded and saved results are
 * checked by reading them back and comparing encoded actions, or pixels, with the stored drawing.
 */
package com.veltania.lg.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.veltania.lg.R;
import com.veltania.lg.app.AppValues;
import com.veltania.lg.app.services2.IOpCancelledInfo;
import com.veltania.lg.app.storage.ActionsBlock;
import com.veltania.lg.app.storage.AsDbStorage;
import com.veltania.lg.app.storage.ByteBuffer;
import com.veltania.lg.app.storage.DbLg;
import com.veltania.lg.app.storage.SQLiteHelper;
import com.veltania.lg.app.storage.model.ActionTypes;
import com.veltania.lg.app.storage.model.LGBase;
import com.veltania.lg.app.storage.model.RectangleAction;
import com.veltania.lg.download.Decoder05;
import com.veltania.lg.download.DecodeTask;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.valterio.tool.bcops.BcService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
    /**
     * W and H give a landscape drawing, wider than tall; GREEN is the fill colour that the pixel
     * test checks.
     */
    public static final int W = 120, H = 90, GREEN = 0x1E9900;
    private final Application app = RuntimeEnvironment.getApplication();
    private AsDbStorage storage;
    private long lgId;

    /** Stores a drawing of one rectangle as the editor does: blocks of actions and a snapshot. */
    public static long storeDrawing(AsDbStorage storage, boolean external, int color) throws Exception {
        // The pixel check at (40,30) in the save-as-image test relies on this rectangle covering
        // that point.
        RectangleAction rect = (RectangleAction) ActionTypes.RECTANGLE.createAction();
        rect.init(10, 10, 60, 40, color, 100);
        ByteBuffer addons = new ByteBuffer();
        new DbLg(0, W, H).appendInternalAddons(addons);
        // The drawing's W x H size goes into the addons bytes given to createLg.
        long id = storage.createLg(addons.getBytes());
        ActionsBlock block = new ActionsBlock(0, null);
        block.addAction(rect);
        storage.saveLastActions(id, block, 2, W, H, W, H);
        // external decides which storage list the drawing belongs to; setUp passes false.
        storage.setLgParams(id, null, external);
        return id;
    }

    /** The host's part: runs the services the app starts and idles the main looper until done. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // A 15 s deadline for the whole wait; the loop fails the test once it passes.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Every started service intent is run on a fresh BcService, whatever component it
            // names, and always with start id 1.
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
                Robolectric.buildService(BcService.class, s).create().startCommand(0, 1);
            }
            // Idles after the services so that callbacks they post to the main thread run in the
            // same pass.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Before
    public void setUp() throws Exception {
        // A new storage for each test, opened before storeDrawing because storeDrawing needs it
        // open.
        storage = new AsDbStorage(app, new SQLiteHelper(app));
        storage.open();
        lgId = storeDrawing(storage, false, GREEN);
        // Reports external storage as mounted in every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Closes the storage that setUp opened.
        storage.close();
    }

    private ShareActivity share() {
        // The drawing is passed in the "lgId" extra, and setup() takes the activity through to
        // resume.
        return Robolectric.buildActivity(ShareActivity.class,
                new Intent(app, ShareActivity.class).putExtra("lgId", lgId)).setup().get();
    }

    private static Intent nextStarted(Activity a) throws InterruptedException {
        // peek leaves the intent in place, so the wait does not consume it; getNextStartedActivity
        // then removes it.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private String encodedActions(long id) {
        // Two drawings hold the same actions exactly when these strings are equal.
        return storage.encodeActions(id, null).toString();
    }

    @Test
    public void turnIsKeptWithTheDrawing() {
        ShareActivity a = share();
        ImageView iv = (ImageView) a.findViewById(R.id.dialog_share_imageView);
        Bitmap shown = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        // The 120x90 drawing is shown wider than tall before any turn.
        assertTrue(shown.getWidth() > shown.getHeight());
        a.onTurnRight(null);
        shown = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        assertTrue(shown.getWidth() < shown.getHeight());
        a.finish();
        // After one net turn the result is RESULT_OK and reports the drawing as modified.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("GuideActivity.wasModified", false));
        // Rotation index 1 is stored in the internal addons and also appears in the list of
        // internal drawings.
        assertEquals(1, new LGBase(new String(storage.getLgDataByLgId(lgId).internalAddons)).getRotationIndex());
        assertEquals(1, storage.getListOfInternalLgs().get(0).getRotationIndex());

        // opened again it shows the drawing turned; a turn and a turn back is no change
        a = share();
        shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.dialog_share_imageView)).getDrawable()).getBitmap();
        assertTrue(shown.getWidth() < shown.getHeight());
        a.onTurnLeft(null);
        a.onTurnRight(null);
        a.finish();
        // One turn left then one right leaves the index unchanged, so the result is
        // RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void uploadSendsTheDrawingAndOffersTheLink() throws Exception {
        ShareActivity a = share();
        a.onUploadAndShare(null);
        Intent upload = shadowOf(a).getNextStartedActivity();
        assertEquals(UploadAndShareActivity.class.getName(), upload.getComponent().getClassName());
        // Robolectric does not launch started activities, so the upload activity is built here
        // from the captured intent.
        UploadAndShareActivity u = Robolectric.buildActivity(UploadAndShareActivity.class, upload).setup().get();

        // nextStarted waits while the upload runs through started services until the chooser is
        // started.
        Intent chooser = nextStarted(u);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String gid = storage.getLgDataByLgId(lgId).serverId;
        assertNotNull(gid);
        // The share text ends with a space, then SMS_URL, then the gid that the upload stored as
        // serverId.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + AppValues.SMS_URL + gid));
        assertTrue(u.isFinishing());

        // the stand-in server holds the drawing: decoded again it has the same actions
        String graffiti;
        // The server returns the drawing under response.graffiti for a get?gid= request.
        try (InputStream in = new URL(AppValues.URL + "get?gid=" + gid).openStream()) {
            graffiti = new JSONObject(new String(in.readAllBytes())).getJSONObject("response").getString("graffiti");
        }
        long copy = new Decoder05(storage, 100).decodeAndSave(W, H, graffiti, null, null);
        // Equal encoded actions show that the upload and the decode kept every action.
        assertEquals(encodedActions(lgId), encodedActions(copy));
    }

    @Test
    public void uploadWithoutInternetShowsItsAlertAndCloses() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(app.CONNECTIVITY_SERVICE);
        // With no active network the app sees itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        UploadAndShareActivity u = Robolectric.buildActivity(UploadAndShareActivity.class,
                UploadAndShareActivity.createIntent(app, lgId)).setup().get();
        // The progress dialog shows first, so the wait goes on until a different alert has
        // replaced it.
        await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialogShareError_NoInternetMessage),
                shadowOf(alert).getMessage().toString());
        // serverId stays null, so nothing was uploaded.
        assertNull(storage.getLgDataByLgId(lgId).serverId);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the work posted by the button click runs before the finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(u.isFinishing());
    }

    @Test
    public void saveAsImageWritesAPngOfTheDrawingsPixels() throws Exception {
        SaveAsImageActivity s = Robolectric.buildActivity(SaveAsImageActivity.class,
                SaveAsImageActivity.createIntent(app, lgId)).setup().get();
        Intent view = nextStarted(s);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        Bitmap saved;
        try (InputStream in = new FileInputStream(view.getData().getPath())) {
            // The PNG is read from the file path carried in the VIEW intent's data.
            saved = BitmapFactory.decodeStream(in);
        }
        assertEquals(W, saved.getWidth());
        // The pixel at (40,30) lies inside the rectangle, and ORing in 0xFF000000 makes the
        // expected colour fully opaque.
        assertEquals(0xFF000000 | GREEN, saved.getPixel(40, 30));
        assertTrue(saved.sameAs(storage.getBitmapByLgId(lgId)));
        assertTrue(s.isFinishing());
    }

    @Test
    public void saveAsImageWithNoAppToViewItFinishes() throws Exception {
        // With checkActivities on, startActivity throws when no installed activity can handle the
        // intent, so no app can view the image.
        shadowOf(app).checkActivities(true);
        SaveAsImageActivity s = Robolectric.buildActivity(SaveAsImageActivity.class,
                SaveAsImageActivity.createIntent(app, lgId)).setup().get();
        await(s::isFinishing);
    }

    @Test
    public void saveAsLgrWritesAFileTheAppOpensAgain() throws Exception {
        ShareAsLgrActivity l = Robolectric.buildActivity(ShareAsLgrActivity.class,
                ShareAsLgrActivity.createIntent(app, lgId)).setup().get();
        Intent view = nextStarted(l);
        String path = view.getData().getPath();
        // The file is named after the drawing id with the .lgr extension.
        assertTrue(path, path.endsWith("/" + lgId + ".lgr"));
        DecodeTask open = new DecodeTask(path, storage, app.getResources(), 100, app);
        // The cancel info never reports a cancel, so the decode always runs to the end.
        open.init(false, false, null, new IOpCancelledInfo() {
            public boolean isCancelled() { return false; }
            public void acceptCancel() { }
        });
        // execute returns the new drawing's id as a Long.
        long opened = (Long) open.execute();
        assertEquals(encodedActions(lgId), encodedActions(opened));
    }
}
