/*
 * Checks that the launcher activity opens the player on a drawing reached from a shared .lgr file
 * or from a server link. On a link it does not recognise it must fall back to the main screen with
 * an error toast. The test loads a bundled drawing into storage, encodes its actions with the
 * app's version prefix into an .lgr buffer, and writes that buffer to public storage. It uploads
 * the same buffer to get a gid. It opens each source through AppHost and compares the opened
 * drawing's encoded actions with the original's.
 */
package com.veltania.lg.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.veltania.lg.AppHost;
import com.veltania.lg.R;
import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app.AppValues;
import com.veltania.lg.app.EncodeValues;
import com.veltania.lg.app.loader.Downloader;
import com.veltania.lg.app.storage.AsDbStorage;
import com.veltania.lg.app.storage.ByteBuffer;
import com.veltania.lg.app.storage.ResourceHelper;
import com.veltania.lg.daily.DailyActivity;
import com.veltania.lg.play.PlayerActivity;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoadLgActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the launcher on data until the screen it opens is there (and the player's drawing loaded). */
    private Activity open(AppHost host, Uri data) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, data, app, LoadLgActivity.class);
        // && binds tighter than ||, so the dialog condition applies only to PlayerActivity; the
        // main screen ends the run as soon as it appears.
        return host.run(host.start(intent), a -> a instanceof DailyActivity
                || a instanceof PlayerActivity && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sharedFileAndLinkOpenThePlayerOnTheDrawingAnUnknownLinkTheMainScreen() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppAgent agent = new AppAgent(app);
        AsDbStorage storage = agent.getDbStorage();
        storage.open();
        new ResourceHelper(storage, app, AppValues.BLOCK_SIZE_LOAD).saveToStorage(R.raw.defaultlg_kotik, null, () -> false);
        long lgId = storage.getLgIdByServerId("defaultlg_kotik");
        // The original's encoded actions are kept as text so each opened drawing can be compared
        // with them.
        String actions = storage.encodeActions(lgId, null).toString();
        // The .lgr bytes are built from the version prefix, the encoded actions and the drawing's
        // internal addons.
        ByteBuffer lgr = EncodeValues.getEncoded(EncodeValues.getVersionPrefix(agent.getAppVersion()),
                storage.encodeActions(lgId, null), storage.getLgDataByLgId(lgId).internalAddons);
        String path = storage.publicLgr(lgId + ".lgr", lgr);
        // The upload posts the buffer as text together with a fixed preview value, and the gid is
        // read from the response object of the JSON reply.
        String gid = new JSONObject(new String(Downloader.download(agent.getUploadUrl(),
                Map.of("graffiti", lgr.toString(), "preview", "iVBORw0KGgo=")))).getJSONObject("response").getString("gid");
        AppHost host = new AppHost();

        // Each source is opened in turn: the public file as a file URI, then the /g/ link carrying
        // the uploaded gid.
        for (Uri link : new Uri[] {Uri.fromFile(new File(path)), Uri.parse("http://drawings.example/g/" + gid)}) {
            Activity shown = open(host, link);
            assertTrue(link + " " + shown, shown instanceof PlayerActivity && !shown.isFinishing());
            long opened = shown.getIntent().getLongExtra("GuideActivity.lgId", -1);
            // The player must show a new drawing rather than the stored one, yet its actions must
            // encode to the same text.
            assertTrue(opened != lgId);
            assertEquals(actions, storage.encodeActions(opened, null).toString());
        }

        // The same gid under a /x/ path must land on the main screen with the opening-error toast.
        Activity shown = open(host, Uri.parse("http://drawings.example/x/" + gid));
        assertTrue(shown instanceof DailyActivity);
        assertEquals(app.getString(R.string.dialogError_OpeningError), ShadowToast.getTextOfLatestToast());
    }
}
