/*
 * Saves a graffiti as a PNG from an activity with no visible window of its own. onCreate reads
 * "lgId", shows progress and starts SaveAsImageTask through the background connector. The task
 * opens the storage, writes the PNG through publicPng, closes the storage and returns a bundle
 * holding "path". onPublished then opens the file in an image viewer, or shows an error toast when
 * no path came back, and finishes in both cases. The task id and mIsDestroyed keep a late result
 * from acting on a destroyed activity.
 */
package com.veltania.lg.share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.veltania.lg.R;
import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app.storage.StorageException;
import com.veltania.lg.app2.activity.DialogsSupportActivity;
import com.veltania.lg.app2.activity.ProgressManager;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.bcops.BcTaskException;
import org.valterio.tool.bcops.IBcTask;
import org.valterio.tool.events.Listeners;
import org.valterio.tool.log.Log;

public class SaveAsImageActivity extends DialogsSupportActivity {
    private long mLgId;
    private String mPublishTaskId;
    /**
     * Set in onDestroy; onPublished returns at once once it is true.
     */
    private boolean mIsDestroyed;

    /**
     * Background part of the save; it gets the graffiti id through the "lgId" extra made by
     * createIntent.
     */
    public static class SaveAsImageTask implements IBcTask {

        @Nonnull
        public static Intent createIntent(long lgId) {
            Intent result = new Intent();
            result.putExtra("lgId", lgId);
            return result;
        }

        @Override
        public void init(@Nonnull BcTaskEnv env) {
            mEnv = env;
            Bundle extras = env.extras;
            if (extras != null) {
                // If the env has no extras, mLgId keeps its field default of 0; if the key is
                // missing, it reads -1.
                mLgId = extras.getLong("lgId", -1);
            }
        }

        @Override
        public Bundle execute() throws BcTaskException {
            // Each execution opens its own storage and closes it in the finally block, even when
            // publicPng throws.
            AppAgent appAgent = new AppAgent(mEnv.context);
            IShareStorage storage = appAgent.getDbStorage();
            try {
                storage.open();
            } catch (StorageException ex) {
                Log.w(getClass(), ex);
                // An open failure becomes a BcTaskException carrying the key
                // "BcTaskException.database" and the storage error's message.
                throw new BcTaskException(
                        "BcTaskException.database", ex.getMessage(), ex);
            }

            String path;
            try {
                // A null path is put in the bundle as is, and onPublished treats it as an error.
                path = storage.publicPng(mLgId);
                Bundle result = new Bundle();
                result.putString("path", path);
                return result;
            } finally {
                storage.close();
            }
        }

        private BcTaskEnv mEnv;
        private long mLgId;

    }

    public static Intent createIntent(Context context, long lgId) {
        return new Intent(context, SaveAsImageActivity.class)
                .putExtra("lgId", lgId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is hidden; this activity only runs the save and hands off the result.
        setVisible(false);
        initProgressManager();

        // -1 is the default for a missing extra, so any negative id ends the activity before a
        // task starts.
        mLgId = getIntent().getExtras().getLong("lgId", -1);
        if (mLgId < 0) {
            finish();
            return;
        }

        publish();
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing stops the connector from delivering the result, and mIsDestroyed makes
        // onPublished ignore any call that still arrives.
        if (mPublishTaskId != null) {
            getBcConnector().unsubscribeTask(mPublishTaskId);
            mPublishTaskId = null;
        }
        mIsDestroyed = true;
        super.onDestroy();
    }

    private void publish() {
        getPm().setCloseType(ProgressManager.CloseType.CLOSE_ACTIVITY);
        getPm().setMessage(
                getResources().getString(R.string.dialogProgress_Saving));
        getPm().showProgress();

        Intent intent = SaveAsImageTask.createIntent(mLgId);
        // The returned task id is kept so that onDestroy can unsubscribe; onPublished clears it
        // once the result is in.
        mPublishTaskId = getBcConnector().startTypicalTask(
                SaveAsImageTask.class, intent, new Listeners.IListener<Bundle>() {
            @Override
            public void handle(@Nullable Bundle value) {
                onPublished(value);
            }
        });
    }

    private void onPublished(Bundle result) {
        if (mIsDestroyed) {
            return;
        }
        mPublishTaskId = null;
        String path = result == null ? null : result.getString("path");
        // A null path, or no result at all, shows an error toast, then the activity still finishes.
        if (path == null) {
            Toast.makeText(getApplicationContext(),
                    R.string.dialogShare_SaveAsImageError, Toast.LENGTH_SHORT)
                    .show();
        } else {
            try {
                Intent intendGallery = new Intent();
                // setDataAndType below replaces this type, so the intent goes out as "image/png".
                intendGallery.setType("image/*"); //$NON-NLS-1$
                intendGallery.setAction(Intent.ACTION_VIEW);

                // Uri.fromFile builds a file URI from the path that publicPng returned.
                intendGallery.setDataAndType(Uri.fromFile(new File(path)),
                        "image/png"); //$NON-NLS-1$
                startActivity(intendGallery);
            } catch(NullPointerException | ActivityNotFoundException er) {
                // No app to view the image: the file is saved, so the screen still finishes.
                Log.e(getClass(), "Can't view saved image. (Source has more info)", er); //$NON-NLS-1$
            }
        }

        finish();
    }

}
