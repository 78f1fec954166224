/*
 * Imports a drawing from a local file whose text is either the raw encoded drawing or a server
 * JSON reply; both kinds go to SaveTask.save for decoding and storage. For JSON input the server
 * id is looked up first, so a drawing already in storage is returned by its id instead of being
 * decoded again.
 */
package com.veltania.lg.download;

import android.content.Context;
import android.content.res.Resources;

import com.veltania.lg.app.loader.LgLoadException;
import com.veltania.lg.app.storage.FileTool;
import com.veltania.lg.app.storage.IDecoderStorage;
import com.veltania.tools.events.Dispatchers;

import java.io.File;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;
import org.valterio.tool.log.Log;

public class DecodeTask extends SaveTask {
    @Nonnull
    private String mPath;
    private IDecoderStorage mStorage;
    @Nonnull
    private Context mContext;
    private long mLgId = -1;

    public DecodeTask(@Nonnull String path, IDecoderStorage storage, Resources res, int blockSize, @Nonnull Context context) {
        super(storage, res, blockSize);
        mPath = path;
        mStorage = storage;
        mContext = context;
    }

    @Override
    @Nonnull
    public Object execute() throws Exception {
        return execute(mPath);
    }

    @Override
    @Nonnull
    public Long processInBg(String path) throws LgLoadException {
        if(isCancelled()) return IDecoder.NO_RESULT;
        // Reads the file named by mPath and turns its bytes into text with the platform default
        // charset.
        String file = new String(FileTool.readFile(new File(mPath)));
        // A .lgr the app saves (ShareAsLgrActivity) holds the "05" text itself, not the server's JSON
        if (!file.startsWith("{")) return save(file, null);
        try {
            JSONObject json = new JSONObject(file);
            JSONObject responseObj = json.getJSONObject("response");
            String encoded = responseObj.getString("graffiti");
            String serverId = responseObj.getString("gid");
            // Any non-negative id is taken as an existing stored copy and returned without
            // decoding; otherwise the "graffiti" text is decoded and saved with this server id.
            mLgId = mStorage.getLgIdByServerId(serverId);
            if(mLgId >= 0)
                return Dispatchers.getNonnulLong(mLgId);
            return save(encoded, serverId);
        } catch (JSONException e) {
            Log.w(getClass(), e.getMessage(), e);
            // A reply that starts with '{' but is not the expected JSON is logged and reported as
            // NO_RESULT rather than thrown.
            return IDecoder.NO_RESULT;
        }
    }
}
