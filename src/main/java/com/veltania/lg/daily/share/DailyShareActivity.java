/*
 * Shows a preview image passed in through the Intent, scaled to a dimension resource and rotated
 * by the item's rotation index, and offers actions to rotate it, save it, share a link through the
 * system chooser, or hand off to the VK or Facebook share screens. The decoded bitmap and the
 * current LgInfo are the shared state: turn() replaces both, and onConfigurationChanged
 * re-attaches the bitmap to a freshly inflated layout. Every action ends in finish(). finish()
 * compares the rotation index with the one seen at start and, if it differs, returns a result that
 * callers read through wasModified().
 */
package com.veltania.lg.daily.share;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.veltania.lg.R;
import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app.activity.AbHelper;
import com.veltania.lg.app.activity.AppSherlockActivity;
import com.veltania.lg.app.graphics.RotateBitmapTool;
import com.veltania.lg.app.graphics.ScaleBitmapTool;
import com.veltania.lg.daily.UpdateLgInfoTask;
import com.veltania.lg.daily.helpers.InAppDataJava.LgInfo;
import com.veltania.lg.daily.helpers.StorageHelper;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners.IListener;
import org.valterio.tool.log.Log;

public class DailyShareActivity extends AppSherlockActivity {

    private static final String BF_LG_INFO = "lgInfo";
    private static final String BF_FULLSIZE_PREVIEW_URL = "fullSizePreviewUrl";
    private static final String BF_PREVIEW = "preview";

    private static final String BF_WAS_MODIFIED = "wasModified";

    /**
     * Reads the flag that finish() puts into the result Intent; null extras or a missing key both
     * give false.
     */
    public static boolean wasModified(@Nullable Bundle extras) {
        return extras != null && extras.getBoolean(BF_WAS_MODIFIED);
    }

    // Input
    private byte[] image;
    private String fullSizeImageUrl;
    private LgInfo lgInfo;

    private AppAgent mAppAgent;

    // Widgets
    private ImageView mImageView;

    // State
    private Bitmap mBitmap;
    /**
     * Rotation index as it was when the screen opened; finish() compares lgInfo.rotationIndex
     * against it to decide whether to report a change.
     */
    private int mOrigRi;

    /**
     * onCreate reads these extras back under the same keys, with the info travelling as a nested
     * Bundle built by StorageHelper.
     */
    @Nonnull
    public static Intent createIntent(@Nonnull Context context, @Nonnull byte[] image,
            @Nonnull String fullSizePreviewUrl, @Nonnull LgInfo lgInfo) {
        Intent intent = new Intent(context, DailyShareActivity.class);
        intent.putExtra(BF_PREVIEW, image);
        intent.putExtra(BF_FULLSIZE_PREVIEW_URL, fullSizePreviewUrl);
        intent.putExtra(BF_LG_INFO, StorageHelper.packInfoToBundle(lgInfo));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.image = getIntent().getExtras().getByteArray(BF_PREVIEW);
        this.fullSizeImageUrl = getIntent().getExtras().getString(BF_FULLSIZE_PREVIEW_URL);

        Bundle b = getIntent().getExtras().getBundle(BF_LG_INFO);

        // If any of the three inputs is missing, the screen closes at once; lgInfo is still null,
        // so finish() sets no result.
        if (b == null || image == null || fullSizeImageUrl == null) {
            finish();
            return;
        }

        lgInfo = StorageHelper.extractInfoFromBundle(b);

        prepareDialog(lgInfo);
    }

    private void prepareDialog(@Nonnull LgInfo lgInfo) {
        try {
            mBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            // Scaling happens before rotation, so the rotation step works on the bitmap already
            // bounded by getMaxSize().
            mBitmap = ScaleBitmapTool.getScaledBitmap(mBitmap, getMaxSize());

            mOrigRi = lgInfo.rotationIndex;
            mBitmap = RotateBitmapTool.getRotatedBitmap(mBitmap, mOrigRi);

        } catch (NullPointerException e) {
            handleOutOfMemory(e);
            return;
        } catch (OutOfMemoryError e) {
            handleOutOfMemory(e);
            return;
        }

        initView();
        initActionBar();
    }

    @Override
    public void finish() {
        // Example: opened at index 2 and turned right twice gives 4, which differs, so RESULT_OK
        // with wasModified is set; left then right returns to 2 and no result is set.
        if (lgInfo != null && mOrigRi != lgInfo.rotationIndex) {
            Intent data = new Intent();
            data.putExtra(BF_WAS_MODIFIED, true);
            setResult(RESULT_OK, data);
        }

        super.finish();
    }

    @Override
    public void onDestroy() {
        // The image view reference is cleared only when a bitmap was present.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
            mImageView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Inflates the layout again for the new configuration and re-attaches the current mBitmap,
        // so the rotation from earlier turns is kept.
        initView();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The action bar home button closes through finish(), so a rotation change is still
        // reported.
        if (item != null && item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Layout click handlers; each one moves the rotation index by a single step.
     */
    public void onTurnLeft(View view) {
        turn(-1);
    }

    public void onTurnRight(View view) {
        turn(+1);
    }

    public void onSaveAsImage(View view) {
        final String url = fullSizeImageUrl;
        final String lgId = lgInfo.serverId;
        // The save screen opens only when both the URL and the server id exist; this screen closes
        // either way.
        if (url != null && lgId != null) {
            startActivity(DailySaveAsImageActivity.createIntent(this, url, lgId));
        }
        finish();
    }

    public void onUploadAndShare(View view) {
        // Without a server id nothing is shared, but the screen still closes.
        if (lgInfo.serverId != null) shareUploadedLg(lgInfo.serverId);
        finish();
    }

    public void onUploadAndPostVkontakte(View view) {
        final LgInfo lgInfo2 = lgInfo;
        final String url = fullSizeImageUrl;
        // Opens the VK share screen only when both the info and the URL are set.
        if (lgInfo2 != null && url != null)
            startActivity(DailyVkShareActivity.createIntent(this, lgInfo2, url));
        finish();
    }

    public void onUploadAndPostFacebook(View view) {
        final LgInfo lgInfo2 = lgInfo;
        final String url = fullSizeImageUrl;
        if (lgInfo2 != null && url != null)
            startActivity(DailyFbShareActivity.createIntent(this, lgInfo2, url));
        finish();
    }

    public void onSaveAsLgr(View view) {
        finish();
    }

    private void initActionBar() {
        AbHelper.initAbCustom(this, R.string.dialogShare_Title, 0);
    }

    @SuppressWarnings("deprecation")
    private void initView() {
        setContentView(R.layout.dialog_share);

        // Image
        mImageView = (ImageView) findViewById(R.id.dialog_share_imageView);
        mImageView.setImageBitmap(mBitmap);

        // Rotation panes are hidden
        findViewById(R.id.dialog_share_rotateMinus_Container).setVisibility(View.GONE);
        findViewById(R.id.dialog_share_rotatePlus_Container).setVisibility(View.GONE);

    }

    private void turn(int dRi) {
        final int ri = lgInfo.rotationIndex + dRi;

        final LgInfo newLgInfo = new LgInfo(lgInfo.serverId, lgInfo.actionsNumber, lgInfo.speed,
                lgInfo.size.w, lgInfo.size.h, ri);
        lgInfo = newLgInfo;

        // The updated info goes to UpdateLgInfoTask in the background; the listener ignores the
        // task's result.
        getBcConnector().startTypicalTask(UpdateLgInfoTask.class,
                UpdateLgInfoTask.createIntent(newLgInfo), new IListener<Bundle>() {
                    public void handle(@Nullable Bundle extras) {
                    }
                });

        try {
            // Rotates the already rotated bitmap by dRi steps only, not by the full index, since
            // mBitmap already carries the earlier rotation.
            mBitmap = RotateBitmapTool.getRotatedBitmap(mBitmap, dRi);
            mImageView.setImageBitmap(mBitmap);
        } catch (NullPointerException e) {
            handleOutOfMemory(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemory(e);
        }
    }

    private void handleOutOfMemory(Throwable e) {
        Log.w("Out of memory in ShareActivity", e);
        // Logs the failure, asks the app killer to terminate the app, and closes this screen.
        getAppAgent().getAppKiller().requireKilling();
        finish();
    }

    private int getMaxSize() {
        return getResources().getDimensionPixelSize(R.dimen.shareDialogImageSize);
    }

    private void shareUploadedLg(@Nonnull String lgId) {
        String chooserTitle = "Share via";
        String body = getResources().getString(R.string.share_message);
        body += " ";
        // The shared text is the share_message string, a space, then the link from getSmsUrl for
        // this id, sent as plain text through a chooser with a fixed title.
        AppAgent appAgent = new AppAgent(this);
        String url = appAgent.getSmsUrl(lgId);
        body += url;
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(sendIntent, chooserTitle));
    }

    private AppAgent getAppAgent() {
        if (mAppAgent == null) {
            mAppAgent = new AppAgent(this);

        }
        return mAppAgent;
    }

}
