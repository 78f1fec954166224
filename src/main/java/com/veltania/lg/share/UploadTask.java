/*
 * Uploads one stored item in the background and returns its server id in a bundle under
 * "lgServerId", with the storage opened before and closed after. An item that already has a server
 * id is returned with no network work. Otherwise the item is encoded, a JPEG preview is made from
 * its stored bitmap, both are posted with user fields, the id from the JSON answer is saved and
 * collected logs are sent. Failures become BcTaskException types the activity maps to alerts.
 */
package com.veltania.lg.share;

import android.content.Intent;
import android.os.Bundle;

import com.veltania.lg.app.ApiHelper;
import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app.EncodeValues;
import com.veltania.lg.app.Values;
import com.veltania.lg.app.graphics.ConstBitmapCanvas;
import com.veltania.lg.app.graphics.IStorableCanvas;
import com.veltania.lg.app.graphics.ScaleBitmapCanvas;
import com.veltania.lg.app.loader.Downloader;
import com.veltania.lg.app.loader.DownloaderException;
import com.veltania.lg.app.storage.ByteBuffer;
import com.veltania.lg.app.storage.EncodingUtils;
import com.veltania.lg.app.storage.IBlockGuideStorage;
import com.veltania.lg.app.storage.StorageException;
import com.veltania.lg.app.storage.model.LGBase;
import com.veltania.lg.log.NetLog;
import com.veltania.tools.errors.OutOfMemoryException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;
import org.valterio.tool.bcops.BcTaskException;
import org.valterio.tool.bcops.BcTaskHelper;
import org.valterio.tool.bcops.IBcTask;
import org.valterio.tool.bcops.ICancelledInfo;
import org.valterio.tool.events.Listeners;
import org.valterio.tool.log.Log;
import org.valterio.tool.log.StdLog;

public class UploadTask implements IBcTask {
	public final static int PROGRESS_ENCODE = 256;
	public final static int PROGRESS_UPLOAD = 512;


	private IShareEnv mShEnI;
	private IShareStorage mStorage;
	private long mLgId;
	private IBcTask.BcTaskEnv mEnv;
	/**
	 * Holds the scaled preview this task created so recyclePreviewIfNecessary can free it; stays
	 * null when the original canvas was small enough.
	 */
	private ScaleBitmapCanvas mCreatedCanvas = null;

	@Nonnull
	public static Intent createIntent(long lgId) {
		Intent intent = new Intent();
		intent.putExtra("lgId", lgId);
		return intent;
	}

	@Override
	public void init(@Nonnull BcTaskEnv env) {
		Bundle extras = env.extras;
		mEnv = env;
		if (extras != null) {
			// Missing extras leave mLgId at the field default of 0, not -1.
			mLgId = extras.getLong("lgId", -1);
		}

		mShEnI = new AppAgent(env.context);
		mStorage = mShEnI.getDbStorage();
	}

	@Override
	public Bundle execute() throws BcTaskException {
		try {
			mStorage.open();
		} catch (StorageException e) {
			Log.w(this.getClass(), e);
			// When opening fails the finally below is never entered, so close is not called for
			// storage that never opened.
			throw new BcTaskException("BcTaskException.database", e.getMessage(), e);
		}
		try {
			String lgServerId = executeAndGetServerId(mLgId, mEnv.ph, mEnv.ci);
			// A null return means no id was obtained without an exception; if it reaches
			// UploadBaseActivity as null, that activity shows the internal-error alert.
			if (lgServerId == null)
				return null;
			Bundle result = new Bundle();
			result.putString("lgServerId", lgServerId);
			
			return result;
		} finally {
			mStorage.close();
		}
	}

    /**
     * Hook for subclasses to add fields to the upload post; it runs after the standard fields, so
     * a key put here replaces one of them.
     */
    protected void putAdditionalParams(Map<String, String> httpParams, IShareEnv shareEnv) {
    }

    protected String getUploadUrl(IShareEnv shareEnv) {
        return shareEnv.getUploadUrl();
    }

	protected AuthorInfo getAuthorInfo(IShareEnv shareEnv) {
		return shareEnv.getAuthorInfo();
	}

	/** Hook for subclasses reading more of the upload answer's "response" object. */
	protected void doSomethingMoreWithJson(JSONObject root) throws JSONException {
	}

	private String executeAndGetServerId(long lgId, Listeners.IListenerInt pl, ICancelledInfo ci)
			throws BcTaskException {
		BcTaskHelper.handleProgress(pl, PROGRESS_ENCODE);
		IBlockGuideStorage.LgData lgData =	mStorage.getLgDataByLgId(lgId);
		
		String lgServerId;
		
		// A stored id means the item was uploaded before, so it is returned with no network check,
		// encoding or log sending.
		if (isId(lgData.serverId)) {
			lgServerId = lgData.serverId;
		} else {
			if (!BcTaskHelper.isNetworkAvailable(mEnv.context)) {
				throw new BcTaskException("BcTaskException.noInternet");
			}

			try {
				String platformId = ApiHelper.getUserId(mShEnI);
				// Without a user id the task ends with a null result rather than an error.
				if (platformId == null) {
					return null;
				}			
				
				ByteBuffer encodedLG = encode(lgData, pl);
				
				LGBase lgone = new LGBase(new String(lgData.internalAddons));				
				IStorableCanvas canv = new ConstBitmapCanvas(mStorage.getBitmapByLgId(lgId), lgone.getRotationIndex());
				
				BcTaskHelper.handleProgress(pl, PROGRESS_UPLOAD);
				lgServerId = upload(encodedLG,canv,platformId,lgData);
				
				if (!isId(lgServerId)) {
					return null;
				}
				
				// Logs go only after a fresh upload; sendLog catches its own network failure, so
				// it can't turn a finished upload into an error.
				sendLog(platformId);
			} catch (ApiHelper.ApiHelperException e) {
				// Network and IO failures become the network type, which the activity shows as a
				// connection error; API and JSON failures become the generic type.
				throw new BcTaskException("BcTaskException.other", e.getMessage(), e);
			} catch (DownloaderException e) {
				throw new BcTaskException("BcTaskException.network", e.getMessage(), e);
			} catch (JSONException e) {
				throw new BcTaskException("BcTaskException.other", e.getMessage(), e);
			} catch (IOException e) {
				throw new BcTaskException("BcTaskException.network", e.getMessage(), e);
			}
		}
		return lgServerId;
	}

	private IStorableCanvas getEnoughSmallCanvas(IStorableCanvas original) throws OutOfMemoryException {
		int ow = original.getWidth();
		int oh = original.getHeight();
		float maxSize = Values.MAX_UPLOAD_PREVIEW_SIZE_PX;
		// The larger ratio to the size limit sets one scale for both sides, keeping the aspect
		// ratio: with a limit of 500, a 1000x600 canvas gives max 2 and a 500x300 preview at scale
		// 0.5; a 400x300 canvas gives 0.8 and is returned as is.
		float max = Math.max(ow / maxSize, oh / maxSize);
		if (max <= 1) {
			return original;
		} else {
			int nw = (int) (ow / max);
			int nh = (int) (oh / max);
			ScaleBitmapCanvas result = new ScaleBitmapCanvas(nw, nh, Integer.valueOf(Values.J_DEFAULT_COLOR));
			result.setScale(1f / max, 1f / max);
			result.appendLGCanvas(original);
			mCreatedCanvas = result;
			return result;
		}
	}

	public ByteBuffer encode(IBlockGuideStorage.LgData lgData, Listeners.IListenerInt pl) throws IOException {
		LGBase lgone = new LGBase(new String(lgData.internalAddons));
		// Only items not marked external get the current author's info written into their addons
		// before encoding.
		if (!lgData.isExternal) {
			changeGraffitiInfo(lgone);	
		}
		
		String header = EncodeValues.getVersionPrefix(mShEnI.getAppVersion());
		ByteBuffer internalAddonsBuffer = new ByteBuffer();
		lgone.appendInternalAddons(internalAddonsBuffer);
		ByteBuffer actionsBuffer = mStorage.encodeActions(lgData.lgId, pl);
		ByteBuffer	encodedBuffer = EncodeValues.getEncoded(header, actionsBuffer, internalAddonsBuffer.getBytes());
		
		return encodedBuffer;
	}
	
	protected void changeGraffitiInfo(LGBase lgo) {
		AuthorInfo authInfo = getAuthorInfo(mShEnI);
		lgo.setAuthorInfo(authInfo.authorId, authInfo.platformAuthorId, authInfo.platformId, authInfo.name);		
	}

	private String upload(ByteBuffer encodedLG, IStorableCanvas canvas, String platformId, IBlockGuideStorage.LgData lgData) throws DownloaderException, JSONException {
		// A null buffer or canvas gives a null id, which executeAndGetServerId treats as no
		// upload.
		if (encodedLG != null && canvas != null) {
			String serverId = null;
			IStorableCanvas enoughSmallFrame = null;
			try {
				enoughSmallFrame = getEnoughSmallCanvas(canvas);
			} catch (OutOfMemoryException e) {
				// Running out of memory while scaling ends the upload quietly with a null id
				// rather than an error.
				return null;
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			enoughSmallFrame.saveJPG(baos);
			// Freed as soon as the JPEG bytes are in the stream, before the base64 step and the
			// network post.
			recyclePreviewIfNecessary();
			byte[] jpgPreview = baos.toByteArray();
			String previewEncoded = EncodingUtils.convertBytesToString(EncodingUtils.encodeByBase64(jpgPreview));
			long frames = lgData.length;
			Map<String, String> httpParams = new HashMap<String, String>();
			httpParams.put("graffiti", encodedLG.toString());
			httpParams.put("preview", previewEncoded);
			httpParams.put("preview_type", "jpg");
			httpParams.put("frames", Long.toString(frames));
			httpParams.put("platform_id", platformId);
			httpParams.put("uid", mShEnI.getUserHash());
			putAdditionalParams(httpParams, mShEnI);

			byte[] downloadedBytes = Downloader.download(mShEnI.getResources(),
					mShEnI.getSslStoreId(), getUploadUrl(mShEnI), httpParams);
			
			String downloaded = new String(downloadedBytes);
			JSONObject jo = new JSONObject(downloaded);
			// The answer must hold a "response" object with a "gid" string; a missing key throws
			// JSONException, which becomes the generic error type, and nothing is saved.
			serverId = jo.getJSONObject("response").getString("gid");
			doSomethingMoreWithJson(jo.getJSONObject("response"));
			// Saving the id lets a later run take the already-uploaded branch instead of posting
			// again.
			mStorage.setServerId(lgData.lgId, serverId);
			
			return serverId;
		} else {
			return null;
		}
	}

	private void sendLog(String platformId) {
		NetLog.ILogStorage lc = mShEnI.getLogStorage();
		if (lc != null) {
			byte[] logs = lc.getAllLogs();
			if (logs != null) {
				Map<String, String> httpParams = new HashMap<String, String>();
				httpParams.put("text", EncodingUtils.convertBytesToString(EncodingUtils.encodeByBase64(logs)));
				httpParams.put("platform_id", platformId);
				httpParams.put("uid", mShEnI.getUserHash());
				
				try {
					Downloader.download(mShEnI.getResources(),
	                mShEnI.getSslStoreId(), mShEnI.getLogUrl(), httpParams);
					// Logs are cleared only after the post returns without an exception, so a
					// failed send keeps them for the next upload.
					lc.clearLogs();
				} catch (DownloaderException e) {
					android.util.Log.w(StdLog.LOG_ID, "Can't send logs to the LiveGraffiti server");
					Log.w(this.getClass(), "Can't send logs to the LiveGraffiti server", e);
				}
                
			}
		}
	}

	private void recyclePreviewIfNecessary() {
		if (mCreatedCanvas != null) {
			mCreatedCanvas.recycle();
			mCreatedCanvas = null;
		}
	}

	private static boolean isId(String id) {
		return id != null && id.length() > 0;
	}

}
