/*
 * Null-tolerant static helpers for tasks: a connectivity check through the system
 * ConnectivityManager, and progress and cancellation calls that do nothing or answer false when no
 * handler is given.
 */
package org.valterio.tool.bcops;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners.IListenerInt;

/**
 * Small helpers for tasks: the env's progress handler and cancel info may be null.
 */
public final class BcTaskHelper {
	public static boolean isNetworkAvailable(@Nonnull Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager or no active network counts as offline, and so does a
		// network that exists but is not yet connected.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void handleProgress(@Nullable IListenerInt ph, int progress) {
		if (ph != null) {
			ph.handle(progress);
		}
	}

	public static boolean isCancelled(@Nullable ICancelledInfo ci) {
		return ci != null && ci.isCancelled();
	}

	private BcTaskHelper() {}
}
