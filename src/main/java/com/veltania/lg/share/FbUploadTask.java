/*
 * Adapts the generic upload task to Facebook: it supplies the upload URL, the user id and token
 * parameters and the author info. It also keeps the response's "preview" URL and adds it to the
 * result under "previewUrl", the key FbShareActivity reads.
 */
package com.veltania.lg.share;

import android.os.Bundle;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.valterio.tool.bcops.BcTaskException;

public class FbUploadTask extends UploadTask {

	private String previewUrl;

	@Override
	public Bundle execute() throws BcTaskException {

		Bundle result = super.execute();
		result.putString("previewUrl", previewUrl);
		return result;
	}

	@Override
	protected String getUploadUrl(IShareEnv env) {

		return env.getFbUploadUrl();
	}

	@Override
	protected void putAdditionalParams(Map<String, String> map, IShareEnv env) {

		map.put("user_id", env.getFbUserId());
		map.put("token", env.getFbToken());
	}

	@Override
	protected AuthorInfo getAuthorInfo(IShareEnv shEnI) {

		return shEnI.getFbAuthorInfo();
	}

	@Override
	protected void doSomethingMoreWithJson(JSONObject root) throws JSONException {

		if (root != null)
			previewUrl = root.optString("preview", null);
	}

}
