/*
 * Runs a guide copy in the background and returns the new id. If the task was cancelled, the
 * finished copy is deleted and -1 is returned instead.
 */
package com.veltania.lg.edit;

import com.veltania.lg.app.services2.LgSyncTask;
import com.veltania.lg.app.storage.IBlockGuideStorage;
import com.veltania.tools.events.Dispatchers;

import javax.annotation.Nonnull;

public class CopyLgTask extends LgSyncTask<Long, Long> {
	private long mLgId;
	private IBlockGuideStorage mStorage;

	public CopyLgTask(IBlockGuideStorage storage, long lgId) {
		mLgId = lgId;
		mStorage = storage;
	}
	@Nonnull
	@Override
	public Long execute() throws Exception {
		return execute(mLgId);
	}
	@Nonnull
	@Override
	protected Long processInBg(Long lgId) throws Exception {
		long copiedId = mStorage.copyLg(lgId, this);
		// Cancellation is checked only after copyLg returns, so a cancelled run still makes a full
		// copy before deleting it.
		if (isCancelled()) {
			acceptCancel();
			mStorage.deleteLg(copiedId);
			return Dispatchers.getNonnulLong(-1L);
		}
		else
			return Dispatchers.getNonnulLong(copiedId);
	}

}
