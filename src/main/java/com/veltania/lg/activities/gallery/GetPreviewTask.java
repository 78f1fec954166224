/*
 * Background task that opens the database, reads the stored bitmap bytes for one action block id,
 * and returns them under "bitmapBytes" for GallerySource to decode.
 */
package com.veltania.lg.activities.gallery;

import android.content.Intent;
import android.os.Bundle;

import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app.storage.IGalleryStorage;
import com.veltania.lg.app.storage.StorageException;

import javax.annotation.Nonnull;

import org.valterio.tool.bcops.IBcTask;

public class GetPreviewTask implements IBcTask {
	private BcTaskEnv mEnv;
	private long mActId;

	@Nonnull
	public static Intent createIntent(long actId) {
		Intent intent = new Intent();
		intent.putExtra("actionBlockId", actId);
		return intent;
	}
	
	@Override
	public void init(@Nonnull BcTaskEnv env) {
		Bundle extras = env.extras;
		// Without extras the id is -1, and the lookup runs with that value.
		mActId = (extras != null) ? extras.getLong("actionBlockId") : -1;
		mEnv = env;
	}
	
	@Override
	public Bundle execute() throws Exception {
		IGalleryStorage storage = new AppAgent(mEnv.context).getDbStorage();
		try {
			storage.open();
		} catch (StorageException e) {
			return null;
		}
		byte[] data;
		try {
			data = storage.getBitmapBytesByActId(mActId);
		}
		finally {
			storage.close();
		}
		
		Bundle bundle = new Bundle();
		bundle.putByteArray("bitmapBytes", data);
		return bundle;
	}

}
