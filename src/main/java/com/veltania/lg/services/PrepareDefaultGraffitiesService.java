/*
 * Loads three bundled graffiti resources into the database the first time an intent is handled
 * while the app agent's loaded flag is unset. It opens the storage, shows a progress dialog, and
 * saves each raw resource through ResourceHelper with a cancel check that never cancels. It then
 * hides the dialog, closes the storage and sets the flag. An open failure returns before the flag
 * is set, so a later intent tries again; a failure while saving is only logged, and the flag is
 * still set.
 */
package com.veltania.lg.services;

import android.app.IntentService;
import android.content.Intent;

import com.veltania.lg.R;
import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app.storage.AsDbStorage;
import com.veltania.lg.app.storage.ResourceHelper;
import com.veltania.lg.app.storage.StorageException;

import org.valterio.tool.bcops.ICancelledInfo;
import org.valterio.tool.log.Log;

public class PrepareDefaultGraffitiesService extends IntentService {
	private AppAgent mAppAgent;
	
	public PrepareDefaultGraffitiesService() {
		super("PrepareDefaultGraffitiesService"); //$NON-NLS-1$
	}

	@Override
	public void onCreate() {
		// The agent is built before the base onCreate, so it is ready when onHandleIntent runs.
		mAppAgent = new AppAgent(this);
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!mAppAgent.wereDefaultGraffitiesLoaded()) {
			try {
				mAppAgent.getDbStorage().open();
			}
			catch (StorageException oops) {
				Log.w(getClass() , "Can't open DB to load default graffities", oops); //$NON-NLS-1$
				return;
			}

			final String mes = getResources().getString(R.string.gallery_InitDefaultGraffities);
			mAppAgent.showProgressDialog(null, mes, true);
			
			// isCancelled always returns false, so none of the saves stops early.
			final ICancelledInfo ci = new ICancelledInfo() {
				@Override
				public boolean isCancelled() {
					return false;
				}
			};
			try {
				AsDbStorage st = mAppAgent.getDbStorage();
				ResourceHelper rh = new ResourceHelper(st, this, 100);
				rh.saveToStorage(R.raw.defaultlg_iloveyou, null, ci);
				rh.saveToStorage(R.raw.defaultlg_kotik, null, ci);
				rh.saveToStorage(R.raw.defaultlg_spongebob, null, ci);
			}
			catch(Throwable oops) {
				Log.w(getClass(), "Error during loading Default graffities", oops); //$NON-NLS-1$
			}
			mAppAgent.hideProgressDialog();
			mAppAgent.getDbStorage().close();
			mAppAgent.setDefaultGraffitiesLoaded(true);
		}
	}

}
