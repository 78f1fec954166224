package org.valterio.tool.activity;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners.IListener;

/**
 * Starts activities for a result under its own request codes; the activity passes its results
 * to onActivityResult, which calls the handler given for that code.
 */
public class ForResultStarter implements IForResultStarter {
	/**
	 * Codes count up from 0x4000 and each start takes a new one, so two pending requests never
	 * share a handler.
	 */
	private static final int FIRST_REQUEST_CODE = 0x4000;

	@Nonnull
	private final Activity mActivity;
	@Nonnull
	private final SparseArray<IListener<Intent>> mHandlers = new SparseArray<IListener<Intent>>();
	private int mNextCode = FIRST_REQUEST_CODE;

	public ForResultStarter(@Nonnull Activity activity) {
		mActivity = activity;
	}

	@Override
	public void startForResult(@Nonnull Intent intent, @Nullable IListener<Intent> handler) {
		int code = mNextCode++;
		// A null handler is still registered, so its result is consumed and reported as handled.
		mHandlers.put(code, handler);
		mActivity.startActivityForResult(intent, code);
	}

	/**
	 * @return true when the request code was one of this starter's
	 */
	public boolean onActivityResult(int reqCode, @Nullable Intent data) {
		int index = mHandlers.indexOfKey(reqCode);
		if (index < 0) {
			return false;
		}
		IListener<Intent> handler = mHandlers.valueAt(index);
		// Each code is answered only once: the entry is removed before the handler runs.
		mHandlers.removeAt(index);
		if (handler != null) {
			handler.handle(data);
		}
		return true;
	}

	/**
	 * Drops the handlers, so results that arrive later are not handled here.
	 */
	public void destroy() {
		mHandlers.clear();
	}
}
