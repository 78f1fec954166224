/*
 * Base for tasks that finish by decoding an encoded drawing and storing it. The constructor reads
 * the decoding message and the screen size once; save decodes at that screen size and then records
 * the server id with the new drawing.
 */
package com.veltania.lg.download;

import android.content.res.Resources;

import com.veltania.lg.R;
import com.veltania.lg.app.loader.DownloaderException;
import com.veltania.lg.app.loader.LgLoadException;
import com.veltania.lg.app.services2.LgSyncTask;
import com.veltania.lg.app.storage.IDecoderStorage;
import com.veltania.lg.app.storage.model.DecodeException;
import com.veltania.tools.errors.OutOfMemoryException;

import javax.annotation.Nonnull;

import org.valterio.tool.events.Listeners.IListenerInt;
import org.valterio.tool.log.Log;

public abstract class SaveTask extends LgSyncTask<String, Object> {
    private IDecoderStorage mStorage;

    private String mProgressMessage;
    private int mBlockSize;
    private int mDeviceWidth;
    private int mDeviceHeight;

    public SaveTask(IDecoderStorage storage, Resources res, int blockSize) {
        mStorage = storage;
        mProgressMessage = res.getString(R.string.dialogProgress_Decoding);
        mBlockSize = blockSize;
        mDeviceWidth = res.getDisplayMetrics().widthPixels;
        mDeviceHeight = res.getDisplayMetrics().heightPixels;
    }

    /**
     * Returns the stored drawing id or NO_RESULT; the task itself is passed as the cancel source,
     * so cancelling it also stops decoding.
     */
    @Nonnull protected Long save(String encoded, String serverId) throws LgLoadException {
        if(isCancelled()) return IDecoder.NO_RESULT;
        IDecoder d = new Decoder05(mStorage, mBlockSize);
        IListenerInt pl = getProgressListener(null, mProgressMessage);
        try {
            Long lgId = d.decodeAndSave(mDeviceWidth, mDeviceHeight, encoded, this, pl);
            // Drawing parameters are written only when the task was not cancelled during decoding.
            if(!isCancelled()) mStorage.setLgParams(lgId, serverId, true);
            return lgId;
        } catch (DecodeException e) {
            Log.w(getClass(), e.getMessage(), e);
            return IDecoder.NO_RESULT;
        } catch (OutOfMemoryException e) {
            // Low memory reaches the caller as a MEMORY load failure instead of as NO_RESULT.
            throw new LgLoadException("Not enough memory", DownloaderException.Type.MEMORY);
        }
    }
}
