/*
 * Shares an lg to Facebook from a window of zero size that shows only progress, toasts and
 * dialogs. prepareToUpload opens a Facebook session, asks for publish permissions and looks up the
 * user, then opens the friends list. The chosen friend's id goes through a credentials check,
 * which runs FbCheckTask when the user has changed, and then upload() starts. shareUploadedLg runs
 * FacebookPreparePublishPhotoTask. With the JPEG bytes and link it returned, it either uploads a
 * photo to the user's own account, when the friend is the user, or opens a feed dialog addressed
 * to the friend. Fields hold state between these asynchronous callbacks, and failure paths call
 * finish.
 */
package com.veltania.lg.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.veltania.lg.R;
import com.veltania.lg.app.ApiHelper;
import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app2.activity.ProgressManager;
import com.veltania.lg.facebook.FbFriendsListActivity;
import com.veltania.lg.friends.FriendsListActivity;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;
import org.valterio.tool.bcops.BcTaskHelper;
import org.valterio.velo.bcops.simple.IBcTask;
import org.valterio.tool.events.Listeners.IListener;
import org.valterio.tool.events.Listeners.IListenerVoid;
import org.valterio.tool.log.Log;
import org.valterio.velo.net.Network;

public class FbShareActivity extends UploadBaseActivity {

	// facebook:
	public static final List<String> PERMISSIONS = Arrays.asList(
			"publish_actions", "publish_stream");

	// facebook:
	private String fbToken;
	/**
	 * Set together with the token, name and photo URL in getUserId's callback; compared with
	 * fbFriendId to choose between a photo upload and a feed dialog.
	 */
	private String fbUserId;
	/**
	 * Set from the friends list result; if it is null the activity finishes instead of uploading.
	 */
	private String fbFriendId;
	private String fbName;
	private String fbPhotoUrl;
	private TextView welcome;
	private AppAgent mAppAgent;
	/**
	 * Set in onDestroy so that a late FbCheckTask result does not carry the flow on.
	 */
	private boolean mIsDestroyed;
	/**
	 * Non-null only while FbCheckTask runs; onDestroy uses it to unsubscribe.
	 */
	private String fbCheckTaskId;
	/**
	 * Filled from the upload result; the feed dialog prefers it as the picture over the AppAgent
	 * image URL.
	 */
	private String previewUrl;

	public static Intent createIntent(final Context context, long lgId) {
		Intent intent = new Intent(context, FbShareActivity.class);
		fillIntent(intent, lgId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mAppAgent = new AppAgent(this);
		// Closing the progress closes the activity, so the user cannot be left on the empty
		// window.
		getPm().setCloseType(ProgressManager.CloseType.CLOSE_ACTIVITY);
		getPm().setMessage(R.string.dialogProgress_VkGettingFriendsList);
		getPm().showProgress();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		welcome = new TextView(this);
		setContentView(welcome);
		// A window of zero size keeps the activity invisible; welcome only ever gets the error
		// text that is set just before finish.
		getWindow().setLayout(0, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Hands the result to the active session so that login and permission requests started
		// from this activity can complete.
		Session.getActiveSession().onActivityResult(this, requestCode,
				resultCode, data);
	}

	@Override
	protected void onDestroy() {

		// Without this, the check result would be delivered to an activity that is already
		// destroyed.
		if (fbCheckTaskId != null) {
			getBcConnector().unsubscribeTask(fbCheckTaskId);
			fbCheckTaskId = null;
		}
		mIsDestroyed = true;
		super.onDestroy();
	}

	@Override
	protected void prepareToUpload() {

		// Passing true allows the login UI; the callback can fire several times as the session
		// state changes.
		Session.openActiveSession(this, true, new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state,
					Exception exception) {

				// OPENING means login is still under way, so the code waits for the next callback
				// instead of finishing.
				if (session == null || !session.isOpened()) {
					if (session != null
							&& session.getState() == SessionState.OPENING) {
						return;
					} else {
						finish();
					}
				} else {
					List<String> permissions = session.getPermissions();
					// Without every permission in PERMISSIONS, more are requested. When they are
					// granted the callback fires again and reaches getUserId; when they are
					// declined it fires with the exception set, and the activity finishes.
					if (!isSubsetOf(PERMISSIONS, permissions)) {
						if (exception != null) {
							finish();
							return;
						}
						Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
								FbShareActivity.this, PERMISSIONS);
						session.requestNewPublishPermissions(newPermissionsRequest);
					} else
						getUserId(session);
				}
			}
		});
	}

	@Override
	protected void shareUploadedLg(String lgServerId) {

		tryToPostToFacebook(lgServerId);
	}

	@Override
	@Nonnull
	protected Intent createUploadIntent(long lgId) {

		return FbUploadTask.createIntent(lgId);
	}

	@Override
	@Nonnull
	protected Class<? extends org.valterio.tool.bcops.IBcTask> getUploadTaskClass() {

		return FbUploadTask.class;
	}

	@Override
	protected void doSomethingMoreWithUploadResult(@Nullable Bundle result) {

		if (result != null)
			previewUrl = result.getString("previewUrl");
	}

	private void getUserId(@Nonnull final Session session) {

		// The request runs asynchronously; a null user means the lookup failed, and the activity
		// finishes.
		Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

			@Override
			public void onCompleted(GraphUser user, Response response) {
				if (user != null) {
					fbUserId = user.getId();
					fbToken = session.getAccessToken();
					fbName = user.getName();
					// Builds the Graph picture path from the id; for example, id "42" gives
					// ".../42/picture".
					fbPhotoUrl = "http://graph.facebook.com/" + fbUserId
							+ "/picture";
					openGetFriendsActivity();
				} else {
					welcome.setText(R.string.dialogFacebookFriendsError_title);
					finish();
				}
			}

		});
	}

	/**
	 * Called when access token is ready. Open friends list.
	 */
	private void openGetFriendsActivity() {

		// The bundle carries the user id and token to FbFriendsListActivity; the user's own name
		// and photo are passed as well.
		Bundle extras = FbFriendsListActivity.createCredentials(fbUserId,
				fbToken);
		final Intent in = FriendsListActivity.createIntent(this, extras,
				fbUserId, fbName, fbPhotoUrl, FbFriendsListActivity.class);
		// Cancelling the list delivers null data, which makes onFriendSelected finish.
		getForResultStarter().startForResult(in, new IListener<Intent>() {

			@Override
			public void handle(@Nullable Intent data) {
				onFriendSelected(data);
			}
		});
		return;
	}

	private void onFriendSelected(Intent data) {

		if (data != null) {
			Bundle extras = data.getExtras();
			fbFriendId = extras.getString("friendId");
			// The credentials check runs first, so new Facebook credentials are saved through
			// AppAgent before the upload starts.
			checkFbCredentialsChanged(new IListenerVoid() {

				@Override
				public void handle() {
					if (fbFriendId != null)
						upload();
					else
						finish();
				}
			});

		} else {
			finish();
		}
	}

	private void tryToPostToFacebook(String lgServerId) {

		// Switches the progress that is already showing to the posting message; closing it still
		// closes the activity.
		getPm().setMessage(R.string.dialogProgress_VkWallPosting);
		getPm().setCloseType(ProgressManager.CloseType.CLOSE_ACTIVITY);
		getPm().showProgress();
		readFotoFromDb(lgServerId);
	}

	private void readFotoFromDb(final String lgServerId) {

		// Sends the local id from getLgId with the server id; the task returns the JPEG bytes and
		// the Facebook link.
		final Intent in = FacebookPreparePublishPhotoTask.createIntent(
				getLgId(), lgServerId);
		getBcConnector().startTypicalTask(FacebookPreparePublishPhotoTask.class,
				in, new IListener<Bundle>() {

					@Override
					public void handle(@Nullable final Bundle result) {
						String fbLgLink = result == null ? null : result
								.getString("fbLink");
						byte[] fotoBytes = result == null ? null : result
								.getByteArray("bitmapBytes");
						// A null result, which comes from a missing id, no network or a storage
						// failure, lacks both values, so this ends the activity.
						if (fbLgLink == null || fotoBytes == null) {
							finish();
						} else {
							uploadPhotoToFb(fbLgLink, fotoBytes, lgServerId);
						}

					}
				});
	}

	private void uploadPhotoToFb(@Nonnull final String fbLgLink,
			@Nonnull byte[] fotoBytes, String lgServerId) {

		Session session = Session.getActiveSession();
		// Decoding confirms the bytes form an image; a null bitmap or a missing session ends the
		// activity.
		Bitmap bitmap = BitmapFactory.decodeByteArray(fotoBytes, 0,
				fotoBytes.length);
		if (session == null || bitmap == null) {
			finish();
			return;
		}
		// Used only to build the request; the callback set below replaces it before the request
		// runs.
		Request.Callback callback = new Request.Callback() {

			@Override
			public void onCompleted(Response response) {
				finish();
			}
		};
		// When the friend is the user, the photo goes to the user's own account with a caption.
		// Otherwise a feed dialog posts the link and picture URL to the friend, and the bitmap is
		// not used.
		if (!fbFriendId.equals(fbUserId)) {
			publishFeedDialog(fbLgLink, lgServerId);
		} else {
			Request req = Request.newUploadPhotoRequest(session, bitmap,
					callback);
			Bundle params = req.getParameters();
			if (params == null)
				params = new Bundle();
			// The caption is the share message followed by the link.
			String name = getString(R.string.share_message_social) + fbLgLink;
			params.putString("name", name);
			req.setParameters(params);
			req.setCallback(new Request.Callback() {

				@Override
				public void onCompleted(Response response) {
					Object postId = null;
					GraphObject object = response == null ? null : response
							.getGraphObject();
					if (object != null)
						postId = object.getProperty("post_id");
					// Success is judged only by a "post_id" in the response; a missing graph
					// object counts as not sent.
					if (postId != null) {
						Toast.makeText(
								FbShareActivity.this.getActivity(),
								FbShareActivity.this
										.getString(R.string.dialogShare_Sent),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								FbShareActivity.this.getActivity()
										.getApplicationContext(),
								FbShareActivity.this
										.getString(R.string.dialogShare_NotSent),
								Toast.LENGTH_SHORT).show();
					}
					// Finishes whatever the outcome, once the toast is shown.
					finish();
				}
			});
			req.executeAsync();
		}

	}

	private void publishFeedDialog(@Nonnull final String fbLgLink,
			String lgServerId) {

		Bundle params = new Bundle();
		params.putString("name", getString(R.string.share_title));
		params.putString("caption", getString(R.string.share_message));
		params.putString("link", fbLgLink);
		// Uses the preview URL from the upload response when it is present, otherwise the image
		// URL that AppAgent builds for the server id.
		String pictureUrl = previewUrl == null ? mAppAgent
				.getImageUrl(lgServerId) : previewUrl;
		params.putString("picture", pictureUrl);
		WebDialog dialog = new WebDialog.FeedDialogBuilder(getActivity(),
				Session.getActiveSession(), params).setOnCompleteListener(
				new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values, FacebookException error) {
						// There are three outcomes: with no error, a "post_id" decides sent or not
						// sent; a cancel shows the cancelled toast; any other error shows the
						// error toast.
						if (error == null) {
							final String postId = values.getString("post_id");
							if (postId != null) {
								Toast.makeText(
										getActivity(),
										getString(R.string.dialogShare_Sent),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
										getActivity()
												.getApplicationContext(),
										getString(R.string.dialogShare_NotSent),
										Toast.LENGTH_SHORT).show();
							}
						} else if (error instanceof FacebookOperationCanceledException) {
							Toast.makeText(
									getActivity().getApplicationContext(),
									getString(R.string.dialogShare_FbPublishCancelled),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(
									getActivity().getApplicationContext(),
									getString(R.string.dialogShare_FbPublishError),
									Toast.LENGTH_SHORT).show();
						}
						finish();
					}
				}).setTo(fbFriendId).build();
		dialog.show();
		return;
	}

	/**
	 * Returns true for an empty subset; it calls contains once for each element.
	 */
	private boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {

		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * When a user id is known and differs from the one stored, the new token, user and author info
	 * are saved and FbCheckTask runs in the background, and afterCheck follows its result. If the
	 * ids match or none is known, afterCheck runs at once.
	 */
	private void checkFbCredentialsChanged(final IListenerVoid afterCheck) {

		String oldFbUserId = mAppAgent.getFbUserId();
		if (fbUserId != null && !fbUserId.equals(oldFbUserId)) {
			mAppAgent.setFbAccessPref(fbToken, fbUserId);
			mAppAgent.setFbAuthorInfo(fbName, fbPhotoUrl);
			final IListener<Bundle> resultHandler = new IListener<Bundle>() {

				@Override
				public void handle(@Nullable Bundle result) {
					// The result itself is ignored, so afterCheck runs even when the check
					// returned null.
					if (!mIsDestroyed) {
						fbCheckTaskId = null;
						afterCheck.handle();
					}
				}
			};
			final Intent in = FbCheckTask.createIntent();
			fbCheckTaskId = getBcConnector().startTypicalTask(
					FbCheckTask.class, in, resultHandler);
		} else {
			afterCheck.handle();
		}
	}

	/**
	 * Gives the anonymous callbacks a plain reference to this activity.
	 */
	private Activity getActivity() {

		return this;
	}

	/**
	 * Posts the stored platform ids and Facebook credentials to the Facebook check URL, then
	 * stores and returns the author id from the answer. A null result means no network, no user
	 * id, an exception or an empty id.
	 */
	public static class FbCheckTask implements IBcTask {

		@Nonnull
		public static Intent createIntent() {

			final Intent intent = new Intent();
			return intent;
		}

		private BcTaskEnv mEnv;
		private IShareEnv mShEnI;

		@Override
		public Bundle execute(@Nonnull final BcTaskEnv env) {

			mEnv = env;
			mShEnI = new AppAgent(env.context);

			if (!BcTaskHelper.isNetworkAvailable(mEnv.context)) {
				final String msg = mEnv.context
						.getString(R.string.dialogShareError_NoInternetMessage);
				if (msg != null) {
					mEnv.bcToaster.showToast(msg);
				}
				return null;
			}
			try {
				// Stops before any request when ApiHelper finds no user id.
				final String userId = ApiHelper.getUserId(mShEnI);
				if (userId == null) {
					return null;
				}

				final String lgAuthorId = checkAndGetAuthorId();
				if (!isId(lgAuthorId)) {
					return null;
				}

				final Bundle result = new Bundle();
				result.putString("lgAuthorId", lgAuthorId);
				return result;
			} catch (final Exception e) {
				// Every exception, including a JSONException from parsing, is logged and turned
				// into a null result.
				Log.w(e);
				return null;
			}
		}

		private String checkAndGetAuthorId() throws JSONException {
			String platform_id = mShEnI.getUserId();
			String uid = mShEnI.getUserHash();
			Map<String, String> map = new HashMap<String, String>();
			map.put("platform_id", platform_id);
			map.put("uid", uid);
			map.put("user_id", mShEnI.getFbUserId());
			map.put("token", mShEnI.getFbToken());
			// The form sends platform_id, uid, user_id and token.
			InputStream is = Network.download(mShEnI.getResources(),
					mShEnI.getSslStoreId(), mShEnI.getFbCheckUrl(), map);
			String answer = Network.readStringAndCloseStream(is);
			// Expects an object whose "response" object holds "author_id"; if either key is
			// missing a JSONException is thrown and caught in execute.
			JSONObject object = new JSONObject(answer);
			JSONObject response = object.getJSONObject("response");
			String author_id = response.getString("author_id");
			// The id is stored before isId runs, so an empty value is saved even though the task
			// then returns null.
			mShEnI.setFbAuthorId(author_id);
			return author_id;
		}

		private static boolean isId(String id) {
			// An id counts only when it is non-null and has at least one character.
			return (id != null && id.length() > 0);
		}

	}

}
