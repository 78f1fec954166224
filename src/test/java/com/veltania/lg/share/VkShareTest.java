/*
 * Tests the VK share activities through a ShareHost, which answers the login page, runs the
 * services and returns results. A test taps a friend row, waits until the flow has finished, then
 * checks the toast and the newest entry in the server's posted log. The cases cover a wall post, a
 * fallback to a message, a refused login and no network.
 */
package com.veltania.lg.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;

import com.veltania.lg.R;
import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app.loader.Downloader;
import com.veltania.lg.daily.helpers.InAppDataJava;
import com.veltania.lg.daily.share.DailyVkShareActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Posting to VK friends through the VK stand-in, as a new user with no token. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VkShareTest {
	/**
	 * Host and agent share one application, so the agent sees the author info and serverId that
	 * the flow stores.
	 */
	private final ShareHost host = new ShareHost();
	private final AppAgent agent = new AppAgent(host.app);

	@Test
	public void ownDrawingGoesOnTheFriendsWallAfterLogin() throws Exception {
		long lgId = ShareHost.storeDrawing(agent.getDbStorage());
		// There is no token yet, so the flow passes through the login WebView that ShareHost.step
		// answers.
		host.start(VkShareActivity.createIntent(host.app, lgId));
		host.pick(1); // Boris Painter, who lets friends post on his wall
		host.runUntilAllFinished();
		assertEquals(host.app.getString(R.string.dialogShare_Result), ShadowToast.getTextOfLatestToast());
		// The author name is stored only after a successful login.
		assertEquals("Anna Drawer", agent.getVkAuthorInfo().name);
		String gid = agent.getDbStorage().getLgDataByLgId(lgId).serverId;
		JSONObject post = last(ShareHost.posted());
		// Owner 2001 is the friend's wall and from 1001 is the posting user.
		assertEquals("vk.wall 2001 1001", post.getString("kind") + " " + post.getString("owner") + " " + post.getString("from"));
		assertTrue(post.getString("text").endsWith(agent.getVkUrl(gid)));
		// The attachment has the form photo1001_ followed by a photo id; after the prefix is
		// stripped, the photo is fetched, and a non-null decode shows it is an image.
		String photoId = post.getString("attachment").substring("photo1001_".length());
		assertNotNull(BitmapFactory.decodeStream(new java.io.ByteArrayInputStream(
				Downloader.download(ShareHost.ROOT + "photo?id=" + photoId, null))));
	}

	@Test
	public void dailyDrawingGoesAsAMessageWhenTheWallRefuses() throws Exception {
		// The daily flow shares a drawing that is already on the server, so it is uploaded first.
		String gid = upload(agent);
		host.start(DailyVkShareActivity.createIntent(host.app, new InAppDataJava.LgInfo(gid, 1, 1, 640, 480, 0),
				agent.getImageUrl(gid)));
		host.pick(3); // Vera Sketch: her wall is closed, messages are not
		host.runUntilAllFinished();
		assertEquals(host.app.getString(R.string.dialogShare_Sent), ShadowToast.getTextOfLatestToast());
		JSONObject post = last(ShareHost.posted());
		// A message kind, with owner 2002 as the recipient, shows the flow fell back from the
		// wall.
		assertEquals("vk.message 2002", post.getString("kind") + " " + post.getString("owner"));
		assertTrue(post.getString("text").endsWith(agent.getVkUrl(gid)));
	}

	@Test
	public void refusedLoginEndsTheShareAndNoNetworkShowsTheErrorDialog() throws Exception {
		int posts = ShareHost.posted().length();
		// The finally block sets the setting back, so a failed run does not leave later tests with
		// a refused login.
		ShareHost.setting("vk.login", "refuse");
		try {
			String gid = upload(agent);
			host.start(DailyVkShareActivity.createIntent(host.app, new InAppDataJava.LgInfo(gid, 1, 1, 640, 480, 0),
					agent.getImageUrl(gid)));
			// No row is picked: the refused login ends the flow before the friends list is needed.
			host.runUntilAllFinished();
		} finally {
			ShareHost.setting("vk.login", "");
		}
		// An unchanged count proves the refused login posted nothing.
		assertEquals(posts, ShareHost.posted().length());

		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// A new host is used because the first host's stack still holds its finished root
		// activity.
		ShareHost offline = new ShareHost();
		offline.start(VkShareActivity.createIntent(host.app, ShareHost.storeDrawing(agent.getDbStorage())));
		String noInternet = host.app.getString(R.string.dialogShareError_NoInternetTitle);
		// The test waits until the newest alert carries the no-internet title; runUntil fails it
		// after 30 s.
		offline.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& noInternet.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
	}

	/** A drawing on the server, as the daily list offers it; returns its gid. */
	static String upload(AppAgent agent) throws Exception {
		// Stores a fresh drawing and runs UploadTask directly with the application as its
		// environment; the result's "lgServerId" is the gid.
		long lgId = ShareHost.storeDrawing(agent.getDbStorage());
		UploadTask upload = new UploadTask();
		upload.init(new org.valterio.tool.bcops.IBcTask.BcTaskEnv(UploadTask.createIntent(lgId).getExtras(),
				org.robolectric.RuntimeEnvironment.getApplication(), null, null, null));
		return upload.execute().getString("lgServerId");
	}

	private static JSONObject last(JSONArray a) throws Exception {
		// Takes the newest entry; throws a JSONException if the array is empty.
		return a.getJSONObject(a.length() - 1);
	}
}
