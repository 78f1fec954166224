package com.perm.kate.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the VK API client (com.perm.kate.api.Api), not the real library: the methods the
 * app calls, sent to the local stand-in server's VK API (system property lg.vk.url + "method/").
 * A VK error answer is thrown as KException with its code.
 */
public class Api {

	private final String mToken;

	public Api(String access_token, String api_id) {
		mToken = access_token;
	}

	public ArrayList<User> getProfiles(Collection<Long> uids, Collection<String> domains, String fields,
			String name_case) throws IOException, JSONException, KException {
		return users(call("users.get", "uids", join(uids), "fields", fields).getJSONArray("response"));
	}

	public ArrayList<User> getFriends(Long user_id, String fields, Integer lid)
			throws IOException, JSONException, KException {
		return users(call("friends.get", "uid", String.valueOf(user_id), "fields", fields).getJSONArray("response"));
	}

	public String photosGetWallUploadServer(Long user_id, Long group_id) throws IOException, JSONException, KException {
		return call("photos.getWallUploadServer", "uid", String.valueOf(user_id)).getJSONObject("response")
				.getString("upload_url");
	}

	public String photosGetMessagesUploadServer() throws IOException, JSONException, KException {
		return call("photos.getMessagesUploadServer").getJSONObject("response").getString("upload_url");
	}

	public ArrayList<Photo> saveWallPhoto(String server, String photo, String hash, Long user_id, Long group_id)
			throws IOException, JSONException, KException {
		return photos(call("photos.saveWallPhoto", "server", server, "photo", photo, "hash", hash, "uid",
				String.valueOf(user_id)));
	}

	public ArrayList<Photo> saveMessagesPhoto(String server, String photo, String hash)
			throws IOException, JSONException, KException {
		return photos(call("photos.saveMessagesPhoto", "server", server, "photo", photo, "hash", hash));
	}

	public long createWallPost(long owner_id, String text, Collection<String> attachments, String export,
			boolean services, boolean from_group, boolean signed, String lat, String lon, Long publish_date,
			Long post_id) throws IOException, JSONException, KException {
		return call("wall.post", "owner_id", Long.toString(owner_id), "message", text, "attachments",
				join(attachments)).getJSONObject("response").getLong("post_id");
	}

	public String sendMessage(Long uid, long chat_id, String message, String title, String type,
			Collection<String> attachments, ArrayList<Long> forward_messages, String lat, String lon,
			String captcha_key) throws IOException, JSONException, KException {
		return call("messages.send", "uid", String.valueOf(uid), "message", message, "attachment",
				join(attachments)).getString("response");
	}

	private JSONObject call(String method, String... params) throws IOException, JSONException, KException {
		StringBuilder body = new StringBuilder("access_token=").append(URLEncoder.encode(String.valueOf(mToken), "UTF-8"));
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (params[i + 1] != null) {
				body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
			}
		}
		HttpURLConnection c = (HttpURLConnection) new URL(Auth.BASE + "method/" + method).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream os = c.getOutputStream()) {
			os.write(body.toString().getBytes("UTF-8"));
		}
		String answer;
		try (InputStream is = c.getInputStream()) {
			answer = new String(is.readAllBytes(), "UTF-8");
		} finally {
			c.disconnect();
		}
		JSONObject root = new JSONObject(answer);
		if (root.has("error")) {
			JSONObject error = root.getJSONObject("error");
			throw new KException(error.getInt("error_code"), error.optString("error_msg"));
		}
		return root;
	}

	private static ArrayList<User> users(JSONArray array) throws JSONException {
		ArrayList<User> users = new ArrayList<User>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			User u = new User();
			u.uid = o.getLong("uid");
			u.first_name = o.optString("first_name");
			u.last_name = o.optString("last_name");
			u.photo = o.optString("photo", null);
			users.add(u);
		}
		return users;
	}

	private static ArrayList<Photo> photos(JSONObject root) throws JSONException {
		JSONArray array = root.getJSONArray("response");
		ArrayList<Photo> photos = new ArrayList<Photo>();
		for (int i = 0; i < array.length(); i++) {
			Photo p = new Photo();
			p.pid = array.getJSONObject(i).getLong("pid");
			p.owner_id = array.getJSONObject(i).getLong("owner_id");
			photos.add(p);
		}
		return photos;
	}

	private static String join(Collection<?> items) {
		if (items == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Object o : items) {
			sb.append(sb.length() > 0 ? "," : "").append(o);
		}
		return sb.toString();
	}
}
