package com.veltania.lg.daily;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.veltania.lg.R;
import com.veltania.lg.app.activity.DialogsSupportSherlockActivity;
import com.veltania.lg.app.activity.ProgressManager;
import com.veltania.lg.app.tools.LoadBitmapTask;
import com.veltania.lg.daily.helpers.InAppDataJava;
import com.veltania.lg.daily.share.DailyShareActivity;
import com.veltania.lg.edit.EditorActivityReallyEditorActivity;
import com.veltania.tools.errors.OutOfMemoryException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners.IListener;
import org.valterio.tool.events.Listeners.IListenerVoid;
import org.valterio.tool.log.Log;

/**
 * Plays one daily graffiti: OpenDailyLgTask opens it (downloading it when it is not the stored
 * one), then DailyModePlayer plays it and gets the menu, back and share.
 */
public class DailyLgPlayerActivity extends DialogsSupportSherlockActivity {

    private static final String BF_SERVER_ID = "serverId";
    private static final String BF_FILE_URL = "fileUrl";
    private static final String BF_PREVIEW = "preview";
    private static final String BF_PREVIEW_URL = "previewUrl";
    private static final String BF_FULLSIZE_PREVIEW_URL = "fullSizePreviewUrl";
    private static final String BF_AUTHOR_NAME = "authorName";

    @Nonnull
    public static Intent createIntent(@Nonnull Activity activity, @Nonnull String serverId, @Nonnull String fileUrl,
            @Nullable byte[] preview, @Nonnull String previewUrl, @Nonnull String fullSizePreviewUrl,
            @Nonnull String authorName) {
        final Intent intent = new Intent(activity, DailyLgPlayerActivity.class);
        intent.putExtra(BF_SERVER_ID, serverId);
        intent.putExtra(BF_FILE_URL, fileUrl);
        intent.putExtra(BF_PREVIEW, preview);
        intent.putExtra(BF_PREVIEW_URL, previewUrl);
        intent.putExtra(BF_FULLSIZE_PREVIEW_URL, fullSizePreviewUrl);
        intent.putExtra(BF_AUTHOR_NAME, authorName);
        return intent;
    }

    @Nullable
    private DailyModePlayer mMode;
    private InAppDataJava.LgInfo mLgInfo;
    /** The preview goes to the share screen; loaded from its url when not given. */
    @Nullable
    private byte[] mPreview;
    private String mPreviewUrl;
    private String mFullSizePreviewUrl;
    @Nullable
    private String mTaskId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_player);

        final Bundle extras = getIntent().getExtras();
        final String serverId = extras == null ? null : extras.getString(BF_SERVER_ID);
        final String fileUrl = extras == null ? null : extras.getString(BF_FILE_URL);
        if (serverId == null || fileUrl == null) {
            finish();
            return;
        }
        mPreview = extras.getByteArray(BF_PREVIEW);
        mPreviewUrl = extras.getString(BF_PREVIEW_URL);
        mFullSizePreviewUrl = extras.getString(BF_FULLSIZE_PREVIEW_URL);
        getSupportActionBar().setTitle(extras.getString(BF_AUTHOR_NAME));

        final ProgressManager pm = initProgressManager();
        pm.setCloseType(ProgressManager.CloseType.CLOSE_ACTIVITY);
        pm.setMessage(R.string.dialogProgress_Opening);
        pm.showProgress();
        mTaskId = getBcConnector().startTypicalTask(OpenDailyLgTask.class,
                OpenDailyLgTask.createIntent(serverId, fileUrl), new IListener<Bundle>() {
                    @Override
                    public void handle(@Nullable Bundle result) {
                        mTaskId = null;
                        getPm().hideProgress();
                        onOpened(result);
                    }
                });
    }

    /** Nothing opened (no network, a bad file) closes the screen; the task told the user why. */
    private void onOpened(@Nullable Bundle result) {
        final byte[] actions = OpenDailyLgTask.extractActions(result);
        final InAppDataJava.LgInfo info = OpenDailyLgTask.extractLgInfo(result);
        if (actions == null || info == null) {
            finish();
            return;
        }
        mLgInfo = info;
        try {
            mMode = new DailyModePlayer(this, mpProgressHandler, info, mpEditListener, mpShareListener,
                    true, actions, true);
        } catch (OutOfMemoryException e) {
            Log.e("Can't play daily graffiti", e);
            finish();
            return;
        }
        mMode.activate();
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onDestroy() {
        if (mTaskId != null) {
            getBcConnector().unsubscribeTask(mTaskId);
            mTaskId = null;
        }
        if (mMode != null) {
            mMode.onDestroy();
            mMode = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMode != null)
            mMode.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mMode != null)
            mMode.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mMode != null)
            mMode.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return mMode != null ? mMode.onCreateOptionsMenu(menu, getMenuInflater()) : super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return (mMode != null && mMode.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (mMode != null)
            mMode.onMenuOpened();
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onBackPressed() {
        if (mMode != null)
            mMode.onBackPressed(new IListenerVoid() {
                @Override
                public void handle() {
                    finish();
                }
            });
        else
            super.onBackPressed();
    }

    /** Progress message from the player; null hides it. */
    @Nonnull
    private final IListener<String> mpProgressHandler = new IListener<String>() {
        @Override
        public void handle(@Nullable String message) {
            if (message == null) {
                getPm().hideProgress();
            } else {
                getPm().setMessage(message);
                getPm().showProgress();
            }
        }
    };

    /** "Draw" opens the editor as the main screen's draw button does. */
    @Nonnull
    private final IListenerVoid mpEditListener = new IListenerVoid() {
        @Override
        public void handle() {
            startActivity(new Intent(DailyLgPlayerActivity.this, EditorActivityReallyEditorActivity.class));
        }
    };

    @Nonnull
    private final IListenerVoid mpShareListener = new IListenerVoid() {
        @Override
        public void handle() {
            if (mPreview != null) {
                startShare();
            } else if (mTaskId == null) {
                mTaskId = getBcConnector().startTypicalTask(LoadBitmapTask.class,
                        LoadBitmapTask.createIntent(mPreviewUrl), new IListener<Bundle>() {
                            @Override
                            public void handle(@Nullable Bundle result) {
                                mTaskId = null;
                                mPreview = LoadBitmapTask.extractBytesFromResult(result);
                                if (mPreview != null)
                                    startShare();
                                else
                                    Toast.makeText(DailyLgPlayerActivity.this,
                                            R.string.dialogShareError_NoInternetMessage, Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        }
    };

    private void startShare() {
        startActivity(DailyShareActivity.createIntent(this, mPreview, mFullSizePreviewUrl, mLgInfo));
    }
}
