package com.veltania.lg.activities.base;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import javax.annotation.Nonnull;

import org.valterio.tool.events.Listeners;

/**
 * A mode of a guide screen (editor, player): GuideActivity builds it once the guide is loaded and
 * hands it the screen's lifecycle, back presses and menu.
 */
public interface IMode {
	void activate();
	void deactivate();
	boolean isModified();
	View getMainView();
	long getLgId();
	void onConfigurationChanged(Configuration newConfig);
	/**
	 * Returns false when the mode handled the press itself; otherwise the mode calls
	 * forwardListener when the screen may close.
	 */
	boolean onBackPressed(Listeners.IListenerVoid forwardListener);
	void onPause();
	void onStop();
	void onDestroy();
	boolean onCreateOptionsMenu(Menu menu, MenuInflater inflater);
	boolean onOptionsItemSelected(MenuItem item);
	void onMenuOpened();

	interface IModeListener {
		/**
		 * Compared by identity: means the whole view.
		 */
		@Nonnull Rect EMPTY_RECT = new Rect();

		void onPostDelay(@Nonnull Runnable r, long msc);
		void onLGModified(@Nonnull Rect modified);
		void callInvalidate(@Nonnull Rect invalidate);
	}
}
