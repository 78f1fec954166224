/*
 * Shows short toasts by posting each message to the supplied handler, where a nested runnable
 * displays it with the stored context.
 */
package org.valterio.tool.bcops;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import javax.annotation.Nonnull;

public class BcToaster implements IBcToaster {
	@Nonnull
	private Context mContext;

	@Nonnull
	private Handler mMainThreadHandler;

	public BcToaster(@Nonnull Context context, @Nonnull Handler mth) {
		mContext = context;
		mMainThreadHandler = mth;
	}

	@Override
	public void showToast(@Nonnull String msg) {
		// Each call posts a new runnable, so the toast appears later in the handler's queue order
		// rather than during this call.
		mMainThreadHandler.post(
			new BcToasterRunnable(mContext, msg));
	}

	private static class BcToasterRunnable implements Runnable {
		@Nonnull
		private String mMsg;

		@Nonnull
		private Context mContext;

		private BcToasterRunnable(@Nonnull Context context, @Nonnull String msg) {
			mMsg = msg;
			mContext = context;
		}

		@Override
		public void run() {
			Toast.makeText(mContext, mMsg, Toast.LENGTH_SHORT).show();
		}
	}
}
