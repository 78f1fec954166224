/*
 * Returns the stored user id, or, when none is stored, registers through the share environment's
 * register URL and stores the ids from the JSON response.
 */
package com.veltania.lg.app;

import com.veltania.lg.app.loader.Downloader;
import com.veltania.lg.app.loader.DownloaderException;
import com.veltania.lg.share.IShareEnv;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiHelper {

	public static String getUserId(IShareEnv shareEnv) throws DownloaderException, JSONException, ApiHelperException {
		String userId = shareEnv.getUserId();
		// isId treats null and empty strings as missing, and only then does registration happen.
		if (!isId(userId)) {
			byte[] bytes = Downloader.download(
					shareEnv.getResources(),
					shareEnv.getSslStoreId(),
					shareEnv.getRegisterUrl(),
					null);
			// The response bytes are decoded with the platform default charset.
			String registerResponse = new String(bytes);
			JSONObject jsonObject = new JSONObject(registerResponse);
			jsonObject = jsonObject.getJSONObject("response");
			userId = jsonObject.getString("platform_id");
			String authorId = jsonObject.getString("author_id");
			String uidHash = jsonObject.getString("uid");
			// Only platform_id is validated; author_id and uid are stored as returned, and
			// getString throws JSONException if either is absent.
			if (!isId(userId))
				throw new ApiHelperException("Getting UID error");
			// Storing the ids here lets later calls return without a network request, provided
			// getUserId then yields them.
			shareEnv.setUserAuthorId(userId, authorId, uidHash);
		}
		return userId;
	}

	private static boolean isId(String value) {
		return value != null && value.length() > 0;
	}

	public static class ApiHelperException extends Exception {
		private static final long serialVersionUID = 1L;

		public ApiHelperException(String detailMessage) {
			super(detailMessage);
		}
	}

}
