/*
 * Turns a stored lg record into JPEG bytes plus a Facebook link for posting, as a background task.
 * The task reads the local id and server id from its extras, checks the network, opens the share
 * storage, decodes the record's addons for a rotation index, draws the stored bitmap through a
 * canvas and encodes it to JPEG. It returns both values in a Bundle, or null when the id is
 * missing, there is no network or the storage will not open. Storage is closed in a finally block
 * once it has been opened.
 */
package com.veltania.lg.share;

import android.content.Intent;
import android.os.Bundle;

import com.veltania.lg.R;
import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app.graphics.ConstBitmapCanvas;
import com.veltania.lg.app2.lgenv.IVkEnv;
import com.veltania.lg.app.storage.EncodingUtils;
import com.veltania.lg.app.storage.IBlockGuideStorage;
import com.veltania.lg.app.storage.StorageException;
import com.veltania.lg.app.storage.model.LGBase;

import java.io.ByteArrayOutputStream;

import javax.annotation.Nonnull;

import org.valterio.tool.bcops.BcTaskHelper;
import org.valterio.velo.bcops.simple.IBcTask;
import org.valterio.tool.log.Log;

public class FacebookPreparePublishPhotoTask implements IBcTask {

    // error types:
    public static final String ERRTYPE_FB_ERROR = "fbError";
    public static final String ERRTYPE_FB_ACTION_DISABLED = "fbActionDisabled";

    /**
     * Packs the two extras under the keys that execute reads back, so the key strings here and
     * there must stay in step.
     */
    @Nonnull
    public static Intent createIntent(final long lgId,
            final String lgServerId) {
        final Intent intent = new Intent();
        intent.putExtra("lgId", lgId);
        intent.putExtra("lgServerId", lgServerId);
        return intent;
    }

    private BcTaskEnv mEnv;
    private IVkEnv mVkEnv;

    private IShareStorage mStorage;
    /**
     * Stays at -1 when the extras lack "lgId", and execute treats that as nothing to do.
     */
    private long mLgId;
    private String mLgServerId;

    @Override
    public Bundle execute(@Nonnull final BcTaskEnv env) {

        final Bundle in = env.extras;
        mEnv = env;
        if (in != null) {
            // The -1 default makes a missing id fail the check below, so the task returns null
            // before touching the network or storage.
            mLgId = in.getLong("lgId", -1L);
            mLgServerId = in.getString("lgServerId");
        }
        mVkEnv = new AppAgent(env.context);
        mStorage = mVkEnv.getDbStorage();

        if (mLgId < 0) {
            return null;
        }

        // Checked before the storage is opened, so this early return has nothing to close.
        if (!BcTaskHelper.isNetworkAvailable(mEnv.context)) {
            final String msg = mEnv.context
                    .getString(R.string.dialogShareError_NoInternetMessage);
            if (msg != null) {
                mEnv.bcToaster.showToast(msg);
            }
            return null;
        }

        // The open happens outside the try/finally, so close is only reached after a successful
        // open.
        try {
            mStorage.open();
        } catch (final StorageException e) {
            Log.w(e);
            return null;
        }

        try {
            final String fbLink = mVkEnv.getFacebookUrl(mLgServerId);

            final IBlockGuideStorage.LgData lgData = mStorage.getLgDataByLgId(mLgId);
            // The rotation index comes from the record's addon bytes, turned into a string and
            // parsed by LGBase.
            final LGBase lgBase = new LGBase(
                    EncodingUtils
                            .convertBytesToString(lgData.internalAddons));

            // Only the encoded bytes are kept, so the canvas is recycled straight after saveJPG.
            final ConstBitmapCanvas cnv = new ConstBitmapCanvas(
                    mStorage.getBitmapByLgId(mLgId),
                    lgBase.getRotationIndex());
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            cnv.saveJPG(baos);
            cnv.recycle();

            final byte[] bytes = baos.toByteArray();

            // FbShareActivity.readFotoFromDb reads the "bitmapBytes" and "fbLink" keys and
            // finishes if either is null.
            final Bundle result = new Bundle();
            result.putBoolean("BcService.success", true);
            result.putByteArray("bitmapBytes", bytes);
            result.putString("fbLink", fbLink);
            return result;
        } finally {
            // Runs on success and when reading or encoding throws; the exception still propagates
            // to the caller.
            mStorage.close();
        }
    }

}
