/*
 * Background task that reads the stored daily graffiti info and returns it packed into a bundle.
 * extractLgInfo unpacks that bundle on the caller's side. The task needs no extras.
 */
package com.veltania.lg.daily;

import android.content.Intent;
import android.os.Bundle;

import com.veltania.lg.daily.helpers.InAppDataJava;
import com.veltania.lg.daily.helpers.StorageHelper;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.velo.bcops.simple.IBcTask;
import org.valterio.tool.errors.OmRuntimeException;
import org.valterio.tool.log.Log;

public class GetDailyInfoTask implements IBcTask {

	@Nonnull
	public static Intent createIntent() {
		return new Intent();
	}

	@Nullable
	public static InAppDataJava.LgInfo extractLgInfo(@Nullable Bundle b) {
		final InAppDataJava.LgInfo l;
		// A null result, meaning no stored info, gives null.
		if (b == null) {
			l = null;
		} else {
			l = StorageHelper.extractInfoFromBundle(b);
		}
		return l;
	}

	@Override
	@Nullable
	public Bundle execute(@Nonnull BcTaskEnv env) {
		final Bundle b;
		InAppDataJava.LgInfo l;
		try {
			l = StorageHelper.getDailyLgInfo(env.context);
			if (l == null) {
				b = null;
			} else {
				b = StorageHelper.packInfoToBundle(l);
			}
		} catch (StorageHelper.WtfException e) {
			Log.e("Errod during opening DailyLg", e);
			throw new OmRuntimeException("Errod during opening DailyLg", e);
		}
		return b;
	}
}
