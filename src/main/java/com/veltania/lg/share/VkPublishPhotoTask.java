/*
 * Publishes an uploaded item's preview image and link to a target user through the Api client in
 * the background. execute checks the ids and the network, opens storage, renders the stored bitmap
 * to JPEG and builds the link message, then tries a wall post and falls back to a private message.
 * Each path uploads the photo to an address the Api gives, saves it and attaches it to the post or
 * message. The result carries only a success flag; errors are thrown as typed BcTaskExceptions.
 */
package com.veltania.lg.share;

import android.content.Intent;
import android.os.Bundle;

import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app.graphics.ConstBitmapCanvas;
import com.veltania.lg.app.loader.Downloader;
import com.veltania.lg.app.storage.EncodingUtils;
import com.veltania.lg.app.storage.IBlockGuideStorage;
import com.veltania.lg.app.storage.StorageException;
import com.veltania.lg.app.storage.model.LGBase;
import com.veltania.lg.app2.lgenv.IVkEnv;
import com.perm.kate.api.Api;
import com.perm.kate.api.KException;
import com.perm.kate.api.Photo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.annotation.Nonnull;

import org.json.JSONObject;
import org.valterio.tool.bcops.BcTaskException;
import org.valterio.tool.bcops.BcTaskHelper;
import org.valterio.tool.bcops.IBcTask;
import org.valterio.tool.bcops.ICancelledInfo;
import org.valterio.tool.events.Listeners;
import org.valterio.tool.log.Log;

public class VkPublishPhotoTask implements IBcTask {

	/**
	 * Error types a caller can tell apart: a general Api failure, and a message send the Api
	 * refused with code 7.
	 */
	public static final String ERRTYPE_VK_ERROR = "vkError";
	public static final String ERRTYPE_VK_ACTION_DISABLED = "vkActionDisabled";

	/**
	 * Progress bases; the steps inside each path add 10, 40 and 70, so the wall post reports 266,
	 * 296 and 326 and the message 522, 552 and 582.
	 */
	public final static int PROGRESS_WALLPOST = 256;
	public final static int PROGRESS_SENDMESSAGE = 512;

	private IVkEnv mVkEnv;
	private IShareStorage mStorage;
	private long mLgId;
	private String mLgServerId;
	private long mVkTargetUserId;
	private String mVkToken;

	private IBcTask.BcTaskEnv mEnv;

	@Nonnull
	public static Intent createIntent(long lgId, String lgServerId, long vkTargetUserId,
			String vkAppId, String vkToken) {
		Intent intent = new Intent();
		intent.putExtra("lgId", lgId);
		intent.putExtra("lgServerId", lgServerId);
		intent.putExtra("vkUserId", vkTargetUserId);
		intent.putExtra("vkAppId", vkAppId);
		intent.putExtra("vkToken", vkToken);
		return intent;
	}

	@Override
	public void init(@Nonnull BcTaskEnv env) {
		Bundle extras = env.extras;
		mEnv = env;
		if (extras != null) {
			mLgId = extras.getLong("lgId", -1);
			mLgServerId = extras.getString("lgServerId");
			mVkToken = extras.getString("vkToken");
			// The -1 defaults let execute stop with a null result when either id is absent from
			// the extras.
			mVkTargetUserId = extras.getLong("vkUserId", -1);
		}

		mVkEnv = new AppAgent(env.context);
		mStorage = mVkEnv.getDbStorage();
	}

	@Override
	public Bundle execute() throws BcTaskException {
		if (mLgId < 0 || mVkTargetUserId < 0) {
			return null;
		}

		// The network check comes before opening storage, so a missing connection never opens it.
		if (!BcTaskHelper.isNetworkAvailable(mEnv.context)) {
			throw new BcTaskException("BcTaskException.noInternet");
		}

		try {
			mStorage.open();
		} catch (StorageException e) {
			Log.w(this.getClass(), e);
			throw new BcTaskException("BcTaskException.database", e.getMessage(), e);
		}

		try {
			String message = mVkEnv.getVkUrl(mLgServerId);
			IBlockGuideStorage.LgData lgData =	mStorage.getLgDataByLgId(mLgId);
			LGBase lgOne = new LGBase(EncodingUtils.convertBytesToString(lgData.internalAddons));
			ConstBitmapCanvas previewCanvas = new ConstBitmapCanvas(mStorage
					.getBitmapByLgId(mLgId), lgOne.getRotationIndex());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			previewCanvas.saveJPG(baos);
			// The bitmap canvas is recycled once the JPEG bytes are in the stream; both paths then
			// reuse the same byte array.
			previewCanvas.recycle();
			byte[] previewBytes = baos.toByteArray();

			Api api = new Api(mVkToken, mVkEnv.getVkAppId());

			BcTaskHelper.handleProgress(mEnv.ph, PROGRESS_WALLPOST);

			// fall back to a private message when the wall post was not made
			boolean sent = postToWallInBg(api, previewBytes, message, mEnv.ph, mEnv.ci);
			if (!sent) {
				BcTaskHelper.handleProgress(mEnv.ph, PROGRESS_SENDMESSAGE);
				sent = sendMessageInBg(api, previewBytes, message, mEnv.ph, mEnv.ci);
			}

			Bundle result = new Bundle();
			// Success only when the wall post or the message was sent; cancellation stops both.
			result.putBoolean("BcService.success", sent);
			return result;

		} finally {
			mStorage.close();
		}
	}

	private boolean postToWallInBg(Api api, byte[] previewBytes, String message,
			Listeners.IListenerInt ph, ICancelledInfo ci)
			throws BcTaskException {
		try {
			if (BcTaskHelper.isCancelled(ci)) {
				return false;
			}
			BcTaskHelper.handleProgress(ph, PROGRESS_WALLPOST + 10);
			// First the Api gives an upload address for the target's wall, then the JPEG bytes are
			// sent there as photo.jpg; the JSON reply supplies the server, photo and hash values
			// the save call needs.
			String server_ref = api.photosGetWallUploadServer(mVkTargetUserId, null);
			String upRes = new String(Downloader.download(server_ref, previewBytes, "photo", "photo.jpg"));
			JSONObject upRes_json = new JSONObject(upRes);
			String upload_server = upRes_json.getString("server");
			String photo_data = upRes_json.getString("photo");
			String hash = upRes_json.getString("hash");

			if (BcTaskHelper.isCancelled(ci)) {
				return false;
			}
			BcTaskHelper.handleProgress(ph, PROGRESS_WALLPOST + 40);

			ArrayList<Photo> photos = api.saveWallPhoto(upload_server, photo_data, hash,
					mVkTargetUserId, null);

			// An empty save result returns false, so execute goes on to the message path.
			if (photos.size() <= 0) {
				return false;
			}

			Photo photo = photos.get(0);
			// The attachment string joins owner id and photo id: owner 12 and photo 34 give
			// photo12_34.
			String photo_attach = "photo" + photo.owner_id + "_" + photo.pid;
			ArrayList<String> attachments = new ArrayList<String>();
			attachments.add(photo_attach);

			if (BcTaskHelper.isCancelled(ci)) {
				return false;
			}	
			BcTaskHelper.handleProgress(ph, PROGRESS_WALLPOST + 70);
			api.createWallPost(mVkTargetUserId, message, attachments, null, false, false, false,
					null, null, null, null);
			return true;
		} catch (KException e) {
			// The sign of the error code is dropped before it is compared.
			int code = Math.abs(e.error_code);

			// codes 214 and 7 mean the wall post is not allowed
			if (code != 214 && code != 7) {
				Log.w(this.getClass(), e);
				throw new BcTaskException(ERRTYPE_VK_ERROR, e.getMessage(), e);
			}

			// Only these two codes end quietly with false, letting execute try the message; any
			// other Api code aborts the whole task.
			return false;
		} catch (Exception e) {
			// Every other failure, including JSON parsing and the photo upload, is reported as the
			// network type.
			throw new BcTaskException("BcTaskException.network", e.getMessage(), e);
		}
	}

	private boolean sendMessageInBg(Api api, byte[] previewBytes, String message,
			Listeners.IListenerInt ph, ICancelledInfo ci) throws BcTaskException {
		try {
			if (BcTaskHelper.isCancelled(ci)) {
				return false;
			}	
			BcTaskHelper.handleProgress(ph, PROGRESS_SENDMESSAGE + 10);
			// Same steps as the wall path, but the upload address and save call are for messages
			// and take no user id.
			String server_ref = api.photosGetMessagesUploadServer();
			String upRes = new String(Downloader.download(server_ref, previewBytes, "photo", "photo.jpg"));
			JSONObject upRes_json = new JSONObject(upRes);
			String upload_server = upRes_json.getString("server");
			String photo_data = upRes_json.getString("photo");
			String hash = upRes_json.getString("hash");

			if (BcTaskHelper.isCancelled(ci)) {
				return false;
			}
			BcTaskHelper.handleProgress(ph, PROGRESS_SENDMESSAGE + 40);

			ArrayList<Photo> photos = api.saveMessagesPhoto(upload_server, photo_data, hash);

			if (photos.size() <= 0) {
				return false;
			}

			Photo photo = photos.get(0);
			String photo_attach = "photo" + photo.owner_id + "_" + photo.pid;
			ArrayList<String> attachments = new ArrayList<String>();
			attachments.add(photo_attach);

			// The last check sits right before sending, so a cancel after the photo is saved still
			// stops the message.
			if (BcTaskHelper.isCancelled(ci)) {
				return false;
			}	
			BcTaskHelper.handleProgress(ph, PROGRESS_SENDMESSAGE + 70);
			api.sendMessage(mVkTargetUserId,
					0L, message,
					null,
					null,
					attachments,
					null,
					null,
					null,
					null
			);
			return true;
		} catch (KException e) {
			int code = Math.abs(e.error_code);

			// Here code 7 does not end quietly, since no further fallback exists; it becomes its
			// own error type.
			if (code == 7) {
				throw new BcTaskException(ERRTYPE_VK_ACTION_DISABLED, e.getMessage(), e);
			} else {
				Log.w(this.getClass(), e);
				throw new BcTaskException(ERRTYPE_VK_ERROR, e.getMessage(), e);
			}
		} catch (Exception e) {
			throw new BcTaskException("BcTaskException.network", e.getMessage(), e);
		}
	}
}
