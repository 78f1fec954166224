package com.perm.kate.api;

import java.net.URLEncoder;

/**
 * Stand-in for the VK API client's Auth (com.perm.kate.api), not the real library: the login page
 * is the local stand-in server's (system property lg.vk.url), which redirects to redirect_url with
 * the token and user id in the fragment.
 */
public class Auth {

	static final String BASE = System.getProperty("lg.vk.url", "http://127.0.0.1:8080/vk/");

	public static final String redirect_url = BASE + "blank.html";

	public static String getUrl(String api_id, String settings) {
		return BASE + "authorize?client_id=" + api_id + "&scope=" + settings + "&redirect_uri="
				+ URLEncoder.encode(redirect_url) + "&display=touch&response_type=token";
	}

	/** Returns {token, user id}; throws when the redirect carries no token. */
	public static String[] parseRedirectUrl(String url) throws Exception {
		String token = null;
		String userId = null;
		for (String kv : url.substring(url.indexOf('#') + 1).split("&")) {
			if (kv.startsWith("access_token=")) {
				token = kv.substring(13);
			} else if (kv.startsWith("user_id=")) {
				userId = kv.substring(8);
			}
		}
		if (token == null || userId == null) {
			throw new Exception("Failed to parse redirect url " + url);
		}
		return new String[] {token, userId};
	}
}
