/*
 * Stores a drawing through PlayerActivityTest's helper, uploads it with UploadTask, and finds it
 * again as the first entry of the daily list from LoadDailyListTask. It then opens that drawing in
 * DailyLgPlayerActivity and runs the BcService start that downloads it. It plays the drawing to
 * the end and checks the progress, the end choices, each stroke's colour and the author title.
 * Then the share choice must open DailyShareActivity with a preview. Last, a newer drawing in a
 * format the app cannot read must open nothing and leave no stored daily drawing. The tasks are
 * mostly run directly through a BcTaskEnv, without the service.
 */
package com.veltania.lg.daily;

import static com.veltania.lg.play.PlayerActivityTest.COLORS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.veltania.lg.R;
import com.veltania.lg.app.storage.AsDbStorage;
import com.veltania.lg.daily.helpers.StorageHelper;
import com.veltania.lg.daily.share.DailyShareActivity;
import com.veltania.lg.app.storage.SQLiteHelper;
import com.veltania.lg.play.PlayerActivityTest;
import com.veltania.lg.share.UploadTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.valterio.tool.bcops.BcService;
import org.valterio.tool.bcops.IBcTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DailyLgPlayerActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void playsADrawingFromTheServersDailyListToItsEnd() throws Exception {
		long lgId = PlayerActivityTest.storeDrawing(new AsDbStorage(app, new SQLiteHelper(app)));
		UploadTask upload = new UploadTask();
		// The task reads its arguments from the extras of its own createIntent, so the env gets
		// the same bundle a started service would.
		upload.init(new IBcTask.BcTaskEnv(UploadTask.createIntent(lgId).getExtras(), app, null, null, null));
		String gid = upload.execute().getString("lgServerId");
		DailyLg lg = LoadDailyListTask.parseResult(new LoadDailyListTask().execute(new IBcTask.BcTaskEnv(
				LoadDailyListTask.createIntent(0, 10, 480).getExtras(), app, null, null, null))).get(0);
		// The just-uploaded drawing must be the newest, so the first list entry must carry its
		// gid.
		assertEquals(gid, lg.serverId);

		// A plain activity serves only as the context for building the player's intent.
		Activity list = Robolectric.buildActivity(Activity.class).get();
		ActivityController<DailyLgPlayerActivity> c = Robolectric.buildActivity(DailyLgPlayerActivity.class,
				DailyLgPlayerActivity.createIntent(list, lg.serverId, lg.fileUrl, null, lg.previewUrl,
						lg.fullSizePreviewUrl, lg.authorName)).setup();
		// OpenDailyLgTask downloads and stores it in the BcService
		Robolectric.buildService(BcService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		final View endVariants = c.get().findViewById(R.id.player_endVariantsLayer);
		// Progress above zero means the download finished and playback began.
		PlayerActivityTest.waitFor(() -> ((ProgressBar) c.get().findViewById(R.id.player_progressBar)).getProgress() > 0);
		PlayerActivityTest.play(5000);

		// At the end of playback the progress bar must stand at 1000.
		assertEquals(1000, ((ProgressBar) c.get().findViewById(R.id.player_progressBar)).getProgress());
		assertEquals(View.VISIBLE, endVariants.getVisibility());
		int[] counts = PlayerActivityTest.countColours(c.get().findViewById(R.id.player_lgView));
		for (int i = 0; i < COLORS.length; i++)
			assertTrue("stroke " + i + ": " + counts[i], counts[i] > 1000);
		assertEquals(lg.authorName, c.get().getSupportActionBar().getTitle());

		// share loads the preview, then opens the daily share screen with it
		c.get().findViewById(R.id.player_endVariant_share).performClick();
		// The share click starts a second service command, which loads the preview.
		Robolectric.buildService(BcService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
		Intent[] share = {null};
		// Once an intent is found, the short-circuit stops further polls from taking more started
		// activities.
		PlayerActivityTest.waitFor(() -> share[0] != null || (share[0] = shadowOf(c.get()).getNextStartedActivity()) != null);
		assertEquals(DailyShareActivity.class.getName(), share[0].getComponent().getClassName());
		assertTrue(share[0].getByteArrayExtra("preview").length > 0);

		// a newer one in a format it can't read opens nothing: not the stored one, whose parts are dropped
		String bad = new JSONObject(DailyTestHost.post("api/1/send", "platform_id=b&graffiti=04&preview=iVBORw0KGgo="))
				.getJSONObject("response").getString("gid");
		// Run directly for the unreadable drawing, the task returns null.
		assertNull(new OpenDailyLgTask().execute(new IBcTask.BcTaskEnv(OpenDailyLgTask.createIntent(bad,
				System.getProperty("lg.api.url") + "file?gid=" + bad).getExtras(), app, null, null, null)));
		// The earlier stored daily drawing is gone as well.
		assertNull(StorageHelper.getDailyLgInfo(app));
	}
}
