/*
 * Loads slow data for list positions one at a time, in the order they were asked for. pushOrder
 * queues a position unless it is already queued or loading, and an urgent push starts loading at
 * once. load takes the head of the list, marks it current and passes a callback to the
 * IBgDownloader. onLoaded clears the current state, tells an external handler (if set) whether it
 * succeeded, and moves on to the next position. close only stops new loads from starting; a load
 * already running still finishes.
 */
package org.valterio.tool.lists2;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners.IListenerBoolean;
import org.valterio.tool.events.Listeners.IListenerInt;

/**
 * - Class used in purpose of slow download data in background with
 *   more faster pick out urgent position
 */
public class LoadingQueue {
	/**
	 * loadSlowData must end by calling queuesHandler.handle (true if data arrived); until then
	 * mIsLoading stays true and no other position loads.
	 */
	public interface IBgDownloader {
		void loadSlowData(int position, @Nonnull IListenerBoolean queuesHandler);
		void cancelLoadingSlowData();
	}
	
	/**
	 * -1 means nothing is loading; otherwise the position is with the downloader, and pushOrder
	 * will not queue it again.
	 */
	private int mCurrentLoadingPosition = -1;
	private boolean mIsLoading = false;
	private boolean mIsClosed = false;

	@Nonnull
	private IBgDownloader mBgDownloader;

	@Nonnull
	private List<Integer> mLoadingQueue = new ArrayList<Integer>();
	@Nullable
	private IListenerInt mExternalOnLoadHandler;
	@Nullable
	private IListenerInt mExternalOnFailureHandler;
			
	
	public LoadingQueue(@Nonnull IBgDownloader bgDownloader) {
		mBgDownloader = bgDownloader;
	}
	
	public void close() {
		mIsClosed = true;
	}
	
	public void open() {
		mIsClosed = false;
	}
	
	public void stopLoad() {
		if (mIsLoading) {
			mBgDownloader.cancelLoadingSlowData();
			mCurrentLoadingPosition = -1;
			mIsLoading = false;
		}
	}

	public void startLoad() {
		if (!mIsLoading)
			load();
	}
	
	public void resetQueue() {
		mLoadingQueue.clear();
	}
	
	/**
	 * Duplicates are ignored, so pushing 5 twice leaves one order. A non-urgent order waits for
	 * the running load to finish or for startLoad.
	 */
	public void pushOrder(int position, boolean asUrgent) {
		if (mLoadingQueue.indexOf(position) == -1)
			if (mCurrentLoadingPosition != position)
				mLoadingQueue.add(position);
		
		if (asUrgent)
			startLoad();
	}

	/**
	 * The cast picks remove(Object) instead of remove(index). Returns false for the position now
	 * loading, and that load goes on.
	 */
	public boolean popOrder(int position) {
		return mLoadingQueue.remove((Integer) position);
	}
			
	private void load() {
		if ((!mIsLoading) && (!mLoadingQueue.isEmpty()) && (!mIsClosed)) {
			mIsLoading = true;
			int position = mLoadingQueue.remove(0);
			mCurrentLoadingPosition = position;
			mBgDownloader.loadSlowData(position, new IListenerBoolean(){

				@Override
				public void handle(boolean isData) {
					onLoaded(isData);
					
				}});
		}
	}
	
	/**
	 * State is cleared before the handler runs, so the handler can push orders; load then chains
	 * to the next position.
	 */
	private void onLoaded(boolean isData) {
		assert mIsLoading;
		assert mCurrentLoadingPosition != -1;

		mIsLoading = false;
		int loadedPosition = mCurrentLoadingPosition;
		mCurrentLoadingPosition = -1;

		handleWithHandler((isData ? mExternalOnLoadHandler : mExternalOnFailureHandler), loadedPosition);
			
		load();
	}

	private static void handleWithHandler(@Nullable IListenerInt handler, int position) {
		if (handler != null)
			handler.handle(position);
	}
}
