/*
 * Abstract dialog-style activity that shows a user's friends and returns the chosen one. onCreate
 * reads the credentials and the user's id, name and photo from the extras built by createIntent,
 * shows a progress dialog and asks the subclass-made FriendsSource to download the list. When the
 * source reports a refresh, the window is enlarged and a header for the user plus the friend rows
 * are bound. A tap stores a result Intent and finishes, and finish adds fresh credentials when a
 * login changed the user; mIsDestroyed keeps late asynchronous callbacks from touching cleared
 * views.
 */
package com.veltania.lg.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltania.lg.R;
import com.veltania.lg.app.activity.AlertMessage;
import com.veltania.lg.app.activity.DialogsSupportActivity;
import com.veltania.lg.app.activity.ProgressManager;
import com.veltania.lg.app.tools.LoadBitmapTask;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.bcops.IBcConnector;
import org.valterio.tool.events.Listeners.IListener;
import org.valterio.tool.events.Listeners.IListenerVoid;
import org.valterio.tool.events.Listeners.INistener;

public abstract class FriendsListActivity extends DialogsSupportActivity {
	
	private FriendsSource mSource;

	private ListView mLv;
	
	private FriendsListAdapter mAdapter;
	
	/**
	 * Given to createFriendsSource; its handle method reacts to a login result Intent, or to null
	 * when no login result came back.
	 */
	private AuthorityHandler mAuthorityHandler = new AuthorityHandler();

	/**
	 * Set at the end of onDestroy; the bitmap and login callbacks check it because they may arrive
	 * after the views are gone.
	 */
	private boolean mIsDestroyed = false;
	
	private View mHeaderView;
	private String mOwnBitmapTaskId;
	private Bitmap mOwnBitmap;
	
	private String mUserId;
	private String mUserName;
	private String mUserPhoto;
	/**
	 * Becomes true only when AuthorityHandler gets a new user id; finish then returns the new
	 * credentials, name and photo.
	 */
	private boolean mIsUserChanged = false;
	/**
	 * Intent to return: set by a tap on a row, and created or extended in finish after a user
	 * change.
	 */
	private Intent mResult;
	

	@Nonnull
	public static Intent createIntent(
			@Nonnull final Context context,
			final Bundle credentials,
			final String userId,
			final String userName,
			final String userPhoto,
			final Class<? extends Activity> classs) {
		
		final Intent intent = new Intent(context, classs);
		intent.putExtra("credentials", credentials);
		intent.putExtra("userId", userId);
		intent.putExtra("userName", userName);
		intent.putExtra("userPhoto", userPhoto);
		return intent;
	}
	
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		final Bundle extras = getIntent().getExtras();
		// The Intent must carry extras, as createIntent provides, and the subclass reads its
		// credentials here before the source is created below.
		parseCredentials(extras.getBundle("credentials"));	
		mUserId = extras.getString("userId");
		mUserName = extras.getString("userName");
		mUserPhoto = extras.getString("userPhoto");

		initProgressManager();
		getPm().setCloseType(ProgressManager.CloseType.CLOSE_ACTIVITY);
		getPm().setMessage(R.string.dialogProgress_VkGettingFriendsList);
		getPm().showProgress();
		
		setContentView(R.layout.screen_vkfriendslist);
	    // A zero-size window leaves only the progress dialog visible until onSourceRefreshed
	    // resizes it.
	    getWindow().setLayout(0, 0);
	    
		mLv = (ListView)findViewById(R.id.vkfriendslist_list);

		mSource = createFriendsSource(getBcConnector(), mAuthorityHandler);
		
		mSource.setOnRefreshListener(new IListenerVoid() {
			@Override
			public void handle() {
				getPm().hideProgress();
				onSourceRefreshed();
			}
		});
		
		mSource.setDownloadErrorListener(new  INistener<AlertMessage>() {
			@Override
			public void handle(@Nonnull AlertMessage value) {
				// The alert's callback finishes the activity, so a failed download closes the
				// screen.
				showErrorAlert(value.getTitleId(), value.getMessageId(), new IListenerVoid() {
					@Override
					public void handle() {
						finish();
					}
				});
			}});
				
		mSource.downloadFriendsList();
	}

	@Override
	public void finish() {
		// After a user change, the new credentials, name and photo go into the tapped friend's
		// Intent if there is one, else into a new Intent.
		if (mIsUserChanged) {
			Intent intent;
			if (mResult == null) {
				intent = new Intent();
			} else {
				intent = mResult;
			}
			intent.putExtra("credentials", getCredentials());
			intent.putExtra("userName", mUserName);
			intent.putExtra("userPhoto", mUserPhoto);
			mResult = intent;
		}
		// Without a tap or a user change no result is set, so the caller gets Android's default
		// RESULT_CANCELED.
		if (mResult != null)
			setResult(RESULT_OK, mResult);
		super.finish();
	}
	
	@Override
	protected void onStop() {
		// close here and open in onStart pair the source with the activity's visible period.
		mSource.close();	
		super.onStop();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		mSource.open();		
	}
	
	@Override
	protected void onDestroy() {
		// Destroying the source cancels its download and photo tasks before its reference is
		// cleared.
		mSource.destroy();
		mSource = null;
		mLv = null;
		mAdapter = null;
		mAuthorityHandler = null;
		mHeaderView = null;

		mUserName = null;
		mUserPhoto = null;		
		mResult = null;
		
		if (mOwnBitmap != null) {
			mOwnBitmap.recycle();
		}
		
		// The header photo task, if it is still running, is cancelled and its callback
		// unsubscribed.
		final String taskId = mOwnBitmapTaskId;
		if (taskId != null) {			
			getBcConnector().cancelTask(taskId);
			getBcConnector().unsubscribeTask(taskId);
			mOwnBitmapTaskId = null;
		}
		
		mIsDestroyed = true;
		
		super.onDestroy();
	}
	
	/**
	 * Builds the header row for the user from the same layout as a friend row and starts loading
	 * the user's photo into it.
	 */
	private void setListHeader() {
		final String userName = mUserName;
		
		final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);				
		final View v = inflater.inflate(R.layout.item_vk_friendslist, null);
		// A reload after a re-login replaces the header of the user before it.
		if (mHeaderView != null) {
			mLv.removeHeaderView(mHeaderView);
		}
		mHeaderView = v;
		final TextView tv = (TextView)v.findViewById(R.id.item_vk_friendslist_text);
		tv.setText(userName);
		
		mLv.addHeaderView(v);
		
		// A view inflated with a null parent has no layout params; list params are set so the
		// width can be copied from the list once it has been measured.
		if (v.getLayoutParams() == null) {
			v.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));
		}		
		if (mLv.getWidth() > 0) {
			v.getLayoutParams().width = mLv.getWidth();
		}
		
		tryToLoadOwnBitmap();
	}
	
	private void tryToLoadOwnBitmap() {
		final Intent intent = LoadBitmapTask.createIntent(mUserPhoto);
		// The returned id is kept so onDestroy can cancel the task; the callback clears it once
		// the task answers.
		mOwnBitmapTaskId = getBcConnector().startTypicalTask(
				LoadBitmapTask.class, intent, new IListener<Bundle>() {
			@Override
			public void handle(final @Nullable Bundle value) {
				if (!mIsDestroyed) {
					mOwnBitmapTaskId = null;
					final Bitmap bitmap = LoadBitmapTask.extractBitmapFromResult(value);
					if (bitmap != null) {
						handleBitmapLoaded(bitmap);
					} else {
						// No photo: hide the header's spinner and leave the image empty.
						mHeaderView.findViewById(R.id.item_vk_friendslist_progress).setVisibility(View.GONE);
					}					
				}
			}
		});
	}
	
	private void onSourceRefreshed() {
		final FriendsSource source = mSource;
		
		if (source != null && !mIsDestroyed) {
			// The list is ready, so the window grows from zero size to full width and content
			// height.
			getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			setListHeader();
			
			mAdapter = new FriendsListAdapter(this, source);		
			mAdapter.setListView(mLv);
			mLv.setAdapter(mAdapter);
			mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, 
						final int position, final long id) {
					
					Intent intent = new Intent();
					// Position 0 is the header row, which stands for the user, so mUserId is
					// returned; ListView wraps its adapter to account for the header, so
					// getItem(1) gives the first friend.
					if (position != 0) {
						intent.putExtra("friendId", ((Friend)parent.getAdapter().getItem(position)).uid);
					} else {
						intent.putExtra("friendId", mUserId);
					}
					mResult = intent;
					finish();
				}
			});
		}		
	}
	
	/**
	 * Keeps one header bitmap: the one shown before is recycled when a reload replaces it, and a
	 * bitmap arriving after onDestroy is recycled at once.
	 */
	private void handleBitmapLoaded(final Bitmap result) {
		if (mIsDestroyed) {
			result.recycle();
		} else {
			final ImageView iv = (ImageView)mHeaderView.findViewById(R.id.item_vk_friendslist_imageView);					
			iv.setImageBitmap(result);
			if (mOwnBitmap != null) {
				mOwnBitmap.recycle();
			}
			mOwnBitmap = result;
		}
	}
	
	/**
	 * Subclass contract: parseCredentials reads the credentials Bundle in onCreate, getCredentials
	 * rebuilds it for the result, and handleLoginCredentialsAndGetUserId returns a new user id or
	 * null to keep the current user.
	 */
	protected abstract void parseCredentials(Bundle credentials);
	protected abstract FriendsSource createFriendsSource(IBcConnector bcConnector, IListener<Intent> authorityHandler);
	protected abstract Bundle getCredentials();
	protected abstract String handleLoginCredentialsAndGetUserId(Bundle extras, FriendsSource source);

	/**
	 * Handles a login result: null finishes the activity; an Intent whose credentials yield a new
	 * user id switches users, reads the name and photo from its extras and downloads the list
	 * again, which rebuilds the header and rows through onSourceRefreshed.
	 */
	private class AuthorityHandler implements IListener<Intent> {
		@Override
		public void handle(final @Nullable Intent result) {
			if (!mIsDestroyed) {
				if (result != null) {
					final String userId = handleLoginCredentialsAndGetUserId(result.getExtras(), mSource);
					if (userId != null) {
						mIsUserChanged = true;
						mUserId = userId;
						mUserName = result.getExtras().getString("vkUserName");
						mUserPhoto = result.getExtras().getString("vkUserPhoto");
						mSource.downloadFriendsList();
					}
				} else{
					finish();
				}
			}
		}
	}
	
}
