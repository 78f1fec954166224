/*
 * Previews a graffiti and offers ways to share it. onCreate opens the database storage, loads the
 * graffiti's stored data and bitmap, scales the bitmap to the dialog size and rotates it to the
 * stored rotation index. Turn buttons change the index, save it to storage at once and rotate the
 * shown bitmap by one step. Each share button starts another activity with the same id and
 * finishes this one. finish reports RESULT_OK with "GuideActivity.wasModified" when the rotation
 * differs from the one loaded, and onDestroy frees the bitmap and closes the storage.
 */
package com.veltania.lg.share;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.veltania.lg.R;
import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app.graphics.RotateBitmapTool;
import com.veltania.lg.app.graphics.ScaleBitmapTool;
import com.veltania.lg.app.storage.AsDbStorage;
import com.veltania.lg.app.storage.StorageException;
import com.veltania.lg.app.storage.model.LGBase;
import com.veltania.lg.app2.activity.DialogsSupportActivity;

import org.valterio.tool.log.Log;

public class ShareActivity extends DialogsSupportActivity {

    private ImageView m_imageView;
    private Bitmap mBitmap;
    private long mLgId;
    private LGBase mLg;
    /**
     * Rotation index as loaded in onCreate; finish compares the current index with it to decide
     * whether to report a change.
     */
    private int mOrigRi;
    private AppAgent mAppAgent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any Throwable during creation is logged and ends the activity.
        try {
            super.onCreate(savedInstanceState);
            // Window features must be requested before any content view is set, which initView
            // does later.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            mAppAgent = new AppAgent(this);
            AsDbStorage storage = getAppAgent().getDbStorage();
            try {
                storage.open();
            } catch (StorageException error) {
                Log.w(getClass(), "Can't open storage", error); //$NON-NLS-1$
                finish();
                return;
            }

            mLgId = getIntent().getExtras().getLong("lgId"); //$NON-NLS-1$

            // new String(byte[]) decodes the stored internal addons with the platform default
            // charset.
            mLg = new LGBase(new String(storage.getLgDataByLgId(mLgId)
                    .internalAddons));

            try {
                mBitmap = storage.getBitmapByLgId(mLgId);
                // The bitmap is scaled first and then rotated by the stored index, so the preview
                // opens in the saved orientation.
                mBitmap = ScaleBitmapTool.getScaledBitmap(mBitmap, getMaxSize());
                mOrigRi = mLg.getRotationIndex();
                mBitmap = RotateBitmapTool.getRotatedBitmap(mBitmap, mOrigRi);
            } catch (NullPointerException e) {
                handleOutOfMemory(e);
                return;
            } catch (OutOfMemoryError e) {
                handleOutOfMemory(e);
                return;
            }
            initView();
        } catch (Throwable oops) {
            Log.w(getClass(), "can't create activity");
            finish();
        }
    }

    @Override
    public void finish() {
        // mLg is null when creation stopped before loading, so no result is set. Example: loaded
        // index 0, turned right twice and left once gives 1, which is not 0, so RESULT_OK is sent;
        // right then left gives 0, and no result is set.
        if (mLg != null && mOrigRi != mLg.getRotationIndex()) {
            Intent intent = new Intent();
            intent.putExtra("GuideActivity.wasModified", true);
            setResult(Activity.RESULT_OK, intent);
        }
        super.finish();
    }

    @Override
    public void onDestroy() {
        try {
            if (mBitmap != null) {
                // Recycling frees the bitmap's pixel memory; the image view reference is dropped
                // with it.
                mBitmap.recycle();
                mBitmap = null;
                m_imageView = null;
            }
            // This close matches the open in onCreate; any error is logged so that super.onDestroy
            // still runs.
            getAppAgent().getDbStorage().close();
        } catch (Throwable oops) {
            Log.w(getClass(), "error during onDestroy", oops); //$NON-NLS-1$
        }

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is rebuilt for the new configuration, and the current, already rotated bitmap
        // is set on the new view.
        this.initView();
    }

    /**
     * Click handler that takes the clicked view; it turns the image one step left (delta -1), and
     * onTurnRight turns one step right (delta 1).
     */
    public void onTurnLeft(View v) {
        turn(-1);
    }

    public void onTurnRight(View v) {
        turn(1);
    }

    /**
     * Each share action passes the same id to the next activity and then finishes, which runs the
     * rotation check in finish.
     */
    public void onSaveAsImage(View v) {
        startActivity(SaveAsImageActivity.createIntent(this, mLgId));
        finish();
    }

    public void onUploadAndShare(View v) {
        startActivity(UploadAndShareActivity.createIntent(this, mLgId));
        finish();
    }

    public void onUploadAndPostVkontakte(View v) {
        startActivity(VkShareActivity.createIntent(this, mLgId));
        finish();
    }

    public void onUploadAndPostFacebook(View v) {
        startActivity(FbShareActivity.createIntent(this, mLgId));
        finish();
    }

    public void onSaveAsLgr(View v) {
        startActivity(ShareAsLgrActivity.createIntent(this, mLgId));
        finish();
    }

    private AppAgent getAppAgent() {
        return mAppAgent;
    }

    private void initView() {
        setContentView(R.layout.dialog_share);
        m_imageView = (ImageView) findViewById(R.id.dialog_share_imageView);
        m_imageView.setImageBitmap(mBitmap);
    }

    /**
     * The index is saved before the bitmap is turned, and it is not wrapped, so turning left from
     * 0 stores -1. The bitmap already shows the old rotation, so it is rotated only by delta.
     */
    private void turn(int delta) {
        int newRI = mLg.getRotationIndex() + delta;
        mLg.setRotationIndex(newRI);
        getAppAgent().getDbStorage().setLgRotation(mLgId, newRI);

        try {
            mBitmap = RotateBitmapTool.getRotatedBitmap(mBitmap, delta);
            m_imageView.setImageBitmap(mBitmap);
        } catch (NullPointerException e) {
            handleOutOfMemory(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemory(e);
        }
    }

    /**
     * Logs the error, asks the app killer to require killing, then finishes this activity.
     */
    private void handleOutOfMemory(Throwable e) {
        Log.w(getClass(), "Out of memory in ShareActivity", e);
        getAppAgent().getAppKiller().requireKilling();
        finish();
    }

    /**
     * Upper bound in pixels passed to ScaleBitmapTool, read from the shareDialogImageSize
     * dimension.
     */
    private int getMaxSize() {
        return getResources().getDimensionPixelSize(R.dimen.shareDialogImageSize);
    }

}
