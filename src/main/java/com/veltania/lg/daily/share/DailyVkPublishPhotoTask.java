/*
 * Runs in the background to publish a rotated preview image to VK for a target user. execute reads
 * the info, preview URL, user id and token from the extras. It downloads the preview, renders it
 * through ConstBitmapCanvas with the rotation index, and encodes it to JPEG. It first tries a wall
 * post and, if that returns false, sends the photo in a private message instead. Each path gets an
 * upload server, uploads the JPEG as multipart, parses server/photo/hash, saves the photo and
 * posts with a "photo<owner>_<pid>" attachment, reporting progress and checking cancellation
 * between steps. The result is a Bundle holding a success flag, or null when input or the download
 * is missing or a BcTaskException escapes.
 */
package com.veltania.lg.daily.share;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.veltania.lg.R;
import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app.graphics.ConstBitmapCanvas;
import com.veltania.lg.app2.lgenv.IVkEnv;
import com.veltania.lg.app.tools.LoadBitmapTask;
import com.veltania.lg.daily.helpers.InAppDataJava.LgInfo;
import com.veltania.lg.daily.helpers.StorageHelper;
import com.perm.kate.api.Api;
import com.perm.kate.api.Photo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.annotation.Nonnull;

import org.json.JSONObject;
import org.valterio.tool.bcops.BcTaskHelper;
import org.valterio.tool.bcops.ICancelledInfo;
import org.valterio.tool.bcops.BcTaskException;
import org.valterio.velo.bcops.simple.IBcTask;
import org.valterio.tool.events.Listeners.IListenerInt;
import org.valterio.tool.log.Log;
import org.valterio.velo.net.Network;

public class DailyVkPublishPhotoTask implements IBcTask {

    /**
     * Progress bases for the two paths; stages add 10, 40 or 70, so for example the message upload
     * step reports 512 + 10 = 522.
     */
    public static final int PROGRESS_WALLPOST = 256;
    public static final int PROGRESS_SENDMESSAGE = 512;

    public static final String ERRTYPE_VK_ERROR = "vkError";
    public static final String ERRTYPE_VK_ACTION_DISABLED = "vkActionDisabled";

    /**
     * Keys shared by createIntent and execute.
     */
    private static final String BF_LG_INFO = "lgInfo";
    private static final String BF_PREVIEW_URL = "preview";
    private static final String BF_VK_USER_ID = "vkUserId";
    private static final String BF_VK_APP_ID = "vkAppId";
    private static final String BF_VK_TOKEN = "vkToken";

    /**
     * Set at the start of execute and read by the helper methods, so they describe only the
     * current run.
     */
    private BcTaskEnv mEnv;
    private IVkEnv mVkEnv;

    private LgInfo lgInfo;
    private String mVkToken;
    private long mVkTargetUserId;

    @Nonnull
    public static Intent createIntent(@Nonnull LgInfo lgInfo, long vkUserId, @Nonnull String appId,
            @Nonnull String vkToken, @Nonnull String previewUrl) {
        Intent contents = new Intent();
        contents.putExtra(BF_VK_USER_ID, vkUserId);
        contents.putExtra(BF_VK_APP_ID, appId);
        contents.putExtra(BF_VK_TOKEN, vkToken);
        contents.putExtra(BF_LG_INFO, StorageHelper.packInfoToBundle(lgInfo));
        contents.putExtra(BF_PREVIEW_URL, previewUrl);

        return contents;
    }

    @Override
    public Bundle execute(@Nonnull BcTaskEnv env) {
        mEnv = env;

        final Bundle inputExtras = env.extras;
        final String previewUrl = inputExtras == null ? null : inputExtras.getString(BF_PREVIEW_URL);
        final Bundle b = inputExtras == null ? null : inputExtras.getBundle(BF_LG_INFO);

        // Missing input ends the task with null rather than a result bundle.
        if (inputExtras == null || b == null || previewUrl == null) return null;

        lgInfo = StorageHelper.extractInfoFromBundle(b);

        final byte[] previewBytes = LoadBitmapTask.downloadBytes(env.context, previewUrl);
        if (previewBytes == null) return null;

        mVkToken = inputExtras.getString(BF_VK_TOKEN);
        // A missing user id defaults to -1, which the check below treats as no target and returns
        // null.
        mVkTargetUserId = inputExtras.getLong(BF_VK_USER_ID, -1);
        mVkEnv = new AppAgent(env.context);

        if (mVkTargetUserId < 0) return null;

        // Without a network only a toast is shown; the steps below still run, and their failures
        // surface as a false result inside the helpers.
        if (!BcTaskHelper.isNetworkAvailable(mEnv.context)) {
            String text = mEnv.context.getString(R.string.dialogShareError_NoInternetMessage);
            if (text != null) {
                mEnv.bcToaster.showToast(text);
            }
        }

        // The caption is the social share string followed directly by the VK link for the server
        // id, with no separator added.
        String caption = mEnv.context.getString(R.string.share_message_social)
                + mVkEnv.getVkUrl(lgInfo.serverId);
        Bitmap bitmap = BitmapFactory.decodeByteArray(previewBytes, 0, previewBytes.length);
        // The canvas is given the rotation index chosen on the share screen before it is encoded
        // to JPEG.
        final ConstBitmapCanvas bitmapCanvas = new ConstBitmapCanvas(bitmap, lgInfo.rotationIndex);

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmapCanvas.saveJPG(os);
        // The canvas is recycled once its JPEG bytes are in the stream; only jpgBytes is used
        // afterwards.
        bitmapCanvas.recycle();
        final byte[] jpgBytes = os.toByteArray();

        Api api = new Api(mVkToken, mVkEnv.getVkAppId());

        BcTaskHelper.handleProgress(mEnv.ph, PROGRESS_WALLPOST);
        boolean result = true;
        try {
            // result stays true when the wall post succeeds; otherwise it becomes whatever the
            // message attempt returns.
            if (!postToWallInBg(api, jpgBytes, caption, mEnv.ph, mEnv.ci)) {
                BcTaskHelper.handleProgress(mEnv.ph, PROGRESS_SENDMESSAGE);
                result = sendMessage(api, jpgBytes, caption, mEnv.ph, mEnv.ci);
            }
        } catch (BcTaskException e) {
            Log.w("can't post to wall", e);
            return null;
        }

        Bundle resultB = new Bundle();
        // Success is reported under the "BcService.success" key.
        resultB.putBoolean("BcService.success", result);

        return resultB;
    }

    // ===========================================================
    // Implementation
    // ===========================================================
    private boolean postToWallInBg(Api api, byte[] picBytes, String caption, IListenerInt ph,
            ICancelledInfo ci) throws BcTaskException {
        boolean succesWall;
        try {

            // A cancel here gives false, so execute goes on to sendMessage, whose first check sees
            // the same cancel, and the final result is false.
            if (BcTaskHelper.isCancelled(ci))
                succesWall = false;
            else {
                BcTaskHelper.handleProgress(ph, PROGRESS_WALLPOST + 10);

                // The photo is uploaded as a multipart part named "photo" with file name
                // photo.jpg; the JSON reply must contain server, photo and hash, and a missing key
                // throws, which the catch below turns into false.
                String serverWallAdrss = api.photosGetWallUploadServer(mVkTargetUserId, null);
                Network.FilePart fp = new Network.FilePart("photo.jpg", "photo", picBytes);
                String upRes = Network.readStringAndCloseStream(
                        Network.download(serverWallAdrss, new Network.FilePart[]{fp}));
                JSONObject upJsonRes = new JSONObject(upRes);
                String server = upJsonRes.getString("server");
                String photo = upJsonRes.getString("photo");
                String hash = upJsonRes.getString("hash");

                if (BcTaskHelper.isCancelled(ci))
                    succesWall = false;
                else {
                    BcTaskHelper.handleProgress(ph, PROGRESS_WALLPOST + 40);

                    ArrayList<Photo> listPhoto = api.saveWallPhoto(server, photo, hash,
                            mVkTargetUserId, null);
                    // An empty list from saving the photo means there is nothing to attach, so the
                    // wall post is reported as failed.
                    if (listPhoto.size() <= 0)
                        succesWall = false;
                    else {

                        Photo p = listPhoto.get(0);
                        // Builds the attachment id; for example owner 15 and pid 42 give
                        // "photo15_42".
                        String pidStr = "photo" + p.owner_id + "_" + p.pid;
                        ArrayList<String> al = new ArrayList<String>();
                        al.add(pidStr);

                        if (BcTaskHelper.isCancelled(ci))
                            succesWall = false;
                        else {
                            BcTaskHelper.handleProgress(ph, PROGRESS_WALLPOST + 70);

                            // Posts the caption to the target user's wall with the saved photo as
                            // the only attachment.
                            api.createWallPost(mVkTargetUserId, caption, al, null, false, false,
                                    false, null, null, null, null);
                            succesWall = true;
                        }

                    }
                }

            }
        } catch (Exception e) {
            succesWall = false;
        }
        return succesWall;
    }

    /**
     * Follows the same upload, save and attach sequence as postToWallInBg, but uses the message
     * upload server, saves the photo without a user id, and sends it as a message to the target
     * user.
     */
    private boolean sendMessage(Api api, byte[] picBytes, String caption, IListenerInt ph,
            ICancelledInfo ci) throws BcTaskException {
        boolean succesMessage;
        try {

            if (BcTaskHelper.isCancelled(ci))
                succesMessage = false;
            else {
                BcTaskHelper.handleProgress(ph, PROGRESS_SENDMESSAGE + 10);

                String serverMsgAdrss = api.photosGetMessagesUploadServer();
                Network.FilePart fp = new Network.FilePart("photo.jpg", "photo", picBytes);
                String upRes = Network.readStringAndCloseStream(
                        Network.download(serverMsgAdrss, new Network.FilePart[]{fp}));
                JSONObject upJsonRes = new JSONObject(upRes);
                String server = upJsonRes.getString("server");
                String photo = upJsonRes.getString("photo");
                String hash = upJsonRes.getString("hash");

                if (BcTaskHelper.isCancelled(ci))
                    succesMessage = false;
                else {
                    BcTaskHelper.handleProgress(ph, PROGRESS_SENDMESSAGE + 40);

                    // As on the wall path, an empty saved list counts as failure.
                    ArrayList<Photo> listPhoto = api.saveMessagesPhoto(server, photo, hash);
                    if (listPhoto.size() <= 0)
                        succesMessage = false;
                    else {

                        Photo p = listPhoto.get(0);
                        String pidStr = "photo" + p.owner_id + "_" + p.pid;
                        ArrayList<String> al = new ArrayList<String>();
                        al.add(pidStr);

                        if (BcTaskHelper.isCancelled(ci))
                            succesMessage = false;
                        else {
                            BcTaskHelper.handleProgress(ph, PROGRESS_SENDMESSAGE + 70);

                            // Sends the caption with the photo attachment to mVkTargetUserId.
                            api.sendMessage(mVkTargetUserId, 0L, caption, null, null, al, null,
                                    null, null, null);
                            succesMessage = true;
                        }

                    }
                }

            }
        } catch (Exception e) {
            succesMessage = false;
        }
        return succesMessage;
    }

}
