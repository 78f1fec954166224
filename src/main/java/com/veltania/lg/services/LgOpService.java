/*
 * Runs graffiti operations in a background service. The static call helpers each put an Ops value
 * and one argument into an Intent, tag it with a fresh random operation id, start this service and
 * return that id. getTaskByIntent, overridden from OpService, reads the intent back and builds a
 * decode, download or copy task over the shared database storage. onCreate registers work with the
 * app killer and opens that storage, and onDestroy closes it and unregisters. Tasks are built only
 * while the storage is open.
 */
package com.veltania.lg.services;

import android.content.Context;
import android.content.Intent;

import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app.AppValues;
import com.veltania.lg.app.services2.LgSyncTask;
import com.veltania.lg.app.services2.OpService;
import com.veltania.lg.app.storage.AsDbStorage;
import com.veltania.lg.app.storage.StorageException;
import com.veltania.lg.download.DecodeTask;
import com.veltania.lg.download.DownloadTask;
import com.veltania.lg.edit.CopyLgTask;

import java.io.Serializable;
import java.util.UUID;

import org.valterio.tool.log.Log;

public class LgOpService extends OpService {
	/**
	 * Serializable so that an Ops value can travel as an Intent extra under the key "Op".
	 */
	public enum Ops implements Serializable {
		DECODE_LG,
		DOWNLOAD_LG,
		COPY_LG,
	};

	/**
	 * Extra keys for each operation's single argument; getTaskByIntent reads them back under the
	 * same names.
	 */
	public static final String IL_PATH = "Path";
	public static final String IL_LGID = "LgId";
	public static final String IL_SERVERID = "ServerId";

	public LgOpService() {
		super("LgOpService");
	}
	
	public static String callDecodeTask(String lgFilePath, Context context) {
		Intent intent = new Intent(context, LgOpService.class);
		intent.putExtra("Op", Ops.DECODE_LG);
		intent.putExtra(IL_PATH, lgFilePath);
		return startService(intent, context);
	}

	public static String callDownloadTask(String serverId, Context context) {
		Intent intent = new Intent(context, LgOpService.class);
		intent.putExtra("Op", Ops.DOWNLOAD_LG);
		intent.putExtra(IL_SERVERID, serverId);
		return startService(intent, context);
	}
	
	public static String callCopyTask(Long lgId, Context context) {
		Intent intent = new Intent(context, LgOpService.class);
		intent.putExtra("Op", Ops.COPY_LG);
		intent.putExtra(IL_LGID, lgId);
		return startService(intent, context);
	}	

	/**
	 * The same random UUID goes into the "OpId" extra and back to the caller, so one value names
	 * the started operation on both sides.
	 */
	private static String startService(Intent intent, Context context) {
		String opId = UUID.randomUUID().toString();
		intent.putExtra("OpId", opId);
		context.startService(intent);
		return opId;
	}

	@Override
	protected LgSyncTask<?, ?> getTaskByIntent(Intent intent) {
		// If onCreate could not open the storage, every intent yields no task.
		if (!mIsOpened) {
			return null;
		}
		LgSyncTask<?,?> task = null;
		// When the "Op" extra is absent, op is null and the method returns a null task.
		Ops op = (Ops) intent.getExtras().getSerializable("Op");
		if (op != null) {
			switch (op) {
			case DECODE_LG:
				String path = intent.getExtras().getString(IL_PATH);
				// A DECODE_LG intent without a path also yields no task.
				if (path != null) {
					task = new DecodeTask(path, mStorage, getResources(), AppValues.BLOCK_SIZE_LOAD, this);
				}
				break;
			case DOWNLOAD_LG:
				String serverId = intent.getExtras().getString(IL_SERVERID);
				task = new DownloadTask(serverId, mStorage, AppValues.BLOCK_SIZE_LOAD, mAppAgent);
				break;
			case COPY_LG:
				// Bundle.getLong returns 0 when the key is absent.
				long lgId = intent.getExtras().getLong(IL_LGID);
				task = new CopyLgTask(mStorage, lgId);
				break;
			}
		}
		return task;
	}

	/**
	 * Field initializers run during construction, before onCreate, so the agent and its storage
	 * object already exist when onCreate opens the storage.
	 */
	private AppAgent mAppAgent = new AppAgent(this);
	private AsDbStorage mStorage = mAppAgent.getDbStorage();
	/**
	 * Set only after a successful open and cleared in onDestroy; getTaskByIntent checks it before
	 * building any task.
	 */
	private boolean mIsOpened = false;
	private String mWorkId;
	
	@Override
	public void onCreate() {
		// Work is registered first here and unregistered last in onDestroy, so the registration
		// spans the whole service lifetime.
		mWorkId = mAppAgent.getAppKiller().registerWork();
		super.onCreate();
		try {
			mStorage.open();
			mIsOpened = true;
		}
		catch (StorageException error) {
			// The service keeps running with mIsOpened still false.
			Log.w(getClass(), "Open storage error", error); //$NON-NLS-1$
		}
	}

	@Override
	public void onDestroy() {
		mStorage.close();
		mIsOpened = false;
		super.onDestroy();
		mAppAgent.getAppKiller().unregisterWork(mWorkId);
	}
	
}
