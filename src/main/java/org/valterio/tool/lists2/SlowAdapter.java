package org.valterio.tool.lists2;

import android.content.Context;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;

/**
 * Adapter whose rows show quick data at once and slow data when it arrives: it remembers which
 * position each row view shows, releases a position's slow data when its view is reused for
 * another, and updates the views of a position whose slow data was loaded.
 */
public abstract class SlowAdapter extends KeepViewAdapter {
	/**
	 * Weak keys: the map keeps no row view alive.
	 */
	@Nonnull
	private final Map<View, Integer> mViewPositions = new WeakHashMap<View, Integer>();

	protected SlowAdapter(@Nonnull Context context) {
		super(context);
	}

	@Override
	protected void fillViewByData(@Nonnull View view, int position) {
		// Recorded before filling, so slow data that is already there and reported at once finds
		// this view.
		Integer old = mViewPositions.put(view, position);
		// The old position is released only when no other row still shows it.
		if (old != null && old != position && !mViewPositions.containsValue(old)) {
			releaseSlowData(old);
		}
		fillViewWithoutSlowData(view, position);
	}

	/**
	 * Updates the row views that show this position.
	 */
	protected void onSlowDataLoaded(int position) {
		for (Map.Entry<View, Integer> entry : mViewPositions.entrySet()) {
			if (entry.getValue() == position) {
				updateViewBySlowData(entry.getKey(), position);
			}
		}
	}

	/**
	 * The source's data was replaced and its slow data dropped: the rows' positions no longer
	 * apply, so they are forgotten and the list redrawn.
	 */
	protected void onSourceRefreshed() {
		mViewPositions.clear();
		notifyDataSetChanged();
	}

	/**
	 * Releases the slow data of every shown position and forgets the rows (e.g. when the data
	 * behind them is replaced).
	 */
	protected void releaseAllSlowData() {
		// A position shown by two rows is released once per row.
		for (Integer position : mViewPositions.values()) {
			releaseSlowData(position);
		}
		mViewPositions.clear();
	}

	protected abstract void fillViewWithoutSlowData(@Nonnull View view, int position);

	protected abstract void releaseSlowData(int position);

	protected abstract void updateViewBySlowData(@Nonnull View view, int position);
}
