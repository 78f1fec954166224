/*
 * Keeps one slot per position holding a slow item and its status, and feeds positions to a
 * LoadingQueue whose downloader calls the abstract loadSlowData. A subclass reports each result
 * through onSlowDataLoaded, which stores the item, marks it LOADED, notifies the listener and
 * appends the position to mLoadedIndexes. Callers ask for data with startLoadSlowData and give it
 * back with releaseSlowData. Released items stay cached until clearReleased, recycleFrontPartly or
 * close destroys them through destroySlowItem. The arrays start at length zero, so no position is
 * accepted until refreshSlowItemsAndDispatchEvent sizes them from getLenght.
 */
package org.valterio.tool.lists2;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners.IListenerBoolean;
import org.valterio.tool.events.Listeners.IListenerInt;
import org.valterio.tool.events.Listeners.IListenerVoid;

/**
 * - Intended for preparing slow data in advance, before use.
 */
public abstract class SlowSource implements ISlowSource {
	/**
	 * A null status means no data and no order; RELEASED items still hold data but may be
	 * destroyed.
	 */
	private enum SlowStatus {
		LOADING,
		LOADED,
		RELEASED
	}
	
	@Nonnull
	private Object[] mSlowItems = new Object[0];
	@Nonnull
	private SlowStatus[] mSlowStatuses = new SlowStatus[0];
	/**
	 * Positions in the order their data arrived, oldest first; recycleFrontPartly frees from the
	 * front.
	 */
	@Nonnull
	private List<Integer> mLoadedIndexes = new ArrayList<Integer>();
	
	/**
	 * Set together with mCurrentLoadingQueuesHandler when the downloader starts a load, and reset
	 * to -1 when its result arrives or it is cancelled.
	 */
	private int mCurrentLoadingPosition = -1;
	
	@Nullable
	private IListenerInt mSlowDataLoadedHandler;
	@Nullable
	private IListenerVoid mRefreshHandler;
	
	@Nullable
	private IListenerBoolean mCurrentLoadingQueuesHandler;
	
	@Nonnull
	private LoadingQueue mLoadingQueue =
		new LoadingQueue(new LoadingQueue.IBgDownloader() {

			@Override
			public void loadSlowData(int position,
					@Nonnull IListenerBoolean queuesHandler) {
				if (!mIsDestroyed) {
					assert mCurrentLoadingQueuesHandler == null;
					assert mCurrentLoadingPosition == -1;
					mCurrentLoadingQueuesHandler = queuesHandler;
					mCurrentLoadingPosition = position;
					SlowSource.this.loadSlowData(position);
				}
			}

			@Override
			public void cancelLoadingSlowData() {
				if (!mIsDestroyed) {
					SlowSource.this.cancelLoadingSlowData();
					mCurrentLoadingQueuesHandler = null;
					mCurrentLoadingPosition = -1;
				}
			}
		});
	
	private boolean mIsDestroyed;
	
	protected abstract void loadSlowData(int position);
	
	protected abstract void cancelLoadingSlowData();
	
	protected abstract void destroySlowItem(@Nonnull Object slowItem);
	
	/**
	 * Only RELEASED slots are emptied; LOADED items are kept.
	 */
	@Override
	public void clearReleased() {
		for (int i = 0; i < mSlowStatuses.length; i++)
			if (mSlowStatuses[i] == SlowStatus.RELEASED) {
				Object item = mSlowItems[i];
				assert item != null;
				destroySlowItem(item);
				mSlowItems[i] = null;
				mSlowStatuses[i] = null;
			}
	}
	
	/**
	 * Loads are cancelled before the queue is closed. After that, startLoadSlowData still queues
	 * orders but starts nothing until open.
	 */
	@Override
	public void close() {
		stopLoadAndResetQueue();
		clearReleased();
		mLoadingQueue.close();
	}

	@Override
	public void open() {
		mLoadingQueue.open();
	}

	/**
	 * After this, results that arrive late are destroyed in onSlowDataLoaded and are not stored.
	 */
	public void destroy() {
		close();
		clearSlowItems();
		mIsDestroyed = true;
	}
	
	/**
	 * Moving a position to the end puts it last in line for recycleFrontPartly; unknown positions
	 * are ignored.
	 */
	public void postponeRecycling(int position) {
		if (mLoadedIndexes.remove((Integer) position))
			mLoadedIndexes.add(position);
	}

	public void setOnRefreshListener(@Nullable IListenerVoid handler) {
		mRefreshHandler = handler;
	}
	
	@Override
	public void setOnSlowDataLoadedListener(@Nullable IListenerInt handler) {
		mSlowDataLoadedHandler = handler;
	}
	
	@Override
	@Nullable
	public Object getSlowItem(int position) {
		return mSlowItems[position];
	}

	/**
	 * With the item cached, it is marked LOADED, the listener fires at once and the method returns
	 * true. With no item and no order, it is marked LOADING and an urgent order is pushed; the
	 * listener fires later. If it is already LOADING, or the position is out of range, nothing
	 * happens.
	 */
	@Override
	public boolean startLoadSlowData(int position) {
		boolean isLoaded = false;
		if (isCorrectPos(position))
			if (mSlowItems[position] != null) {
				isLoaded = true;
				mSlowStatuses[position] = SlowStatus.LOADED;
				dispatchSlowDataLoaded(position);
			} else {
				if (mSlowStatuses[position] != SlowStatus.LOADING) {
					mSlowStatuses[position] = SlowStatus.LOADING;
					mLoadingQueue.pushOrder(position, true);
				}
			}
		return isLoaded;
	}

	/**
	 * A released item keeps its data for reuse. A waiting order is withdrawn and its status
	 * cleared, but the position now loading stays LOADING because popOrder returns false for it.
	 */
	@Override
	public void releaseSlowData(int position) {
		if (isCorrectPos(position))
			if (mSlowItems[position] != null)
				mSlowStatuses[position] = SlowStatus.RELEASED;
			else
				if ((mSlowStatuses[position] == SlowStatus.LOADING) && 
						mLoadingQueue.popOrder(position))
					
					mSlowStatuses[position] = null;
	}

	/**
	 * Example: maxSize 2, list [4,7,9], 4 LOADED and 7 RELEASED: 4 is skipped, 7 is destroyed, the
	 * list becomes [4,9] and the loop stops.
	 */
	protected void recycleFrontPartly(int maxSize) {
		int i = 0;
		while ((mLoadedIndexes.size() > maxSize) && (i < mLoadedIndexes.size())) {
			Integer pos = mLoadedIndexes.get(i);
			if (mSlowStatuses[pos] == SlowStatus.RELEASED) {
				mLoadedIndexes.remove(i);
				Object slowItem = mSlowItems[pos];
				assert slowItem != null;
				destroySlowItem(slowItem);
				mSlowItems[pos] = null;
				mSlowStatuses[pos] = null;
			} else {
				i++;
			}
		}
	}
	
	/**
	 * A null slowItem means the load failed and the position is left with no status.
	 */
	protected void onSlowDataLoaded(Object slowItem) {
		if ((!mIsDestroyed) && (mCurrentLoadingPosition != -1)) {
			// Copied and cleared before handle, because handle runs LoadingQueue.onLoaded, which
			// may start the next load at once and set these fields again.
			IListenerBoolean handler = mCurrentLoadingQueuesHandler;
			int position = mCurrentLoadingPosition;
			mCurrentLoadingQueuesHandler = null;
			mCurrentLoadingPosition = -1;
			if (handler != null)
				handler.handle(slowItem != null);
			
			if (slowItem == null)
				mSlowStatuses[position] = null;
			else {
				// Destroys any older item in the slot and drops the position from mLoadedIndexes,
				// so the add below leaves no duplicate.
				clearSlowItem(position);
				mSlowItems[position] = slowItem;
				mSlowStatuses[position] = SlowStatus.LOADED;
				dispatchSlowDataLoaded(position);
				mLoadedIndexes.add(position);
			}
		} else
			if (slowItem != null)
				destroySlowItem(slowItem);
	}
	
	/**
	 * Drops all orders and items, then sizes fresh arrays (all statuses null) from getLenght
	 * before the refresh listener runs.
	 */
	protected void refreshSlowItemsAndDispatchEvent() {
		mLoadingQueue.stopLoad();
		mLoadingQueue.resetQueue();
		
		clearSlowItems();
		mSlowItems = new Object[getLenght()];
		mSlowStatuses = new SlowStatus[mSlowItems.length];
		
		if (mRefreshHandler != null)
			mRefreshHandler.handle();
	}

	/**
	 * Example: length 6, delete {1,4}: items 0, 2..3 and 5 are copied into [0,2,3,5], and loaded
	 * position 5 becomes 3 because two deleted positions lie below it.
	 */
	@Override
	public void deleteSelection(@Nonnull SortedSet<Integer> itemsPosSelectedForDelete) {
		int selectedSize = itemsPosSelectedForDelete.size();
		if (selectedSize > 0) {
			// Loads stop first, since a position in flight would point at a shifted slot.
			stopLoadAndResetQueue();
			
			int prevNullIndexFrom = 0;
			int prevNullIndexTo = 0;
			Object[] items = new Object[mSlowItems.length - selectedSize];
			SlowStatus[] statuses = new SlowStatus[mSlowItems.length - selectedSize];
			
			// destroy deleted items and copy the kept intervals between them into the new arrays
			for (Integer delPos: itemsPosSelectedForDelete) {
				Object slowItem = mSlowItems[delPos];
				// an item deleted before its slow data came has none to destroy
				if (slowItem != null)
					destroySlowItem(slowItem);
				mLoadedIndexes.remove(delPos);
				
				int nullInterval = delPos - prevNullIndexFrom;
				System.arraycopy(mSlowItems, prevNullIndexFrom, items, prevNullIndexTo, nullInterval);
				System.arraycopy(mSlowStatuses, prevNullIndexFrom, statuses, prevNullIndexTo, nullInterval);
				prevNullIndexTo += nullInterval; 
				prevNullIndexFrom = delPos + 1; 
			}
			// kept loaded items move down by the count of deleted positions before them
			for (int i = 0; i < mLoadedIndexes.size(); i++)
				mLoadedIndexes.set(i, mLoadedIndexes.get(i) - itemsPosSelectedForDelete.headSet(mLoadedIndexes.get(i)).size());
			System.arraycopy(mSlowItems, prevNullIndexFrom, items, prevNullIndexTo, mSlowItems.length - prevNullIndexFrom);
			System.arraycopy(mSlowStatuses, prevNullIndexFrom, statuses, prevNullIndexTo, mSlowStatuses.length - prevNullIndexFrom);
			
			mSlowItems = items;
			mSlowStatuses = statuses;
		}
	}

	private void clearSlowItems() {
		for (int i = 0; i < mSlowItems.length; i++)
			clearSlowItem(i);
	}

	private void clearSlowItem(int position) {
		Object slowItem = mSlowItems[position];
		if (slowItem != null) {
			destroySlowItem(slowItem);
			mSlowItems[position] = null;
		}
		// be careful setted just now mSlowItems[position] isn't into mLoadedIndexes
		mLoadedIndexes.remove((Integer) position);
	}

	private void dispatchSlowDataLoaded(int position) {
		if (mSlowDataLoadedHandler != null)
			mSlowDataLoadedHandler.handle(position);
	}

	/**
	 * Checked against the array, so a position counts only after a refresh has sized it.
	 */
	private boolean isCorrectPos(int position) {
		return ((position >= 0) && (position < mSlowItems.length));
	}

	/**
	 * The current fields are cleared here too, since stopLoad calls the downloader's cancel only
	 * while a load is running.
	 */
	private void stopLoadAndResetQueue() {
		mLoadingQueue.stopLoad();
		mLoadingQueue.resetQueue();
		mCurrentLoadingPosition = -1;
		mCurrentLoadingQueuesHandler = null;
		// the orders are dropped, so these positions must be ordered again when asked for
		for (int i = 0; i < mSlowStatuses.length; i++)
			if (mSlowStatuses[i] == SlowStatus.LOADING)
				mSlowStatuses[i] = null;
	}
}
