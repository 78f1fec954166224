/*
 * Supplies a gallery list of ILgInfo records and lazily decoded preview bitmaps to the SlowSource
 * base. refreshList runs LoadListTask through the connector, and its result bundle replaces mLgs
 * in onRefreshListFinish. The base requests one preview at a time through loadSlowData.
 * GetPreviewTask returns image bytes, which createBitmap downsamples; the bitmap is then rotated
 * and handed back through super.onSlowDataLoaded. mCurrentLoadingTaskId and
 * mCurrentLoadingPosition track the single pending load, and destroy cancels pending tasks and
 * sets mIsDestroyed so that late callbacks are ignored.
 */
package com.veltania.lg.activities.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app.graphics.RotateBitmapTool;
import com.veltania.lg.app.storage.AsDbStorage;
import com.veltania.lg.app.storage.IGalleryStorage.ILgInfo;
import com.veltania.lg.download.DeleteTask;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.bcops.ErrorParcelable;
import org.valterio.tool.bcops.IBcConnector;
import org.valterio.tool.bcops.IBcTask;
import org.valterio.tool.events.Listeners;
import org.valterio.tool.lists2.ISource;
import org.valterio.tool.lists2.SlowSource;
import org.valterio.tool.log.Log;

class GallerySource extends SlowSource implements ISource {
	@Nonnull private IBcConnector mBcConnector; 
	private boolean mIsExternal = false;
	@Nullable
	private String mCurrentLoadingTaskId;
	@Nullable
	private String mLoadListTaskId;
	@Nonnull
	private List<ILgInfo> mLgs = new ArrayList<ILgInfo>();
	/**
	 * -1 means no preview load is pending; loadSlowData sets it, and finishing or cancelling the
	 * load resets it.
	 */
	private int mCurrentLoadingPosition = -1;
	private int mImageWidth;
	private int mImageHeight;
	/**
	 * Limit passed to recycleFrontPartly after each load. Each OutOfMemoryError halves it, for
	 * example 200 to 100 to 50, and nothing raises it again.
	 */
	private int mMaxLoadedSize = MAX_LOADED_SIZE;
	/**
	 * 16 KB scratch buffer reused by every decode through inTempStorage, so each decode does not
	 * allocate its own.
	 */
	private byte[] mBytes = new byte[16*1024];
	private boolean mIsDestroyed;
	private static final int MAX_LOADED_SIZE = 200;
	
	
	public GallerySource(@Nonnull IBcConnector bcConnector,
			boolean isExternal,
			int maxSizeLenght) {
		mBcConnector = bcConnector;
		mIsExternal = isExternal;
		// Both bounds get the same value, so previews are sampled to fit a square of this side.
		mImageWidth = maxSizeLenght;
		mImageHeight = maxSizeLenght;
	}
	
	public void refreshList() {
		mLoadListTaskId = mBcConnector.startTypicalTask(
				LoadListTask.class, 
				LoadListTask.createIntent(mIsExternal),
				new Listeners.IListener<Bundle>() {
					@Override
					public void handle(@Nullable Bundle data) {
						onRefreshListFinish(data);
					}
				});
	}
	
	@Override
	public void destroy() {
		// Both pending tasks are cancelled and unsubscribed before the list is cleared, so no
		// result is delivered into a destroyed source.
		if (mLoadListTaskId != null) {
			mBcConnector.cancelTask(mLoadListTaskId);
			mBcConnector.unsubscribeTask(mLoadListTaskId);
			mLoadListTaskId = null;
		}
		if (mCurrentLoadingTaskId != null) {
			mBcConnector.cancelTask(mCurrentLoadingTaskId);
			mBcConnector.unsubscribeTask(mCurrentLoadingTaskId);
			mCurrentLoadingTaskId = null;
		}
		mLgs.clear();
		mIsDestroyed = true;
		
		super.destroy();
	}
	
	@Override
	public void deleteSelection(@Nonnull SortedSet<Integer> selection) {
		if (selection.size() <= 0 || mIsDestroyed) return;
		super.deleteSelection(selection);
		
		// Selection indices refer to the list as it was before deletion. Entries are nulled rather
		// than removed so that later indices do not shift; the nulls are removed afterwards.
		for (Integer i: selection) {
			// The id string is parsed as a long, so a non-numeric id throws NumberFormatException
			// here.
			Intent deleteIntent = DeleteTask.createIntent(Long.parseLong(mLgs.get(i).getLgId()));
			mBcConnector.startTypicalTask(DeleteTask.class, deleteIntent, null);
			mLgs.set(i, null);
		}
		while (mLgs.remove(null)); 	// delete all null elements
	}
	
	public int getLenght() {
		return mLgs.size();
	}
	
	@Override
	@Nonnull
	public ILgInfo getItem(int position) {
		return mLgs.get(position);
	}
	
	/**
	 * The position doubles as the id, so an item's id changes when earlier items are deleted.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public Bitmap getSlowItem(int position) {
		return (Bitmap)super.getSlowItem(position);
	}

	@Override
	protected void destroySlowItem(@Nonnull Object slowItem) {
		Bitmap bitmap = (Bitmap)slowItem;
		// Called when the base drops a preview; the bitmap is unusable after recycle.
		bitmap.recycle();
	}
	
	@Override
	protected void loadSlowData(int position) {
		if (mIsDestroyed) return;
		// The base must finish or cancel the previous load before asking for another. These checks
		// run only when assertions are enabled.
		assert mCurrentLoadingTaskId == null;
		assert mCurrentLoadingPosition == -1;
		mCurrentLoadingPosition = position;
		Intent getPreviewIntent = GetPreviewTask.createIntent(mLgs.get(position).getAbId());
		mCurrentLoadingTaskId = mBcConnector.startTypicalTask(GetPreviewTask.class, getPreviewIntent, new Listeners.IListener<Bundle>() {
			@Override
			public void handle(@Nullable Bundle data) {
				onSlowDataLoaded(data);
			}
		});
	}	
	
	@Override
	protected void cancelLoadingSlowData() {	
		if (mCurrentLoadingTaskId != null) {
			mBcConnector.cancelTask(mCurrentLoadingTaskId);
			mBcConnector.unsubscribeTask(mCurrentLoadingTaskId);
			mCurrentLoadingTaskId = null;
			mCurrentLoadingPosition = -1;
		}
	}
	
	private void onRefreshListFinish(@Nullable Bundle data) {
		if (mIsDestroyed) return;
		mLoadListTaskId = null;
		if (data != null) {
			// If the bundle or its list is missing, the old list is kept, but slow items are still
			// refreshed.
			List<ILgInfo> list = data.getParcelableArrayList("lgsList");
			if (list != null) {
				mLgs = list;
				cleanLgsOfNulls();
			}
		}
		refreshSlowItemsAndDispatchEvent();
	}

	private void onSlowDataLoaded(@Nullable Bundle data) {
		// Cleared before the destroyed check so the finished task id is never cancelled later.
		mCurrentLoadingTaskId = null;
		if (mIsDestroyed) return;
		
		boolean success = false;
		// pos must still index the same record. This holds only if mLgs has not changed since
		// loadSlowData.
		int pos = mCurrentLoadingPosition;
		mCurrentLoadingPosition = -1;
		
		if (data != null) {
			try {
				byte[] bytes = data.getByteArray("bitmapBytes");
				Bitmap bitmap = (bytes == null) ? null : createBitmap(bytes);
					
				if (bitmap != null) {
					success = true;
					ILgInfo lg = mLgs.get(pos);
					int rotationIndex = lg.getRotationIndex();
					bitmap = RotateBitmapTool.getRotatedBitmap(bitmap, rotationIndex);
					super.onSlowDataLoaded(bitmap);
				}
			}
			catch (OutOfMemoryError e) {
				success = false;
				Log.w(getClass(), "Out of memory error in gallery", e);
				mMaxLoadedSize /= 2;
			}
			
			// A reported service error is only logged; success depends solely on whether a bitmap
			// was decoded.
			ErrorParcelable error = data.getParcelable("BcService.error");
			if (error != null) {
				Log.w(getClass(), "Error during loading bitmap from gallery", error);
			}
		}
		recycleFrontPartly(mMaxLoadedSize);
		// A failed load still reports null, so the base does not wait for this position forever.
		if (!success) {
			super.onSlowDataLoaded(null);
		}
	}
	
	private Bitmap createBitmap(byte[] bytes) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		float hP = (float) options.outHeight / mImageHeight; 
		float wP = (float) options.outWidth / mImageWidth;
		float p = Math.max(hP, wP);
		// Largest power of two not above p. For a 1600x1200 image with a side of 200: hP=6, wP=8,
		// p=8, so the sample size is 8 and the result is 200x150. For smaller images p is below 1
		// and the size falls below 1, hence the clamp.
		int sampleSize = (int) Math.pow(2, Math.floor(Math.log(p)/Math.log(2)));
		if (sampleSize < 1) {
			sampleSize = 1;
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		options.inDither = true;
		options.inTempStorage = mBytes;
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		
		return bitmap;
	}

	/**
	 * Each remove(null) drops one null and returns true while one was found, so the loop ends when
	 * none remain.
	 */
	private void cleanLgsOfNulls() {
		while (mLgs.remove(null)); 	// delete all null elements
	}
	
	/**
	 * Runs on the connector's background side and reads the external or internal list from the
	 * database.
	 */
	public static class LoadListTask implements IBcTask {
		private IBcTask.BcTaskEnv mEnv;

		@Nonnull
		public static Intent createIntent(boolean external) {
			Intent intent = new Intent();
			intent.putExtra("isExternal", external);
			return intent;
		}

		@Override
		public void init(@Nonnull BcTaskEnv env) {
			mEnv = env;
		}
		
		@Override
		@Nullable public Bundle execute() throws Exception {
			boolean isExternal;
			Bundle extras = mEnv.extras;
			// With no extras, the external list is loaded.
			if (extras == null) {
				isExternal = true;
			}
			else {
				isExternal = extras.getBoolean("isExternal");
			}
			AsDbStorage storage = new AppAgent(mEnv.context).getDbStorage();
			storage.open();
			List<ILgInfo> data;
			try {
				data = isExternal?storage.getListOfExternalLgs():storage.getListOfInternalLgs();
			} finally {
				storage.close();
			}
			
			Bundle bundle = new Bundle();
			// Copied into an ArrayList because putParcelableArrayList accepts only that type.
			bundle.putParcelableArrayList("lgsList", new ArrayList<ILgInfo>(data));
			return bundle;
		}
		
	}
	
}
