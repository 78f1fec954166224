/*
 * Reports device and app details to a remote endpoint as a background task and turns the JSON
 * reply into a Bundle. createIntent packs the screen metrics under the same "width", "height" and
 * "density" keys that execute later reads from mEnv.extras. init must run before execute, since
 * execute reads mEnv. execute always returns a Bundle holding "apiCallSuccess", which is true only
 * when the request finished and its reply parsed. On success it also copies whichever of the
 * "message", "action" and "href" strings the reply's "response" object holds.
 */
package com.veltania.lg.welcome;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.veltania.lg.app.ApiHelper;
import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app.AppHelper;
import com.veltania.lg.app.loader.Downloader;
import com.veltania.lg.app.loader.DownloaderException;
import com.veltania.lg.app.storage.EncodingUtils;
import com.veltania.lg.share.IShareEnv;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;
import org.valterio.tool.bcops.BcTaskException;
import org.valterio.tool.bcops.IBcTask;
import org.valterio.tool.log.Log;

public class ApiCallOpenAppTask implements IBcTask {
    /**
     * The extra keys must match the ones execute reads, or the server receives zeros.
     */
    public static final @Nonnull Intent createIntent(int xScreenWidthPixels, int xScreenHeightPixels,
                                                     float xScreenDensity) {
        Intent i = new Intent();
        i.putExtra("width", xScreenWidthPixels);
        i.putExtra("height", xScreenHeightPixels);
        i.putExtra("density", xScreenDensity);
        return i;
    }
    @Override
    public void init(@Nonnull BcTaskEnv env) {
        mEnv = env;
    }
    @Override
    public @Nonnull Bundle execute() throws BcTaskException {
        // Stays false when the network is down, when there is no platform id, or when any caught
        // exception occurs.
        boolean apiCallSuccess = false;
        Bundle result = new Bundle();
        IShareEnv shEnv = new AppAgent(mEnv.context);
        if (!shEnv.isNetworkAvailable()) {
            Log.i(getClass(), "Can't send ApiCallOpenTask: network is not available");
        } else {

            try {
                String platformId = ApiHelper.getUserId(shEnv);

                Bundle extras = mEnv.extras;
                // Defaults apply when there are no extras at all: width and height 0, density 1. A
                // missing key inside non-null extras gives the Bundle getter's 0 instead.
                int width = 0, height = 0;
                float density = 1;
                if (extras != null) {
                    width = extras.getInt("width");
                    height = extras.getInt("height");
                    density = extras.getFloat("density");
                }

                // A null platform id skips the request without an error, so the result carries
                // only apiCallSuccess false.
                if (platformId != null) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("platform_id", platformId);
                    params.put("uid", shEnv.getUserHash());
                    params.put("locale", Locale.getDefault().getLanguage());
                    params.put("locale_country", Locale.getDefault().getCountry());
                    params.put("app_version_code", Integer.toString(AppHelper.getVersionCode(mEnv.context)));
                    params.put("os_version_sdk", Integer.toString(Build.VERSION.SDK_INT));
                    // substr caps each device string. For example, density 2.625 becomes "2.625"
                    // from Float.toString and is then cut to "2.62", while 1.0 stays "1.0".
                    params.put("os_version_name", substr(Build.VERSION.RELEASE, 16));
                    params.put("device_model", substr(Build.MODEL, 64));
                    params.put("width", Integer.toString(width));
                    params.put("height", Integer.toString(height));
                    params.put("density", substr(Float.toString(density), 4));
                    byte [] resultBytes = Downloader.download(shEnv.getResources(),
                            shEnv.getSslStoreId(),
                            shEnv.getOpenAppUrl(), params);
                    String resultString = EncodingUtils.convertBytesToString(resultBytes);
                    // Throws JSONException when the text is not JSON or lacks a "response" object,
                    // and the catch below leaves success false.
                    JSONObject resultJson = new JSONObject(resultString);
                    JSONObject responseJson = resultJson.getJSONObject("response");
                    if (responseJson.has("message")) {
                        String msg = responseJson.getString("message");
                        result.putString("message", msg);
                    }
                    if (responseJson.has("action")) {
                        String action = responseJson.getString("action");
                        result.putString("action", action);
                    }
                    if (responseJson.has("href")) {
                        String href = responseJson.getString("href");
                        result.putString("href", href);
                    }
                    // Reached only after the download and both JSON lookups passed.
                    apiCallSuccess = true;
                }
            } catch (DownloaderException e) {
                // Download failures are logged at info level and swallowed, so the caller still
                // gets a Bundle with success false; exceptions not caught here leave execute.
                Log.i(getClass(), e.getClass() + ": " + e.getMessage());
            } catch (ApiHelper.ApiHelperException e) {
                Log.w(getClass(), e);
            } catch (JSONException e) {
                Log.w(getClass(), e);
            }

        }

        result.putBoolean("apiCallSuccess", apiCallSuccess);
        return result;
    }

    /**
     * Returns at most the first xLength characters, for example "abcdef" with 3 gives "abc" and
     * "ab" with 3 gives "ab". A null input gives "", so params never holds a null value.
     */
    private static final @Nonnull String substr(@Nullable String xString, int xLength) {
        if (xString == null) {
            return "";
        } else {
            return xString.substring(0, Math.min(xLength, xString.length()));
        }
    }

    /**
     * Set by init; it is null until then.
     */
    private BcTaskEnv mEnv;
}
