/*
 * Wraps the Wapstart Plus1 SDK. The constructor adds a Plus1BannerView to the container and builds
 * an asker from the app id in IBannerEnv, and start and stop forward to that asker. Any Throwable
 * from the SDK is rethrown as a BannerException with LIBRARY_ERROR, and destroy only calls stop.
 */
package com.veltania.lg.banner;

import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

import ru.wapstart.plus1.sdk.Plus1BannerAsker;
import ru.wapstart.plus1.sdk.Plus1BannerRequest;
import ru.wapstart.plus1.sdk.Plus1BannerView;

public class WapstartBanner implements ISubBanner {
	private Plus1BannerAsker mAsker;

	public WapstartBanner(ViewGroup container, String jsonText, IBannerEnv env) {
		Plus1BannerView view = new Plus1BannerView(container.getContext());
		container.addView(view);
		int appId = env.getWapstartAppId();
		Plus1BannerRequest request = Plus1BannerRequest.create().setApplicationId(appId);
		mAsker = new Plus1BannerAsker(request, view);
		// Requests go out with location auto-detection and IMEI dispatch switched off.
		mAsker.disableAutoDetectLocation(true);
		mAsker.disableDispatchIMEI(true);
		try {
			JSONObject jo = new JSONObject(jsonText);
			// The timeout is optional: if it is absent or not an int, setTimeout is never called.
			int timeout = jo.getInt("timeout");
			mAsker.setTimeout(timeout);
		} catch (JSONException er) {
			//do nothing by default
		}
	}

	@Override
	public void start() throws BannerException {
		try {
			mAsker.start();
		} catch(Throwable er) {
			throw new BannerException(BannerException.LIBRARY_ERROR, er);
		}
	}

	@Override
	public void stop() throws BannerException {
		try {
			mAsker.stop();
		} catch(Throwable er) {
			throw new BannerException(BannerException.LIBRARY_ERROR, er);
		}
	}

	@Override
	public void destroy() throws BannerException {
		stop();
	}

}
