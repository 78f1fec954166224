/*
 * Robolectric tests that drive the Facebook share activities through a ShareHost, which runs the
 * services the app starts and carries results between activities. Each test starts a share
 * activity and taps a row in the friends list. It then steps the app until only the first activity
 * is left and it is finishing. Outcomes are read from the latest toast and from the last entry of
 * the server's "posted" log.
 */
package com.veltania.lg.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;

import com.facebook.widget.WebDialog;
import com.veltania.lg.R;
import com.veltania.lg.app.AppAgent;
import com.veltania.lg.daily.helpers.InAppDataJava;
import com.veltania.lg.daily.share.DailyFbShareActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Posting through the Facebook stand-in, as a new user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FbShareTest {
	/**
	 * The host and the agent share one application, so the agent reads the same storage and the
	 * ids that the share flow stores while it runs.
	 */
	private final ShareHost host = new ShareHost();
	private final AppAgent agent = new AppAgent(host.app);

	@Test
	public void ownDrawingPickedForOneselfIsPostedAsAPhotoOnOnesWall() throws Exception {
		long lgId = ShareHost.storeDrawing(agent.getDbStorage());
		host.start(FbShareActivity.createIntent(host.app, lgId));
		// Row 0 posts to one's own wall, which is why the post below has kind fb.photo and an
		// owner equal to the user's own id, 1001.
		host.pick(0);
		host.runUntilAllFinished();
		assertEquals(host.app.getString(R.string.dialogShare_Sent), ShadowToast.getTextOfLatestToast());
		// The user id is stored only after the login that runs during the flow, so this also
		// checks that login took place.
		assertEquals("1001", agent.getFbUserId());
		JSONObject post = last(ShareHost.posted());
		assertEquals("fb.photo 1001", post.getString("kind") + " " + post.getString("owner"));
		// The serverId is set by the upload done while sharing, and the post text must end with
		// the Facebook URL built from it.
		String gid = agent.getDbStorage().getLgDataByLgId(lgId).serverId;
		assertTrue(post.getString("text").endsWith(agent.getFacebookUrl(gid)));
	}

	@Test
	public void dailyDrawingGoesToAFriendsFeedThroughTheDialog() throws Exception {
		// The daily drawing must already be on the server, so it is uploaded first and addressed
		// by its gid at 640x480.
		String gid = VkShareTest.upload(agent);
		host.start(DailyFbShareActivity.createIntent(host.app, new InAppDataJava.LgInfo(gid, 1, 1, 640, 480, 0),
				agent.getImageUrl(gid)));
		host.pick(1); // Boris Painter
		Dialog feed = feedDialog();
		((ViewGroup) ((ViewGroup) feed.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
		host.runUntilAllFinished();
		assertEquals(host.app.getString(R.string.dialogShare_Sent), ShadowToast.getTextOfLatestToast());
		JSONObject post = last(ShareHost.posted());
		// Owner 2001 is the friend whose feed gets the post, and from 1001 is the posting user.
		assertEquals("fb.feed 2001 1001", post.getString("kind") + " " + post.getString("owner") + " " + post.getString("from"));
		assertEquals(agent.getImageUrl(gid), post.getString("attachment"));
	}

	@Test
	public void cancelledFeedDialogShowsTheCancelledMessage() throws Exception {
		// The count taken before the share lets the last assertion prove that cancelling added no
		// post.
		int posts = ShareHost.posted().length();
		host.start(FbShareActivity.createIntent(host.app, ShareHost.storeDrawing(agent.getDbStorage())));
		host.pick(2);
		feedDialog().cancel();
		host.runUntilAllFinished();
		assertEquals(host.app.getString(R.string.dialogShare_FbPublishCancelled), ShadowToast.getTextOfLatestToast());
		assertEquals(posts, ShareHost.posted().length());
	}

	@Test
	public void uploadAnswerWithoutAPreviewIsNoFailure() throws Exception {
		// The JSON has a gid but no preview field; the test passes as long as no exception is
		// thrown.
		new FbUploadTask().doSomethingMoreWithJson(new JSONObject("{\"gid\":\"7\"}"));
	}

	private Dialog feedDialog() throws Exception {
		// Steps the host until the newest dialog is a WebDialog and is showing, because the dialog
		// opens only after background work.
		host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof WebDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static JSONObject last(JSONArray a) throws Exception {
		// Takes the newest entry; throws a JSONException if the array is empty.
		return a.getJSONObject(a.length() - 1);
	}
}
