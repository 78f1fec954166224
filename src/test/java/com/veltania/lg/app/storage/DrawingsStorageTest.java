/*
 * Runs drawings through AsDbStorage and the code around it. A three-action drawing is stored, read
 * back, encoded to the 05 string, decoded again, read by the daily decoder, copied and deleted.
 * The same drawing is also saved as .lgr and reopened, and uploaded and downloaded. setUp opens
 * the AppAgent's storage for each test. Operations that AppAgent's call* methods start are run
 * through runLgOp, which builds LgOpService from the last started intent and polls its binder.
 * Other tests cover a failed snapshot, the StringEmu window, the public log, the import of default
 * drawings and the refusal of corrupt 05 strings.
 */
package com.veltania.lg.app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;

import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app.EncodeValues;
import com.veltania.lg.app.loader.Downloader;
import com.veltania.lg.app.storage.model.ActionTypes;
import com.veltania.lg.app.storage.model.BrushAction;
import com.veltania.lg.app.storage.model.DecodeException;
import com.veltania.lg.app.storage.model.IAction;
import com.veltania.lg.app.storage.model.IBrushAction;
import com.veltania.lg.app.storage.model.IMovesAction;
import com.veltania.lg.app.storage.model.PressureBrushAction;
import com.veltania.lg.app.storage.model.RectangleAction;
import com.veltania.lg.daily.helpers.DecodingJava;
import com.veltania.lg.daily.helpers.InAppDataJava;
import com.veltania.lg.daily.helpers.StreamJava;
import com.veltania.lg.download.Decoder05;
import com.veltania.lg.download.DeleteTask;
import com.veltania.lg.download.IDecoder;
import com.veltania.lg.app.services2.OpBinder;
import com.veltania.lg.services.LgOpService;
import com.veltania.lg.services.PrepareDefaultGraffitiesService;
import com.veltania.lg.share.ShareAsLgrActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.valterio.tool.bcops.IBcTask;
import org.valterio.tool.bcops.IBcToaster;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingsStorageTest {
    /**
     * Canvas size used for the stored drawing, for saveLastActions and for decoding.
     */
    private static final int W = 400, H = 300;
    private Application app;
    private AppAgent agent;
    private AsDbStorage storage;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        agent = new AppAgent(app);
        storage = agent.getDbStorage();
        storage.open();
    }

    /** A drawing of a curve brush, a pressure brush and a rectangle, stored in blocks of two actions. */
    private long storeDrawing() throws Exception {
        // init takes diameter, alpha and colour, as the read-back checks below confirm.
        BrushAction brush = (BrushAction) ActionTypes.CURVE_BRUSH.createAction();
        brush.init(12, 80, 0x1E9900);
        brush.addCoordinate(10, 20);
        brush.addCoordinate(15, 27);
        brush.addCoordinate(40, 3);
        brush.commit();
        PressureBrushAction pressure = (PressureBrushAction) ActionTypes.PRESSURE_BRUSH.createAction();
        pressure.init(20, 100, 0xFF0000);
        // Fractional x and y with a pressure value as the third argument; all three come back
        // unchanged.
        pressure.addCoordinate(100.5f, 50.25f, 0.5f);
        pressure.addCoordinate(110.75f, 45f, 0.875f);
        pressure.addCoordinate(90f, 60.5f, 1f);
        pressure.commit();
        RectangleAction rect = (RectangleAction) ActionTypes.RECTANGLE.createAction();
        // Reads back as the rect (5,6,75,86), so the last two ints are width and height.
        rect.init(5, 6, 70, 80, 0x0000FF, 50);

        // Id 0 here: only the addons this drawing writes into the buffer are used, to create the
        // stored row.
        DbLg lg = new DbLg(0, W, H);
        ByteBuffer addons = new ByteBuffer();
        lg.appendInternalAddons(addons);
        long lgId = storage.createLg(addons.getBytes());
        ActionsBlock block = new ActionsBlock(0, null);
        block.addAction(brush);
        block.addAction(pressure);
        block.addAction(rect);
        storage.saveLastActions(lgId, block, 2, W, H, W, H);
        storage.setLgParams(lgId, null, false);
        return lgId;
    }

    /**
     * Flattens an action's values into floats. A moves action gives each point's values in order:
     * x, y and a third value, which the curve brush reads back as 1. A rectangle gives left, top,
     * right and bottom.
     */
    private static List<Float> points(IAction action) {
        final List<Float> list = new ArrayList<>();
        if (action instanceof IMovesAction) {
            ((IMovesAction) action).iterate(p -> { for (float f : p) list.add(f); }, 0, action.getLength());
        } else {
            Rect r = new Rect();
            ((RectangleAction) action).fillRect(r);
            list.add((float) r.left); list.add((float) r.top); list.add((float) r.right); list.add((float) r.bottom);
        }
        return list;
    }

    /**
     * Builds the 05 string from the t1 version prefix, the encoded actions and the drawing's
     * stored internal addons.
     */
    private String encode05(long lgId) throws Exception {
        return EncodeValues.getEncoded(EncodeValues.getVersionPrefix("t1"), storage.encodeActions(lgId, null),
                storage.getLgDataByLgId(lgId).internalAddons).toString();
    }

    @Test
    public void drawingIsStoredReadBackEncodedTo05AndDecodedAgain() throws Exception {
        long lgId = storeDrawing();
        // Reads the whole block, from index 0 up to Integer.MAX_VALUE.
        ActionsBlock read = storage.getActionBlock(lgId, 0, Integer.MAX_VALUE, false, false, false, null);
        assertEquals(3, read.getActionsNumber());
        IAction brush = read.getActionByIndex(0), pressure = read.getActionByIndex(1), rect = read.getActionByIndex(2);
        assertEquals("cBr", brush.getActionId());
        assertEquals(0x1E9900, ((IBrushAction) brush).getLGColor());
        assertEquals(12, ((IBrushAction) brush).getDiametr());
        assertEquals(80, ((IBrushAction) brush).getLGAlpha());
        // Only x and y were added, yet each curve point comes back with a third value of 1.
        assertEquals(List.of(10f, 20f, 1f, 15f, 27f, 1f, 40f, 3f, 1f), points(brush));
        assertEquals("fdc", pressure.getActionId());
        assertEquals(0xFF0000, ((PressureBrushAction) pressure).getLGColor());
        assertEquals(List.of(100.5f, 50.25f, 0.5f, 110.75f, 45f, 0.875f, 90f, 60.5f, 1f), points(pressure));
        assertEquals(0x0000FF, ((RectangleAction) rect).getLgColor());
        assertEquals(50, ((RectangleAction) rect).getlgAlpha());
        // Given (5,6,70,80), the rectangle reads back with right 75 and bottom 86.
        assertEquals(List.of(5f, 6f, 75f, 86f), points(rect));
        assertEquals(1, storage.getListOfInternalLgs().size());

        String encoded = encode05(lgId);
        String actions = storage.encodeActions(lgId, null).toString();
        // The first 7 chars are "05", the version and three spaces. Chars 7 to 12 hold a base-36
        // length: the length of the encoded actions plus the 27 chars of the literal addons text.
        // An actions text of 100 chars, for example, gives 127.
        assertTrue(encoded, encoded.startsWith("05t1   "));
        assertEquals(actions.length() + ".width3____400heigh3____300".length(),
                Integer.parseInt(encoded.substring(7, 13), 36));

        // Decoding stores a new drawing, whose id must be greater than the original's.
        long decodedId = new Decoder05(storage, 100).decodeAndSave(W, H, encoded, null, null);
        assertTrue(decodedId > lgId);
        assertEquals(actions, storage.encodeActions(decodedId, null).toString());
        // Re-encoding the decoded drawing gives the identical string, addons included.
        assertEquals(encoded, encode05(decodedId));

        // the daily code's decoder reads the same bytes: the curve and the rectangle, the pressure
        // brush as an action it skips
        StreamJava.IStream<InAppDataJava.Action> daily = DecodingJava.decode(new ByteArrayInputStream(encoded.getBytes()));
        // The head is the curve, and its points come back as ints.
        InAppDataJava.BrushActionData curve = (InAppDataJava.BrushActionData) daily.getHead().data;
        assertEquals(InAppDataJava.ActionName.CURVE, daily.getHead().name);
        assertEquals(0x1E9900, curve.bd.lgColor);
        final List<Integer> curvePoints = new ArrayList<>();
        // The range 0 to 10 covers all three stored points.
        curve.foreach(p -> { curvePoints.add(p[0]); curvePoints.add(p[1]); }, 0, 10);
        assertEquals(List.of(10, 20, 15, 27, 40, 3), curvePoints);
        daily = daily.getTail();
        assertEquals(InAppDataJava.ActionName.EMPTY_ACTION, daily.getHead().name);
        daily = daily.getTail();
        InAppDataJava.RectangleActionData r = (InAppDataJava.RectangleActionData) daily.getHead().data;
        // The daily decoder keeps the rectangle's four init values as given, whereas storage's
        // read-back gives right and bottom.
        assertArrayEquals(new int[]{5, 6, 70, 80, 0x0000FF, 50},
                new int[]{r.point.w, r.point.h, r.size.w, r.size.h, r.lgColor, r.lgAlpha});

        // Copying runs through LgOpService, and the result is the new drawing's id.
        long copyId = (Long) runLgOp(agent.callCopyLgTask(lgId));
        assertEquals(actions, storage.encodeActions(copyId, null).toString());
        assertEquals(2, storage.getListOfInternalLgs().size());

        DeleteTask delete = new DeleteTask();
        // The task takes its extras from the intent DeleteTask.createIntent builds, and execute
        // runs it on the test thread.
        delete.init(new IBcTask.BcTaskEnv(DeleteTask.createIntent(copyId).getExtras(), app, null, null, null));
        delete.execute();
        assertFalse(storage.isLgExists(copyId));
        // After the delete, encoding the removed id gives an empty string rather than an error.
        assertEquals("", storage.encodeActions(copyId, null).toString());
        assertEquals(1, storage.getListOfInternalLgs().size());
        assertTrue(storage.isLgExists(lgId));
    }

    /** A snapshot that can't be written (a full disk) leaves the block's actions stored. */
    @Test
    public void failedSnapshotKeepsTheActions() throws Exception {
        long lgId = storeDrawing();
        String actions = storage.encodeActions(lgId, null).toString();
        // The snapshot is added under the drawing's getAbId value from the internal list.
        long actId = storage.getListOfInternalLgs().get(0).getAbId();
        // The writer throws at once, so addSnapshot is expected to return false.
        assertFalse(storage.addSnapshot(actId, out -> { throw new IOException("No space left on device"); }));
        assertEquals(actions, storage.encodeActions(lgId, null).toString());
    }

    /** A window of "ab;cd;" that ends before the first ';' holds no ';'. */
    @Test
    public void stringWindowStopsAtItsEnd() {
        // subEmu(0,2) covers "ab", which has no ';'. subEmu(0,3) covers "ab;" and finds it at
        // index 2.
        assertEquals(-1, new StringEmu("ab;cd;").subEmu(0, 2).indexOf(';', 0));
        assertEquals(2, new StringEmu("ab;cd;").subEmu(0, 3).indexOf(';', 0));
    }

    @Test
    public void publicLogReadsBackWhatWasLogged() {
        // Marks external storage as mounted before the public log writes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PublicLogStorage log = new PublicLogStorage(app);
        log.log("one\n");
        log.log("two\n");
        assertEquals("one\ntwo\n", new String(log.getAllLogs()));
    }

    /** Runs the LgOpService that AppAgent's call* started, as the host does, and returns its result. */
    public static Object runLgOp(String opId) throws Exception {
        // Takes the next recorded service start, which has to be the one the call* method just
        // made.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<LgOpService> service = Robolectric.buildService(LgOpService.class, intent).create()
                .startCommand(0, 1);
        // The binder from onBind gives each operation's result by its id.
        OpBinder binder = (OpBinder) service.get().onBind(intent);
        // Polls up to 600 times at 50 ms, about 30 s, for the result.
        for (int i = 0; i < 600 && !binder.hasOpResult(opId); i++) {
            Thread.sleep(50);
        }
        // The service is destroyed before its result is returned.
        service.destroy();
        return binder.getOpResult(opId);
    }

    @Test
    public void defaultDrawingsAreImportedOnFirstStart() throws Exception {
        // started as the main screen starts it (OpenAppHelper)
        app.startService(new Intent(app, PrepareDefaultGraffitiesService.class));
        Intent intent = shadowOf(app).getNextStartedService();
        // Runs the recorded start, as the host would.
        Robolectric.buildService(PrepareDefaultGraffitiesService.class, intent).create().startCommand(0, 1);
        // Same 30 s polling, this time on the agent's flag for the default import.
        for (int i = 0; i < 600 && !agent.wereDefaultGraffitiesLoaded(); i++) {
            Thread.sleep(50);
        }
        List<IGalleryStorage.ILgInfo> external = storage.getListOfExternalLgs();
        assertEquals(3, external.size());
        // Each of the three default drawings is found by its server id and checked.
        for (String serverId : new String[]{"defaultlg_iloveyou", "defaultlg_kotik", "defaultlg_spongebob"}) {
            long lgId = storage.getLgIdByServerId(serverId);
            IBlockGuideStorage.LgData data = storage.getLgDataByLgId(lgId);
            assertTrue(data.isExternal);
            // The width, 480, is read back from the drawing's stored addons.
            assertEquals(480, new DbLg(lgId, new String(data.internalAddons)).getWidth());
            ActionsBlock actions = storage.getActionBlock(lgId, 0, Integer.MAX_VALUE, false, false, false, null);
            assertTrue(serverId, actions.getActionsNumber() >= 4);
            assertTrue(storage.getBitmapByLgId(lgId).getWidth() > 0);
        }
    }

    @Test
    public void savedLgrOpensAgainThroughLgOpService() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        long lgId = storeDrawing();
        ShareAsLgrActivity.SaveAsLgrTask save = new ShareAsLgrActivity.SaveAsLgrTask();
        save.init(new IBcTask.BcTaskEnv(ShareAsLgrActivity.SaveAsLgrTask.createIntent(lgId).getExtras(), app,
                IBcToaster.EMPTY_TOASTER, null, null));
        // execute returns a bundle whose "path" ends in <lgId>.lgr.
        String path = save.execute().getString("path");
        assertTrue(path, path.endsWith(lgId + ".lgr"));
        // The media scanner is told about that one path only.
        assertEquals(Set.of(path), ShadowMediaScannerConnection.getSavedPaths());

        // the path as InboxLGPreparator takes it from the file: link the saved file is opened with
        String fromLink = Uri.fromFile(new File(path)).toString().substring("file:/".length());
        // Opening runs the decode task through LgOpService, and the result is the new drawing's
        // id.
        long openedId = (Long) runLgOp(agent.callDecodeLgTask(fromLink));
        assertTrue(openedId > lgId);
        assertEquals(storage.encodeActions(lgId, null).toString(), storage.encodeActions(openedId, null).toString());
        // The reopened drawing is stored as external, and it is the only external one.
        assertEquals(1, storage.getListOfExternalLgs().size());
    }

    @Test
    public void corrupt05StringIsRefused() throws Exception {
        String encoded = encode05(storeDrawing());
        // lgsBefore is the id of an empty drawing made now. If neither bad decode stores a row,
        // the next createLg returns exactly one more.
        long lgsBefore = storage.getLgDataByLgId(storage.createLg()).lgId;

        // another MD5: the decoder gives no result and stores nothing
        String badHash = encoded.substring(0, 13) + "0000000" + encoded.substring(20);
        assertEquals(IDecoder.NO_RESULT, new Decoder05(storage, 100).decodeAndSave(W, H, badHash, null, null));
        // cut short: the packed data doesn't end, the decoder raises DecodeException
        try {
            // Drops the last 8 chars, so the packed data ends early.
            new Decoder05(storage, 100).decodeAndSave(W, H, encoded.substring(0, encoded.length() - 8), null, null);
            fail();
        } catch (DecodeException e) {
            assertEquals(DecodeException.INCORRECT_ZIP_DATA, e.getMessage());
        }
        assertEquals(lgsBefore + 1, storage.createLg());
    }

    @Test
    public void drawingSharedOnTheServerIsDownloadedThroughLgOpService() throws Exception {
        long lgId = storeDrawing();
        Map<String, String> params = new HashMap<>();
        params.put("graffiti", encode05(lgId));
        // The preview is sent as a fixed base64 text.
        params.put("preview", "iVBORw0KGgo=");
        // The upload's JSON answer carries the server id at response.gid.
        String gid = new JSONObject(new String(Downloader.download(agent.getUploadUrl(), params)))
                .getJSONObject("response").getString("gid");

        long downloadedId = (Long) runLgOp(agent.callDownloadLgTask(gid));
        assertTrue(downloadedId > lgId);
        assertEquals(storage.encodeActions(lgId, null).toString(), storage.encodeActions(downloadedId, null).toString());
        // The downloaded drawing is stored under that server id.
        assertEquals(downloadedId, storage.getLgIdByServerId(gid));
        // the second link to the same drawing opens the stored one
        assertEquals(downloadedId, (long) (Long) runLgOp(agent.callDownloadLgTask(gid)));
        assertEquals(1, storage.getListOfExternalLgs().size());
    }
}
