/*
 * Opens one daily graffiti by server id. Storage holds the info of one daily graffiti. If its id
 * matches, the stored actions are returned. Otherwise the file is downloaded, decoded into storage
 * and the info is read again. The result bundle carries the actions bytes plus the info as a
 * nested bundle, which extractActions and extractLgInfo read back.
 */
package com.veltania.lg.daily;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.veltania.lg.R;
import com.veltania.lg.daily.helpers.InAppDataJava;
import com.veltania.lg.daily.helpers.InternetToLocalDecoding;
import com.veltania.lg.daily.helpers.StorageHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.bcops.BcTaskHelper;
import org.valterio.velo.bcops.simple.IBcTask;
import org.valterio.tool.cast.NonnullableCasts;
import org.valterio.tool.errors.OmRuntimeException;
import org.valterio.tool.log.Log;
import org.valterio.velo.net.Network;

public class OpenDailyLgTask implements IBcTask {

	private static final String BF_ACTIONS = "actions";
	private static final String BF_INFO = "info";
	private static final String BF_SERVER_URL = "serverUrl";
	private static final String BF_SERVER_ID = "serverId";

	@Nonnull
	public static Intent createIntent(@Nonnull String serverId, @Nonnull String serverUrl) {
		final Intent intent = new Intent();
		intent.putExtra(BF_SERVER_ID, serverId);
		intent.putExtra(BF_SERVER_URL, serverUrl);
		return intent;
	}

	@Nullable
	public static byte[] extractActions(@Nullable Bundle bundle) {
		return (bundle == null) ? null : bundle.getByteArray(BF_ACTIONS);
	}

	@Nullable
	public static InAppDataJava.LgInfo extractLgInfo(@Nullable Bundle b) {
		final InAppDataJava.LgInfo ret;
		Bundle bundle;
		if (b == null) {
			bundle = null;
		} else {
			// The info is a nested bundle under the info key. GetDailyInfoTask instead returns the
			// info bundle itself, so each task needs its own extractor.
			bundle = b.getBundle(BF_INFO);
		}
		if (bundle == null) {
			ret = null;
		} else {
			ret = StorageHelper.extractInfoFromBundle(bundle);
		}
		return ret;
	}


	/**
	 * <p>Download actions and meta data. If action is already cached than take from cache.
	 * Else download to cache.
	 *
	 * <p>First of all we should check wether we have this action in cache.
	 * We think that if server id of downloaded graffity equals to stored then we
	 * have it in cache. It is no real cache, but it is enough for the moment.
	 */
	@Override
	@Nullable
	public Bundle execute(@Nonnull BcTaskEnv env) {
		Bundle b;
		b = null;
		final Bundle extras = env.extras;

		final String serverId = (extras == null) ? null
				: extras.getString(BF_SERVER_ID);
		final String serverUrl = (extras == null) ? null
				: extras.getString(BF_SERVER_URL);


		// Without both an id and a URL, no work is done and null is returned.
		if (serverId != null && serverUrl != null) {
			try {
				InAppDataJava.LgInfo info = StorageHelper.getDailyLgInfo(env.context);
				if (info == null || !serverId.equals(info.serverId)) {
					// Stored info for another graffiti is dropped, so its actions can never be
					// returned for this id.
					info = null;
					// When offline, a toast is shown and the result stays null.
					if (!BcTaskHelper.isNetworkAvailable(env.context)) {
						final String msg = env.context.getString(R.string.dialogShareError_NoInternetMessage);
						if (msg != null) {
							env.bcToaster.showToast(msg);
						} else {
							Log.e("\"No Internet message\" was nul because of some unknown and very strange reason");
						}
					} else {
						downloadAndSaveDailyLg(env, serverId, serverUrl);
						// Reread after saving. A failed save leaves this null, or pointing at
						// another id, which the id check below does not return.
						info = StorageHelper.getDailyLgInfo(env.context);
					}
				}
				if (info != null && serverId.equals(info.serverId)) {
					byte[] actions;
					actions = StorageHelper.getDailyActionsFile(env.context);
					b = new Bundle();
					b.putByteArray(BF_ACTIONS, actions);
					Bundle infoBundle = StorageHelper.packInfoToBundle(info);
					b.putBundle(BF_INFO, infoBundle);
				}
			} catch (StorageHelper.WtfException e) {
				Log.e("Errod during opening DailyLg", e);
				throw new OmRuntimeException("Errod during opening DailyLg", e);
			}
		}
		return b;
	}

	/**
	 * Reads the whole download into memory, then decodes it inside the storage writer. Storage
	 * errors become a toast and are not rethrown, so the caller sees them only through the id
	 * check after rereading.
	 */
	public static void downloadAndSaveDailyLg(@Nonnull final BcTaskEnv env, @Nonnull final String serverId
			, @Nonnull String serverUrl) {
		try {
			InputStream is;
			final Resources res = env.context.getResources();
			is = Network.download(res, R.raw.ca_store, serverUrl);
			byte[] bytes = Network.readBytesAndCloseStream(is);
			final ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			StorageHelper.saveDailyLg(env.context, new StorageHelper.ILocalWriter() {
				@Override
				@Nullable
				public InAppDataJava.LgInfo writeToOutputStream(@Nonnull OutputStream osActions,
						@Nonnull OutputStream osAddons)
								throws IOException {
					InAppDataJava.LgInfo info = InternetToLocalDecoding.decodeFromLgToLocal(
							bis, osActions, osAddons);
					if (info != null) {
						// The decoded info is rebuilt with the requested server id, so the id
						// check in execute matches after the save.
						info = new InAppDataJava.LgInfo(serverId, info.actionsNumber, info.speed
								, info.size.w, info.size.h, info.rotationIndex);
					}
					return info;
				}
			});
		} catch (StorageHelper.WtfException e) {
			Log.e("Can't save graffiti", e);
			env.bcToaster.showToast(NonnullableCasts.getStringOrEmpty(
					env.context.getString(R.string.dialogError_OpeningError)));
		}
	}
}
