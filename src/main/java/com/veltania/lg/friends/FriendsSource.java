/*
 * Base friend-list source: a subclass downloads the list, and this class turns the result Bundle
 * into Friend items or an error, then loads each friend's photo as slow data through the bc
 * connector. The owner sets the error and re-authorisation listeners before calling
 * downloadFriendsList, and results arrive in onFriendsListFinish. Only one photo task runs at a
 * time, tracked by mImageTaskId.
 */
package com.veltania.lg.friends;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.veltania.lg.R;
import com.veltania.lg.app.activity.AlertMessage;
import com.veltania.lg.app.tools.LoadBitmapTask;
import com.veltania.tools.errors.LGRuntimeException;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.lists2.ISlowSource;
import org.valterio.tool.lists2.ISource;
import org.valterio.tool.lists2.SlowSource;
import org.valterio.tool.bcops.IBcConnector;
import org.valterio.tool.bcops.ErrorParcelable;
import org.valterio.tool.events.Listeners.IListener;
import org.valterio.tool.events.Listeners.IListenerVoid;
import org.valterio.tool.events.Listeners.INistener;
import org.valterio.tool.log.Log;

public abstract class FriendsSource extends SlowSource implements ISlowSource, ISource, IFriendsSource {

	private IBcConnector mBcConnector;
	
	/**
	 * Replaced wholesale by each successful download; null after destroy.
	 */
	private List<Friend> mFriends = new ArrayList<Friend>();
	
	@Nullable
	private INistener<AlertMessage> mDownloadErrorHandler;
	
	@Nullable
	private IListenerVoid mNeedAuthorityHandler;
	
	/**
	 * Id of the photo task in flight, or null; set in loadSlowData and cleared when the task
	 * answers.
	 */
	private String mImageTaskId;

	private static final AlertMessage MSG_SERVER_TEMPORARY = new AlertMessage(
			R.string.dialogFriendsError_CantGetFriendsListTitle,
			R.string.dialogFriendsError_CantGetFriendsListMessage);
	
	
	public FriendsSource(final IBcConnector bcConnector) {
		super();
		
		mBcConnector = bcConnector;
	}
	
	public void setDownloadErrorListener(final @Nullable INistener<AlertMessage> handler) {
		mDownloadErrorHandler = handler;
	}
	
	public void setNeedAuthorityListener(final @Nullable IListenerVoid handler) {
		mNeedAuthorityHandler = handler;
	}

	public void downloadFriendsList() {
		downloadFriendsList(new IListener<Bundle>() {
			@Override
			public void handle(@Nullable final Bundle value) {
				onFriendsListFinish(value);		
			}});
	}
	
	public abstract void cancelDownloadingFriendsList();
	
	protected abstract void downloadFriendsList(final IListener<Bundle> handler);

	@Override
	public int getLenght() {
		return mFriends.size();
	}

	@Override
	public long getItemId(final int position) {
		// Ids are positions, so they change whenever the list is reloaded.
		return position;
	}

	@Override
	public @Nonnull Friend getItem(final int position) {
		return mFriends.get(position);
	}
	
	@Override
	public void destroy() {
		// Cancels the download and the photo task and unsubscribes from the photo task before the
		// base class releases its slow items and the fields are cleared.
		cancelDownloadingFriendsList();

		cancelLoadingSlowData();
		
		String taskId = mImageTaskId;
		if (taskId != null) {
			mBcConnector.unsubscribeTask(taskId);
		}
		
		super.destroy();
		
		mFriends = null;
		mBcConnector = null;
		mImageTaskId = null;
	}
	
	@Override
	protected void destroySlowItem(final @Nonnull Object slowItem) {
		((Bitmap)slowItem).recycle();		
	}
	
	@Override
	protected void cancelLoadingSlowData() {
		String taskId = mImageTaskId;
		if (taskId != null) {
			mBcConnector.cancelTask(taskId);
		}	
	}
	
	@Override
	protected void loadSlowData(final int position) {
		// A second request while a photo task is in flight throws instead of starting another
		// task.
		if (mImageTaskId != null) {
			Log.wtf("Must not be here. Error in SlowSource");
			throw new LGRuntimeException("Exception was catched. But it may not be catched ever", null);
		}

		final Intent intent = LoadBitmapTask.createIntent(getItem(position).photo);
		mImageTaskId = mBcConnector.startTypicalTask(
				LoadBitmapTask.class, intent, new IListener<Bundle>() {
			@Override
			public void handle(final @Nullable Bundle result) {
				mImageTaskId = null;
				
				if (result != null) {
					final ErrorParcelable error = result.getParcelable("BcService.error");
					// An error is only logged; whatever bitmap the result holds, possibly none, is
					// still passed to onSlowDataLoaded.
					if (error != null) {
						Log.w(error);
					}
					
					final Bitmap bitmap = LoadBitmapTask.extractBitmapFromResult(result);
					onSlowDataLoaded(bitmap);					
				}
			}
		});
	}	
	
	private void onFriendsListFinish(final @Nullable Bundle result) {
		final ErrorParcelable error = result == null ? null : 
			result.getParcelable("BcService.error");
		// A missing result or a service error shows the generic alert and stops.
		if (error != null || result == null) {
			final INistener<AlertMessage> handler = mDownloadErrorHandler;
			if (handler != null) {
				handler.handle(MSG_SERVER_TEMPORARY);
			}
			return;
		}
		
		final ArrayList<Friend> friends = result.<Friend>getParcelableArrayList("vkFriendsList");				
		// A result counts as failed when it carries an error code or lacks the list; with no code,
		// errorCode reads 0, which leads to the generic alert.
		final boolean isError = result.containsKey("vkErrorCode") || friends == null;		
		final int errorCode = result.getInt("vkErrorCode", 0);
		
		if (!isError) {
			mFriends = friends;
	        // Drops null entries one at a time: [a, null, b, null] becomes [a, b, null], then [a,
	        // b], and then indexOf returns -1.
	        for (;;) {
	            final int index = mFriends.indexOf(null);
	            if (-1 == index) {
	                break;
	            }
	            mFriends.remove(index);
	        }
			
	        refreshSlowItemsAndDispatchEvent();
		} else {
			// Error code 5 (authorization failed), with either sign, asks for re-authorisation.
			// Every other code shows the generic alert.
			if (Math.abs(errorCode) == 5) {
				final IListenerVoid handler = mNeedAuthorityHandler;
				if (handler != null) {
					handler.handle();
				}
			} else {
				final INistener<AlertMessage> handler = mDownloadErrorHandler;
				if (handler != null) {
					handler.handle(MSG_SERVER_TEMPORARY);
				}
			}
		}
	}
}
