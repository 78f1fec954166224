package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK 3.x Session (not the real SDK): opening asks the local stand-in
 * server (system property lg.fb.url) for a token, new permissions are granted at once; the status
 * callback runs on the main thread.
 */
public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	private static Session sActiveSession;

	private SessionState mState = SessionState.CREATED;
	private String mAccessToken;
	private final List<String> mPermissions = new ArrayList<String>();
	private StatusCallback mCallback;

	public static Session getActiveSession() {
		return sActiveSession;
	}

	/**
	 * allowLoginUI and the activity are ignored; the token is always fetched from the server, with
	 * no login screen as in the SDK.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		final Session session = new Session();
		sActiveSession = session;
		session.mCallback = callback;
		session.setState(SessionState.OPENING, null);
		Request.runAsync(new Request.Call() {
			JSONObject answer;

			@Override
			public void inBackground() throws Exception {
				answer = Request.call("login", null, null);
			}

			@Override
			public void onMainThread(Exception error) {
				if (error == null && answer.has("access_token")) {
					session.mAccessToken = answer.optString("access_token");
					session.setState(SessionState.OPENED, null);
				} else {
					session.setState(SessionState.CLOSED_LOGIN_FAILED,
							error != null ? error : new FacebookException(String.valueOf(answer.optJSONObject("error"))));
				}
			}
		});
		return session;
	}

	/**
	 * Always false here, whereas the SDK returns true when the result belongs to the session's
	 * pending login or permission request.
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		mPermissions.addAll(newPermissionsRequest.permissions);
		Request.runAsync(new Request.Call() {
			@Override
			public void inBackground() {
			}

			@Override
			public void onMainThread(Exception error) {
				setState(SessionState.OPENED_TOKEN_UPDATED, null);
			}
		});
	}

	public boolean isOpened() {
		return mState.isOpened();
	}

	public SessionState getState() {
		return mState;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(mPermissions);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	private void setState(SessionState state, Exception exception) {
		mState = state;
		if (mCallback != null) {
			mCallback.call(this, state, exception);
		}
	}
}
