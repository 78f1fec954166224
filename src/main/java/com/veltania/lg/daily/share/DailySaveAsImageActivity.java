/*
 * Saves a preview image to a public file from an invisible activity and then opens it in an image
 * viewer. onCreate reads the preview URL and server id, shows a progress dialog and starts
 * SaveAsImageTask, which downloads the bytes in the background and writes them to a file named
 * after the server id with a .png suffix. The task result reaches onPublished through a Handler
 * after a 1500 ms delay, and the saved path is then opened with ACTION_VIEW or an error toast is
 * shown before the activity finishes. onDestroy unsubscribes a pending task and sets a flag that
 * turns a late result into a no-op.
 */
package com.veltania.lg.daily.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.veltania.lg.R;
import com.veltania.lg.app.activity.ProgressManager;
import com.veltania.lg.app.storage.FileTool;
import com.veltania.lg.app.tools.LoadBitmapTask;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.bcops.BcConnector;
import org.valterio.velo.bcops.simple.IBcTask;
import org.valterio.tool.events.Listeners.IListener;
import org.valterio.tool.log.Log;

public class DailySaveAsImageActivity extends Activity {

    /**
     * The same keys are used for the activity intent and for the task intent that
     * SaveAsImageTask.createIntent builds.
     */
    private static final String BF_PREVIEW_URL = "previewUrl";
    private static final String BF_SERVER_ID = "serverId";

    private boolean mIsDestroyed;

    private String previewUrl;
    private String serverId;

    private ProgressManager pm;
    private BcConnector bcConnector;
    private String mPublishTaskId;
    private Handler pauser;

    @Nonnull
    public static Intent createIntent(@Nonnull Context c, @Nonnull String previewUrl,
                                      @Nonnull String serverId) {
        Intent i = new Intent(c, DailySaveAsImageActivity.class);
        i.putExtra(BF_PREVIEW_URL, previewUrl);
        i.putExtra(BF_SERVER_ID, serverId);
        return i;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Hiding the window leaves only the progress dialog and the toast visible.
        setVisible(false);
        pm = new ProgressManager(this);
        bcConnector = new BcConnector(this);
        pauser = new Handler();

        Bundle extras = getIntent().getExtras();
        String url = extras == null ? null : extras.getString(BF_PREVIEW_URL);
        String id = extras == null ? null : extras.getString(BF_SERVER_ID);
        // Missing extras, or a missing URL or id, finish the activity before any work starts.
        if (url == null || id == null) {
            finish();
            return;
        }
        previewUrl = url;
        serverId = id;

        publish();

    }

    @Override
    protected void onDestroy() {
        if (mPublishTaskId != null) {
            bcConnector.unsubscribeTask(mPublishTaskId);
            mPublishTaskId = null;
        }
        // The connector is destroyed only after the pending task has been unsubscribed.
        bcConnector.destroy();
        mIsDestroyed = true;
        super.onDestroy();
    }

    private void publish() {
        pm.setCloseType(ProgressManager.CloseType.CLOSE_ACTIVITY);
        pm.setMessage(getResources().getString(R.string.dialogProgress_Saving));
        pm.showProgress();

        Intent intent = SaveAsImageTask.createIntent(previewUrl, serverId);
        mPublishTaskId = bcConnector.startTypicalTask(SaveAsImageTask.class, intent,
                new IListener<Bundle>() {
                    @Override
                    public void handle(@Nullable final Bundle value) {
                        // The delayed runnable is not removed in onDestroy, so onPublished checks
                        // mIsDestroyed before it does anything.
                        pauser.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onPublished(value);
                            }
                        }, 1500);
                    }
                });
    }


    private void onPublished(Bundle result) {
        if (mIsDestroyed) {
            return;
        }
        // Clearing the id marks the task as done, so onDestroy has nothing to unsubscribe.
        mPublishTaskId = null;

        String path = null;
        if (result != null) {
            path = result.getString("path");
        }

        if (path != null) {
            try {
                //Show the saved image in an available image viewer
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(android.content.Intent.ACTION_VIEW);
                Uri imageUri = null;

                imageUri = Uri.fromFile(new File(path));


                // setDataAndType replaces the type set above, so the viewer is asked for
                // image/png.
                intent.setDataAndType(imageUri, "image/png");
                startActivity(intent);
            } catch (NullPointerException er) {
                Log.e("Can't view saved image. (Source has more info)", er);
            }
        } else {
            // A null result or a missing path, for example after a failed download, ends with this
            // toast.
            Toast.makeText(getApplicationContext(), R.string.dialogShare_SaveAsImageError, Toast.LENGTH_SHORT)
                    .show();
        }

        finish();
    }

    public static class SaveAsImageTask implements IBcTask {

        @Nonnull
        public static Intent createIntent(@Nonnull String previewUrl, @Nonnull String serverId) {
            Intent i = new Intent();
            i.putExtra(BF_PREVIEW_URL, previewUrl);
            i.putExtra(BF_SERVER_ID, serverId);
            return i;
        }

        @Override
        public Bundle execute(@Nonnull BcTaskEnv env) {
            Bundle extras = env.extras;
            String previewUrl = extras == null ? null : extras.getString(BF_PREVIEW_URL);
            String serverId = extras == null ? null : extras.getString(BF_SERVER_ID);
            if (previewUrl == null || serverId == null) {
                return null;
            }

            // A failed download returns null, which the activity reports as a save error.
            byte[] buddy = LoadBitmapTask.downloadBytes(env.context, previewUrl);
            if (buddy == null) {
                return null;
            }

            // The file name comes from the server id, so id 123 is saved as 123.png, and the
            // returned path is handed back under "path".
            String savedLgPath = FileTool.publicFile(env.context, serverId + ".png",
                    new ByteArrayInputStream(buddy));
            Bundle b = new Bundle();
            b.putString("path", savedLgPath);

            return b;
        }
    }
}
