package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK 3.x Request (not the real SDK): Graph API calls (me, my friends,
 * photo upload) sent to the local stand-in server (system property lg.fb.url); callbacks run on
 * the main thread.
 */
public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	static final String BASE = System.getProperty("lg.fb.url", "http://127.0.0.1:8080/fb/");

	private final Session mSession;
	private final String mPath;
	private final byte[] mPhoto;
	private Bundle mParameters;
	private Callback mCallback;

	/** A POST of parameters to graphPath (the feed dialog's post). */
	public Request(Session session, String graphPath, Bundle parameters, Callback callback) {
		this(session, graphPath, parameters, null, callback);
	}

	private Request(Session session, String path, Bundle parameters, byte[] photo, Callback callback) {
		mSession = session;
		mParameters = parameters;
		mPath = path;
		mPhoto = photo;
		mCallback = callback;
	}

	public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		new Request(session, "me", new Bundle(), null, new Callback() {
			@Override
			public void onCompleted(Response response) {
				callback.onCompleted((GraphUser) response.getGraphObject(), response);
			}
		}).executeAsync();
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", new Bundle(), null, new Callback() {
			@Override
			public void onCompleted(Response response) {
				List<GraphUser> users = null;
				JSONArray data = response.answer == null ? null : response.answer.optJSONArray("data");
				if (data != null) {
					users = new ArrayList<GraphUser>();
					for (int i = 0; i < data.length(); i++) {
						users.add(graphUser(data.optJSONObject(i)));
					}
				}
				callback.onCompleted(users, response);
			}
		});
	}

	public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		return new Request(session, "me/photos", new Bundle(), png.toByteArray(), callback);
	}

	public Bundle getParameters() {
		return mParameters;
	}

	public void setParameters(Bundle parameters) {
		mParameters = parameters;
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	/**
	 * Returns nothing, whereas the SDK's executeAsync returns the RequestAsyncTask it started;
	 * here each call runs on a new thread.
	 */
	public void executeAsync() {
		final Bundle params = new Bundle(mParameters);
		params.putString("access_token", mSession == null ? null : mSession.getAccessToken());
		runAsync(new Call() {
			JSONObject answer;

			@Override
			public void inBackground() throws Exception {
				answer = call(mPath, params, mPhoto);
			}

			@Override
			public void onMainThread(Exception error) {
				if (mCallback != null) {
					// The exception is dropped: the callback gets a Response with no graph object,
					// while the SDK's Response reports the failure through getError().
					mCallback.onCompleted(new Response(error == null ? answer : null));
				}
			}
		});
	}

	// ------------------------------------------------------------ shared by the stand-ins

	interface Call {
		void inBackground() throws Exception;

		void onMainThread(Exception error);
	}

	static void runAsync(final Call call) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				Exception error = null;
				try {
					call.inBackground();
				} catch (Exception e) {
					error = e;
				}
				final Exception failure = error;
				main.post(new Runnable() {
					@Override
					public void run() {
						call.onMainThread(failure);
					}
				});
			}
		}, "facebook-stand-in").start();
	}

	/** POSTs params (form, or multipart with the photo as "source") to the stand-in's Graph API. */
	static JSONObject call(String path, Bundle params, byte[] photo) throws IOException, JSONException {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
		c.setDoOutput(true);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String boundary = "stand-in-boundary";
		if (photo == null) {
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			StringBuilder sb = new StringBuilder();
			if (params != null) {
				for (String key : params.keySet()) {
					Object value = params.get(key);
					if (value != null) {
						sb.append(sb.length() > 0 ? "&" : "").append(key).append('=')
								.append(URLEncoder.encode(value.toString(), "UTF-8"));
					}
				}
			}
			body.write(sb.toString().getBytes("UTF-8"));
		} else {
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			for (String key : params.keySet()) {
				Object value = params.get(key);
				if (value != null) {
					body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n"
							+ value + "\r\n").getBytes("UTF-8"));
				}
			}
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"source\"; filename=\"photo.png\"\r\n"
					+ "Content-Type: image/png\r\n\r\n").getBytes("UTF-8"));
			body.write(photo);
			body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		}
		try (OutputStream os = c.getOutputStream()) {
			os.write(body.toByteArray());
		}
		try (InputStream is = c.getInputStream()) {
			return new JSONObject(new String(is.readAllBytes(), "UTF-8"));
		} finally {
			c.disconnect();
		}
	}

	static GraphUser graphUser(final JSONObject o) {
		return new GraphUser() {
			@Override
			public Object getProperty(String propertyName) {
				return o.opt(propertyName);
			}

			@Override
			public String getId() {
				return o.optString("id", null);
			}

			@Override
			public String getName() {
				return o.optString("name", null);
			}
		};
	}
}
