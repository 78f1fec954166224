package org.valterio.velo.lists;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners.IListenerInt;
import org.valterio.velo.events.PairListeners.IListenerBooleanObject;

/**
 * Slow source whose items hold three parts: the quick one, the slow one (loaded on demand, e.g. a
 * bitmap) and a small form of the slow one that is kept to load it again cheaply (e.g. its
 * bytes). One position loads at a time, in the order asked. Slow parts of released positions
 * are destroyed, oldest loaded first, while more than maxLoadedCount are loaded.
 */
public abstract class TrippleSource<Quick, Slow, SlowSmall, SlowParam> implements ISlowSource<Quick, Slow> {
	/**
	 * slowSmall outlives the release of slow and is passed to getSlowParam to load slow again.
	 */
	public static class Tripple<Quick, Slow, SlowSmall> extends ISlowSource.Item<Quick, Slow> {
		@Nullable
		public SlowSmall slowSmall;

		public Tripple(@Nonnull Quick quick, @Nullable Slow slow, @Nullable SlowSmall slowSmall) {
			super(quick, slow);
			this.slowSmall = slowSmall;
		}
	}

	@Nonnull
	private final List<Tripple<Quick, Slow, SlowSmall>> mItems;
	@Nonnull
	private final ILoadingQueue.IBgDownloader<SlowParam, Pair<Slow, SlowSmall>> mDownloader;
	/**
	 * Loaded slow parts beyond this count are destroyed once their positions are released. In-use
	 * ones are kept even past it.
	 */
	private final int mMaxLoadedCount;

	/** positions waiting to load, first asked first */
	@Nonnull
	private final List<Integer> mQueue = new ArrayList<Integer>();
	/** positions asked for and not released */
	@Nonnull
	private final Set<Integer> mInUse = new HashSet<Integer>();
	/** positions whose slow part is loaded, oldest first */
	@Nonnull
	private final List<Integer> mLoaded = new ArrayList<Integer>();
	/**
	 * -1 when nothing is loading; at most one load runs at a time.
	 */
	private int mLoadingPosition = -1;
	/** tells the handler of the current load from those of cancelled ones */
	private int mLoadNumber;
	private boolean mIsClosed;
	@Nullable
	private IListenerInt mListener;

	public TrippleSource(@Nonnull Collection<Tripple<Quick, Slow, SlowSmall>> items,
			@Nonnull ILoadingQueue.IBgDownloader<SlowParam, Pair<Slow, SlowSmall>> downloader,
			int maxLoadedCount) {
		mItems = new ArrayList<Tripple<Quick, Slow, SlowSmall>>(items);
		mDownloader = downloader;
		mMaxLoadedCount = maxLoadedCount;
		// Items given with slow already set count as loaded, oldest first in list order.
		for (int i = 0; i < mItems.size(); i++) {
			if (mItems.get(i).slow != null) {
				mLoaded.add(i);
			}
		}
	}

	protected abstract long getItemId(@Nonnull Quick quick, int position);

	@Nonnull
	protected abstract SlowParam getSlowParam(@Nonnull Quick quick, @Nullable SlowSmall slowSmall, int position);

	protected abstract void destroyQuickItem(@Nonnull Quick quick);

	protected abstract void destroySlowItem(@Nonnull Slow slow);

	protected abstract void destroySlowSmallItem(@Nonnull SlowSmall slowSmall);

	@Override
	public int getLenght() {
		return mItems.size();
	}

	@Nonnull
	@Override
	public Tripple<Quick, Slow, SlowSmall> getItem(int position) {
		return mItems.get(position);
	}

	@Nonnull
	public Tripple<Quick, Slow, SlowSmall> getTripple(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return getItemId(mItems.get(position).quick, position);
	}

	@Override
	public void setOnSlowDataLoadedListener(@Nullable IListenerInt listener) {
		mListener = listener;
	}

	@Override
	public boolean startLoadSlowData(int position) {
		mInUse.add(position);
		// Already loaded: the listener is told at once and nothing is queued.
		if (mItems.get(position).slow != null) {
			dispatchLoaded(position);
			return true;
		}
		// A position that is already loading or waiting is not queued twice.
		if (position != mLoadingPosition && !mQueue.contains(position)) {
			mQueue.add(position);
		}
		loadNext();
		return false;
	}

	/**
	 * A waiting or running load of the position is cancelled; loaded data stays until the limit
	 * needs its room.
	 */
	@Override
	public void releaseSlowData(int position) {
		mInUse.remove(position);
		// The cast makes remove take the value, not the index.
		mQueue.remove((Integer) position);
		if (position == mLoadingPosition) {
			mLoadingPosition = -1;
			// A result of the cancelled load no longer matches this number and is destroyed when
			// it arrives.
			mLoadNumber++;
			mDownloader.cancelLoadingSlowData();
			loadNext();
		}
		recycleReleased();
	}

	/**
	 * Stops loading and destroys every item; results that arrive later are destroyed too.
	 */
	@Override
	public void close() {
		if (mLoadingPosition != -1) {
			mLoadingPosition = -1;
			mLoadNumber++;
			mDownloader.cancelLoadingSlowData();
		}
		mQueue.clear();
		// From here on loadNext does nothing, and every late result counts as stale.
		mIsClosed = true;
		for (Tripple<Quick, Slow, SlowSmall> t : mItems) {
			destroyQuickItem(t.quick);
			if (t.slow != null) {
				destroySlowItem(t.slow);
				t.slow = null;
			}
			if (t.slowSmall != null) {
				destroySlowSmallItem(t.slowSmall);
				t.slowSmall = null;
			}
		}
		mLoaded.clear();
	}

	private void loadNext() {
		if (mIsClosed || mLoadingPosition != -1 || mQueue.isEmpty()) {
			return;
		}
		// The first position asked for is loaded first.
		final int position = mQueue.remove(0);
		// The handler keeps this number; cancel and close bump the counter, so an old handler is
		// recognised.
		final int number = ++mLoadNumber;
		mLoadingPosition = position;
		Tripple<Quick, Slow, SlowSmall> t = mItems.get(position);
		mDownloader.loadSlowData(getSlowParam(t.quick, t.slowSmall, position),
				new IListenerBooleanObject<Pair<Slow, SlowSmall>>() {
					@Override
					public void handle(boolean isLoaded, @Nullable Pair<Slow, SlowSmall> slow) {
						// A failed load passes null, whatever the downloader gave.
						onLoaded(number, position, isLoaded ? slow : null);
					}
				});
	}

	private void onLoaded(int number, int position, @Nullable Pair<Slow, SlowSmall> slow) {
		// The result is stale when the source is closed or the load was cancelled or replaced.
		boolean isCurrent = !mIsClosed && number == mLoadNumber && position == mLoadingPosition;
		Tripple<Quick, Slow, SlowSmall> t = mItems.get(position);
		if (!isCurrent) {
			if (slow != null) {
				if (slow.first != null) {
					destroySlowItem(slow.first);
				}
				// A slowSmall that is the item's own object is kept; only a new one is destroyed.
				if (slow.second != null && slow.second != t.slowSmall) {
					destroySlowSmallItem(slow.second);
				}
			}
			return;
		}
		mLoadingPosition = -1;
		if (slow != null) {
			// A new small form replaces the old one, which is destroyed unless it is the same
			// object.
			if (slow.second != null && slow.second != t.slowSmall) {
				if (t.slowSmall != null) {
					destroySlowSmallItem(t.slowSmall);
				}
				t.slowSmall = slow.second;
			}
			// A failed load, or one with no slow part, adds nothing and is not queued again. Only
			// a later startLoadSlowData asks for it once more.
			if (slow.first != null) {
				t.slow = slow.first;
				mLoaded.add(position);
				dispatchLoaded(position);
				// This new loaded position may push the count over the limit.
				recycleReleased();
			}
		}
		// Runs after both success and failure, so the queue keeps moving.
		loadNext();
	}

	private void recycleReleased() {
		int i = 0;
		// Example: limit 2, loaded [5, 7, 9], 7 in use: 5 is destroyed and [7, 9] stays. If every
		// position is in use, the list stays over the limit.
		while (mLoaded.size() > mMaxLoadedCount && i < mLoaded.size()) {
			int position = mLoaded.get(i);
			if (mInUse.contains(position)) {
				i++;
			} else {
				// i stays the same, because the next entry moves into this index.
				mLoaded.remove(i);
				Tripple<Quick, Slow, SlowSmall> t = mItems.get(position);
				if (t.slow != null) {
					destroySlowItem(t.slow);
					t.slow = null;
				}
			}
		}
	}

	private void dispatchLoaded(int position) {
		if (mListener != null) {
			mListener.handle(position);
		}
	}
}
