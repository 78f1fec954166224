/*
 * Packs daily graffiti info into an intent under the info key, in the same bundle form the other
 * tasks use. execute returns null and yields no result.
 */
package com.veltania.lg.daily;

import android.content.Intent;
import android.os.Bundle;

import com.veltania.lg.daily.helpers.InAppDataJava;
import com.veltania.lg.daily.helpers.StorageHelper;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.velo.bcops.simple.IBcTask;

/** UpdateLgInfoTask. Update daily graffiti info.
 */
public class UpdateLgInfoTask implements IBcTask {

	private static final String BF_INFO = "info";

	@Nonnull
	public static Intent createIntent(@Nonnull InAppDataJava.LgInfo lgInfo) {
		final Intent intent = new Intent();
		intent.putExtra(BF_INFO, StorageHelper.packInfoToBundle(lgInfo));
		return intent;
	}

	@Override
	@Nullable
	public Bundle execute(@Nonnull BcTaskEnv env) {
		return null;
	}
}
