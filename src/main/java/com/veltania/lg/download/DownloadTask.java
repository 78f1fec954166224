/*
 * Fetches a drawing from the server by its server id and stores it through SaveTask.save. A
 * drawing already stored under that id is returned without using the network; otherwise network
 * availability is checked, the reply is downloaded, and the "graffiti" field of its "response"
 * object is decoded.
 */
package com.veltania.lg.download;

import android.content.res.Resources;

import com.veltania.lg.R;
import com.veltania.lg.app.loader.Downloader;
import com.veltania.lg.app.loader.DownloaderException;
import com.veltania.lg.app.loader.LgLoadException;
import com.veltania.lg.app.storage.IDecoderStorage;
import com.veltania.lg.share.IShareEnv;
import com.veltania.tools.events.Dispatchers;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;
import org.valterio.tool.log.Log;

public class DownloadTask extends SaveTask {
    private IShareEnv mShEnI;
    private String mServerId;
    private long mLgId = -1;
    private IDecoderStorage mStorage;
    private Resources mRes;
    private String mDownloadMessage;

    public DownloadTask(String serverId, IDecoderStorage storage, int blockSize, IShareEnv shEnI) {
        super(storage, shEnI.getResources(), blockSize);
        mShEnI = shEnI;
        mServerId = serverId;
        mStorage = storage;
        mRes = shEnI.getResources();
        mDownloadMessage = mRes.getString(R.string.dialogProgress_Downloading);
    }

    @Override
    @Nonnull
    public Object execute() throws Exception {
        return execute(mServerId);
    }

    @Override
    @Nonnull
    public Object processInBg(String serverId) throws LgLoadException {
        // The stored-copy lookup runs before the cancel check, so it happens even for a cancelled
        // task.
        mLgId = mStorage.getLgIdByServerId(serverId);
        if(isCancelled()) return IDecoder.NO_RESULT;
        if(mLgId >= 0)
            return Dispatchers.getNonnulLong(mLgId);
        // Without a network the task fails with a NO_INTERNET load error instead of returning
        // NO_RESULT.
        if(!mShEnI.isNetworkAvailable()) {
            throw new LgLoadException("No internet", DownloaderException.Type.NO_INTERNET);
        }
        // Shows the downloading message with progress -1 before the blocking download starts.
        getProgressListener(null, mDownloadMessage).handle(-1);
        try {
            // The reply bytes become text with the platform default charset.
            String response = new String(Downloader.download(mRes, mShEnI.getSslStoreId(), mShEnI.getDownloadUrl(serverId), null));
            JSONObject json = new JSONObject(response);
            JSONObject responseObj = json.getJSONObject("response");
            String encoded = responseObj.getString("graffiti");
            // The server id is passed on so it is recorded with the decoded drawing.
            return save(encoded, serverId);
        } catch (DownloaderException e) {
            // Download failures are rethrown with their original type and cause.
            throw new LgLoadException("Download error", e.getType(), e);
        } catch (JSONException e) {
            // A malformed reply is logged and reported as NO_RESULT, not as an error.
            Log.w(getClass(), e.getMessage(), e);
            return IDecoder.NO_RESULT;
        }
    }
}
