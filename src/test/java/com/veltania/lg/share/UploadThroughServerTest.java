/*
 * One test carries a drawing through the server: upload, local delete, download by gid, the daily
 * list and its preview, and then downloads of bad gids. The upload and daily-list tasks are
 * executed directly, with environments built from their createIntent extras, rather than through a
 * service. Downloads go through the agent's task and runLgOp.
 */
package com.veltania.lg.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.veltania.lg.app.storage.DrawingsStorageTest.runLgOp;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app.storage.AsDbStorage;
import com.veltania.lg.daily.DailyLg;
import com.veltania.lg.daily.LoadDailyListTask;
import com.veltania.lg.download.IDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.valterio.tool.bcops.IBcTask;
import org.valterio.velo.net.Network;

/** The app's server stand-in as the app's upload, download and daily-list code talk to it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadThroughServerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppAgent agent = new AppAgent(app);

	@Test
	public void uploadedDrawingComesBackByGidAndHeadsTheDailyList() throws Exception {
		AsDbStorage storage = agent.getDbStorage();
		long lgId = ShareHost.storeDrawing(storage);
		// The encoded actions are captured before the delete so the downloaded copy can be
		// compared with them.
		String actions = storage.encodeActions(lgId, null).toString();

		UploadTask upload = new UploadTask();
		// Only the extras and the application are given; the other environment fields are null.
		upload.init(new IBcTask.BcTaskEnv(UploadTask.createIntent(lgId).getExtras(), app, null, null, null));
		// The result bundle carries the server's id for the drawing under "lgServerId".
		String gid = upload.execute().getString("lgServerId");
		assertNotNull(gid);

		// the drawing is gone here; its link downloads it again, whole
		storage.deleteLg(lgId);
		// runLgOp runs the download task and returns the new drawing's id as a Long.
		long downloadedId = (Long) runLgOp(agent.callDownloadLgTask(gid));
		assertEquals(actions, storage.encodeActions(downloadedId, null).toString());

		Bundle daily = new LoadDailyListTask().execute(new IBcTask.BcTaskEnv(
				LoadDailyListTask.createIntent(0, 10, 480).getExtras(), app, null, null, null));
		DailyLg first = LoadDailyListTask.parseResult(daily).get(0);
		// The drawing just uploaded is the first entry in the list.
		assertEquals(gid, first.serverId);
		Bitmap preview = BitmapFactory.decodeStream(Network.download(first.previewUrl));
		// A 500x375 preview keeps the 4:3 shape of the 640x480 drawing.
		assertEquals(500, preview.getWidth());
		assertEquals(375, preview.getHeight());

		// an unknown or missing gid gets the server's error answer: no drawing, nothing stored
		int before = storage.getListOfExternalLgs().size();
		assertEquals(IDecoder.NO_RESULT, runLgOp(agent.callDownloadLgTask("123456789")));
		// An empty gid fails in the same way, with NO_RESULT.
		assertEquals(IDecoder.NO_RESULT, runLgOp(agent.callDownloadLgTask("")));
		assertEquals(before, storage.getListOfExternalLgs().size());
	}
}
