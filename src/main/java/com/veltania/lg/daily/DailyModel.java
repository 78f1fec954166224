/*
 * Keeps the daily graffiti list and loads both the list and its preview bitmaps through the
 * background connector. The list is held as a DailySource of triples: a DailyLg, its decoded
 * bitmap and its raw image bytes. List requests run as LoadDailyListTask, one at a time, tracked
 * by mListTaskId. Each finished request builds a new DailySource, and old bitmaps and bytes are
 * carried over where possible. The nested Downloader supplies bitmaps to the source, either by
 * decoding cached bytes on an AsyncTask or by starting a LoadBitmapTask. close cancels pending
 * work, and any callback that arrives after it is dropped.
 */
package com.veltania.lg.daily;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;

import com.veltania.lg.app.tools.LoadBitmapTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.bcops.IBcConnector;
import org.valterio.velo.events.PairListeners;
import org.valterio.tool.events.Listeners.IListener;
import org.valterio.tool.events.Listeners.IListenerVoid;
import org.valterio.velo.lists.ILoadingQueue;
import org.valterio.velo.lists.ISlowSource;
import org.valterio.velo.lists.TrippleSource;
import org.valterio.tool.log.Log;

/** Loads daily graffiti lists and their preview bitmaps
 *  through the background connector.
 */
public class DailyModel {


	/**
	 * Page size sent as the count of each list request, so each request asks for 10 items.
	 */
	private static final int DEFAULT_GRAFFITIES_NUMBER = 10;
	/**
	 * Passed to every DailySource as its limit on loaded bitmaps.
	 */
	private static final int MAX_CACHED_BITMAPS_NUMBER = 10;

	@Nonnull
	private final IBcConnector bcConnector;
	/**
	 * Id of the running list task, or null when none is running. Both download methods check it,
	 * so a second request is ignored while one is in flight.
	 */
	private String mListTaskId;

	@Nonnull
	private DailySource source;
	@Nonnull
	private final Downloader downloader;

	private final int width;

	public DailyModel(@Nonnull IBcConnector bcConnector, int width) {
		super();
		this.bcConnector = bcConnector;
		downloader = new Downloader(bcConnector);
		this.width = width;
		// The source starts empty, so getSource never returns null before the first load.
		source = new DailySource(new ArrayList<TrippleSource.Tripple<DailyLg, Bitmap, byte[]>>()
				, downloader
				, MAX_CACHED_BITMAPS_NUMBER);
	}

	/** does nothing if load task was already started */
	public void downloadDailyLgsList(@Nullable final IListenerVoid listener) {
		if (mListTaskId == null) {
			// Offset 0 asks for the newest page. The result replaces the list instead of extending
			// it.
			Intent intent = LoadDailyListTask.createIntent(0, DEFAULT_GRAFFITIES_NUMBER, width);
			mListTaskId = bcConnector.startTypicalTask(LoadDailyListTask.class, intent, new IListener<Bundle>(){
				@Override
				public void handle(@Nullable Bundle value) {
					// Cleared before the result is handled, so the listener can start the next
					// request at once.
					mListTaskId = null;
					onDailyLgListFinish(value);
					if (listener != null) {
						listener.handle();
					}
				}}
			);
		}
	}

	public void downloadOldDailyLgs(@Nullable final IListenerVoid listener) {
		if (mListTaskId == null) {
			// The offset is the current length. With 10 items loaded, the request asks for offset
			// 10 and count 10.
			Intent intent = LoadDailyListTask.createIntent(source.getLenght(),
					DEFAULT_GRAFFITIES_NUMBER, width);
			mListTaskId = bcConnector.startTypicalTask(LoadDailyListTask.class, intent, new IListener<Bundle>(){
				@Override
				public void handle(@Nullable Bundle value) {
					mListTaskId = null;
					onOldDailyLgFinish(value);
					if (listener != null) {
						listener.handle();
					}
				}}
			);
		}
	}

	@Nonnull
	public ISlowSource<DailyLg, Bitmap> getSource() {
		return source;
	}

	/**
	 * Drops a running list request, closes the current source, then destroys the downloader so
	 * late callbacks are ignored.
	 */
	public void close() {
		if (mListTaskId != null) {
			bcConnector.unsubscribeTask(mListTaskId);
			mListTaskId = null;
		}
		source.close();
		downloader.destroy();
	}

	private void onOldDailyLgFinish(Bundle result) {
		final List<DailyLg> dailyLgs = LoadDailyListTask.parseResult(result);
		if (dailyLgs != null) {
			List<TrippleSource.Tripple<DailyLg, Bitmap, byte[]>> items;
			TrippleSource.Tripple<DailyLg, Bitmap, byte[]> item;
			items = new ArrayList<>();
			// The existing triples are copied whole, so the bitmaps and bytes that are already
			// loaded stay in use.
			final int wasSize = source.getLenght();
			DailyLg dailyLg;
			for (int i=0;i<wasSize; i++) {
				item = source.getTripple(i);
				items.add(item);
			}
			// With an empty list nothing is appended, so a first page has to come from
			// downloadDailyLgsList.
			if (wasSize > 0) {
				TrippleSource.Tripple<DailyLg, Bitmap, byte[]> lastItem = source.getTripple(wasSize - 1);
				final int len = dailyLgs.size();
				for (int i = 0; i < len; i++) {
					dailyLg = dailyLgs.get(i);
					if (dailyLg != null) {
						// Only items dated strictly before the last kept item are appended, which
						// drops any overlap with the page already held. If the last kept item has
						// date D, an incoming item with date D is skipped.
						if (lastItem.quick.date.compareTo(dailyLg.date) > 0) {
							items.add(new TrippleSource.Tripple<DailyLg, Bitmap, byte[]>(dailyLg, null, null));
						}
					}
				}
			}
			// The merged list becomes a new source. From now on getSource returns this one.
			source = new DailySource(items, downloader, MAX_CACHED_BITMAPS_NUMBER);
		}
	}

	/**
	 * Merges a fresh first page with the old list and keeps the bitmaps of matching dates. The
	 * walk relies on both lists being newest first. For example, with old dates C,B,A and new
	 * dates C,A: C matches old C and reuses its bitmap. The walk then stops at B, because B is
	 * older than C. For A, old B is newer than A, so its bitmap is recycled, and old A matches and
	 * is reused.
	 */
	private void onDailyLgListFinish(Bundle result) {
		final List<DailyLg> dailyLgs = LoadDailyListTask.parseResult(result);
		if (dailyLgs != null) {
			List<TrippleSource.Tripple<DailyLg, Bitmap, byte[]>> items;
			items = new ArrayList<>();

			// we should re-use old bitmaps, otherwise all bitmaps
			// will be reloaded
			int oldIndex = 0;
			int oldSize = source.getLenght();
			for (DailyLg diaLg : dailyLgs) {
				if (diaLg != null) {
					// search in old list for item with same date
					Bitmap slowItem = null;
					byte[] slowSmallItem = null;
					for (; oldIndex < oldSize; oldIndex++) {
						final int cmp = source.getItem(oldIndex).quick.date.compareTo(diaLg.date);
						if (cmp >= 0) {
							TrippleSource.Tripple<DailyLg, Bitmap, byte[]> oldItem = source.getTripple(oldIndex);
							if (cmp == 0) {
								slowItem = oldItem.slow;
								slowSmallItem = oldItem.slowSmall;
							} else {
								final Bitmap bt = oldItem.slow;
								if (bt != null) {
									bt.recycle();
								}
							}
						} else {
							break;
						}
					}
					items.add(new TrippleSource.Tripple<DailyLg, Bitmap, byte[]>(diaLg, slowItem, slowSmallItem));
				}
			}

			// cleanup haven't used yet old bitmaps
			for (; oldIndex < oldSize; oldIndex++) {
				final Bitmap bt = source.getItem(oldIndex).slow;
				if (bt != null) {
					bt.recycle();
				}
			}
			source = new DailySource(items, downloader, MAX_CACHED_BITMAPS_NUMBER);
		}
	}

	// ******************************************************
	// ******************************************************
	// ************  IMPLEMENTATION  ************************
	// ******************************************************
	private static class Downloader implements ILoadingQueue.IBgDownloader<DailySource.DailySlowParam, Pair<Bitmap, byte[]>> {
		@Nullable
		private String mImageLoadingTaskId;
		@Nonnull
		private final IBcConnector mBcConnector;

		/**
		 * Set once by destroy and never cleared. Both callbacks check it before calling the
		 * handler.
		 */
		private boolean mIsDestroyed;

		Downloader(@Nonnull IBcConnector bcConnector) {
			super();
			this.mBcConnector = bcConnector;
		}

		public void destroy() {
			if (mImageLoadingTaskId != null) {
				mBcConnector.cancelTask(mImageLoadingTaskId);
				mBcConnector.unsubscribeTask(mImageLoadingTaskId);
				mImageLoadingTaskId = null;
			}
			mIsDestroyed = true;
		}

		@Override
		public void loadSlowData(@Nonnull DailySource.DailySlowParam param,
				@Nonnull final PairListeners.IListenerBooleanObject<Pair<Bitmap, byte[]>> handler) {

			// Any earlier bitmap task is cancelled and unsubscribed, so at most one download
			// callback stays subscribed.
			if (mImageLoadingTaskId != null) {
				Log.wtf("Must not be here. There must be bug in SlowSource.");
				// Only one task at one momemt.
				mBcConnector.cancelTask(mImageLoadingTaskId);
				mBcConnector.unsubscribeTask(mImageLoadingTaskId);
			}

			// Cached bytes take precedence over the URL. When bytes exist, no network request is
			// made.
			if (param.bytes != null) {
				// decode cached bytes in background
				final AsyncTask<byte[], Void, Pair<Bitmap, byte[]>> task = new AsyncTask<byte[], Void, Pair<Bitmap, byte[]>>() {
					@Override
					protected Pair<Bitmap, byte[]> doInBackground(byte[]... params) {
						final byte[] bytes = params[0];
						Pair<Bitmap, byte[]> slow;
						if (bytes != null) {
							try {
								Bitmap slowBt = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
								slow = new Pair<>(slowBt, bytes);
							} catch (final OutOfMemoryError e) {
								Log.w("Can't decode bitmap");
								slow = new Pair<>(null, bytes);
							}
						} else {
							slow = null;
						}
						return slow;
					}

					@Override
					protected void onPostExecute(Pair<Bitmap, byte[]> slow) {
						if (mIsDestroyed) {
							Log.w("Get to NewsModel.Downloader.onImageLoad after destroying. Howewer I supposed we can't be here at this moment");
						} else {
							handler.handle(slow != null, slow);
						}
					}
				};
				// From Honeycomb on, plain execute runs tasks one after another. The thread pool
				// executor lets several decodes run in parallel.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					@SuppressLint("NewApi")
					final Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
					task.executeOnExecutor(executor, param.bytes);
				} else {
					task.execute(param.bytes);
				}
			} else {
				// download preview by url
				final String previewUrl = param.url;
				final Intent intent = LoadBitmapTask.createIntent(previewUrl);
				mImageLoadingTaskId = mBcConnector.startTypicalTask(LoadBitmapTask.class, intent, new IListener<Bundle>() {
					@Override
					public void handle(@Nullable Bundle result) {
						if (mIsDestroyed) {
							Log.w("Get to NewsModel.Downloader.onImageLoad after destroying. Howewer I supposed we can't be here at this moment");
						} else {
							// Cleared before the handler runs, so the handler may start the next
							// load without tripping the check above.
							mImageLoadingTaskId = null;
							final byte[] bytes = LoadBitmapTask.extractBytesFromResult(result);
							// Missing bytes are reported as failure. If the bytes exist but cannot
							// be decoded, decodeByteArray yields a null bitmap, which is still
							// reported as success.
							if (bytes == null) {
								handler.handle(false, null);
							} else {
								Bitmap bt = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
								final Pair<Bitmap, byte[]> slow = new Pair<>(bt, bytes);
								handler.handle(true, slow);
							}
						}
					}});
			}
		}

		@Override
		public void cancelLoadingSlowData() {
			// After destroy this does nothing, because destroy has already cancelled the task and
			// cleared the id.
			if (!mIsDestroyed && mImageLoadingTaskId != null) {
				mBcConnector.cancelTask(mImageLoadingTaskId);
				mBcConnector.unsubscribeTask(mImageLoadingTaskId);
				mImageLoadingTaskId = null;
			}
		}

	}
}
