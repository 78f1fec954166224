/*
 * Lets the user pick a VK friend, or themselves, and returns the choice as a result intent.
 * onCreate reads the VK identity from its extras, shows a progress dialog and asks FriendsSource
 * for the list; each refresh installs a header row for the user, an adapter and a click listener.
 * If the source needs a fresh login, LoginActivity is started, and AuthorityHandler stores the new
 * identity and reloads. finish adds that identity to the result, and the source is opened in
 * onStart, closed in onStop and destroyed in onDestroy.
 */
package com.veltania.lg.vk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltania.lg.R;
import com.veltania.lg.app2.activity.AlertMessage;
import com.veltania.lg.app2.activity.DialogsSupportActivity;
import com.veltania.lg.app2.activity.ProgressManager;
import com.veltania.lg.app2.activity.TypicalAlertMessages;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.bcops.ErrorParcelable;
import org.valterio.tool.events.Listeners;

public class FriendsListActivity extends DialogsSupportActivity {
	/**
	 * Shown when the friends download fails with the network error type, in place of the generic
	 * internal alert.
	 */
	private static final AlertMessage MSG_SERVER_TEMPORARY =
			new AlertMessage(R.string.dialogVkFriendsError_VkCantGetFriendsListTitle,
					R.string.dialogVkFriendsError_VkCantGetFriendsListMessage);

	private AuthorityHandler mAuthorityHandler = new AuthorityHandler();
	private String mVkAppId;
	private long mVkUserId;
	private String mVkToken;
	private String mVkUserName;
	private String mVkUserPhoto;
	private Intent mResult;
	private ListView mLv;
	private FriendsListAdapter mAdapter;
	private View mHeaderView;
	private FriendsSource mSource;
	/**
	 * The extra keys must match those read in onCreate; the share activity reads vkFriendId and
	 * vkUserId back from the result.
	 */
	@Nonnull
	public static Intent createIntent(@Nonnull Context context, String vkAppId,
			long vkUserId, String vkToken, String vkUserName, String vkUserPhoto) {
		final Intent intent = new Intent(context, FriendsListActivity.class);
		intent.putExtra("vkUserId", vkUserId);
		intent.putExtra("vkAppId", vkAppId);
		intent.putExtra("vkToken", vkToken);
		intent.putExtra("vkUserName",vkUserName);
		intent.putExtra("vkUserPhoto", vkUserPhoto);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		Bundle extras = getIntent().getExtras();
		mVkUserId = extras.getLong("vkUserId");
		mVkAppId = extras.getString("vkAppId");
		mVkToken = extras.getString("vkToken");
		mVkUserName = extras.getString("vkUserName");
		mVkUserPhoto = extras.getString("vkUserPhoto");
		initProgressManager();
		getPm().setCloseType(ProgressManager.CloseType.CLOSE_ACTIVITY);
		getPm().setMessage(R.string.dialogProgress_VkGettingFriendsList);
		getPm().showProgress();
		setContentView(R.layout.screen_vkfriendslist);
		// The activity stays hidden behind the progress dialog until the first refresh calls
		// setVisible(true).
		setVisible(false);

		mLv = (ListView) findViewById(R.id.vkfriendslist_list);
		mSource = new FriendsSource(getBcConnector());
		mSource.setVkParams(mVkAppId, mVkToken, mVkUserId);
		mSource.setNeedAuthorityListener(new Listeners.IListenerVoid() {
			@Override
			public void handle() {
				Intent intent = LoginActivity.createIntent(
						FriendsListActivity.this, mVkAppId);
				getForResultStarter().startForResult(intent, mAuthorityHandler);
			}
		});
		mSource.setOnRefreshListener(new Listeners.IListenerVoid() {
			@Override
			public void handle() {
				getPm().hideProgress();
				onSourceRefreshed();
			}
		});
		// No internet and network errors get their own alerts; any other type, a null type or a
		// value that is not an ErrorParcelable falls back to the internal alert, and the alert's
		// listener closes the picker.
		mSource.setDownloadErrorListener(new Listeners.INistener<Object>() {
			@Override
			public void handle(@Nonnull Object val) {
				final ErrorParcelable err = val instanceof ErrorParcelable ?
						(ErrorParcelable) val : null;
				final AlertMessage alertMessage;
				if (err != null && err.type != null) {
					if ("BcTaskException.noInternet".equals(err.type)) {
						alertMessage = TypicalAlertMessages.NO_INTERNET;
					} else if ("BcTaskException.network".equals(err.type)) {
						alertMessage = MSG_SERVER_TEMPORARY;
					} else {
						alertMessage = TypicalAlertMessages.INTERNAL;
					}
				} else {
					alertMessage = TypicalAlertMessages.INTERNAL;
				}
				showErrorAlert(alertMessage.getTitleId(),
						alertMessage.getMessageId(),
						new Listeners.IListenerVoid() {
							@Override
							public void handle() {
								FriendsListActivity.this.finish();
							}
						});
			}
		});
		mSource.downloadFriendsList();
	}

	@Override
	public void finish() {
		// After a re-login the new VK identity goes into the result even if no friend was picked,
		// so the caller can save it; with neither a pick nor a login change no result is set.
		if (mIsUserChanged) {
			if (mResult == null) {
				mResult = new Intent();
			}
			mResult.putExtra("vkUserId", mVkUserId);
			mResult.putExtra("vkToken", mVkToken);
			mResult.putExtra("vkUserName", mVkUserName);
			mResult.putExtra("vkUserPhoto", mVkUserPhoto);
		}
		if (mResult != null) {
			setResult(RESULT_OK, mResult);
		}
		super.finish();
	}

	@Override
	protected void onStop() {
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
		mSource.destroy();
		mSource = null;
		mLv = null;
		mAdapter = null;
		mAuthorityHandler = null;
		mHeaderView = null;
		mVkAppId = null;
		mVkToken = null;
		mVkUserName = null;
		mVkUserPhoto = null;
		mResult = null;
		// Releases the header avatar and cancels its load if it is still running; with
		// mIsDestroyed set, a late load result is ignored.
		if (mOwnBitmap != null) {
			mOwnBitmap.recycle();
		}
		if (mOwnBitmapTaskId != null) {
			getBcConnector().cancelTask(mOwnBitmapTaskId);
			getBcConnector().unsubscribeTask(mOwnBitmapTaskId);
			mOwnBitmapTaskId = null;
		}
		mIsDestroyed = true;
		super.onDestroy();
	}

	/**
	 * The header at list position 0 stands for the user and reuses the friend item layout. It
	 * takes the list's width only when the list has already been measured.
	 */
	private void setListHeader() {
		final String name = mVkUserName;
		LayoutInflater inflater = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.item_vk_friendslist, null);
		// A reload after a re-login replaces the header of the user before it.
		if (mHeaderView != null) {
			mLv.removeHeaderView(mHeaderView);
		}
		mHeaderView = v;
		TextView tv = (TextView) v.findViewById(R.id.item_vk_friendslist_text);
		tv.setText(name);
		mLv.addHeaderView(v);
		// A view inflated with a null root has no layout params, so defaults are set before the
		// width is overwritten.
		if (v.getLayoutParams() == null) {
			v.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.MATCH_PARENT));
		}
		if (mLv.getWidth() > 0) {
			v.getLayoutParams().width = mLv.getWidth();
		}
		tryToLoadOwnBitmap();
	}

	/**
	 * The result arrives as a Bundle; if it holds no bitmap, the header's spinner is hidden so it
	 * does not spin forever.
	 */
	private void tryToLoadOwnBitmap() {
		final Intent intent = LoadBitmapTask.createIntent(mVkUserPhoto);
		mOwnBitmapTaskId = getBcConnector().startTypicalTask(
				LoadBitmapTask.class, intent,
				new Listeners.IListener<Bundle>() {
					@Override
					public void handle(@Nullable Bundle value) {
						if (!mIsDestroyed) {
							mOwnBitmapTaskId = null;
							final Bitmap bitmap
									= LoadBitmapTask.extractBitmapFromResult(value);
							if (bitmap != null) {
								handleBitmapLoaded(bitmap);
							} else {
								mHeaderView.findViewById(
										R.id.item_vk_friendslist_progress)
										.setVisibility(View.GONE);
							}
						}
					}
				});
	}

	private void onSourceRefreshed() {
		final FriendsSource source = mSource;
		if (source == null || mIsDestroyed) {
			return;
		}
		setVisible(true);
		// Runs on every refresh, including a reload after re-login, which replaces the header.
		setListHeader();
		mAdapter = new FriendsListAdapter(this, source);
		mAdapter.setListView(mLv);
		mLv.setAdapter(mAdapter);
		mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				// Position 0 is the header added by setListHeader, so it maps to the user's own
				// id. With a header present, `parent.getAdapter()` is the header-wrapping adapter,
				// so `getItem(position)` already accounts for the header offset.
				if (position != 0) {
					intent.putExtra("vkFriendId",
							((Friend) parent.getAdapter().getItem(position)).uid);
				} else {
					// select myself
					intent.putExtra("vkFriendId", mVkUserId);
				}
				mResult = intent;
				FriendsListActivity.this.finish();
			}
		});
	}

	/**
	 * The previous avatar is recycled only after the view shows the new one, so no recycled bitmap
	 * stays on screen.
	 */
	private void handleBitmapLoaded(Bitmap result) {
		if (mIsDestroyed) {
			result.recycle();
			return;
		}
		ImageView iv = (ImageView) mHeaderView.findViewById(
				R.id.item_vk_friendslist_imageView);
		iv.setImageBitmap(result);
		if (mOwnBitmap != null) {
			mOwnBitmap.recycle();
		}
		mOwnBitmap = result;
	}

	private String mOwnBitmapTaskId;
	private Bitmap mOwnBitmap;
	private boolean mIsDestroyed = false;
	private boolean mIsUserChanged = false;

	/**
	 * Handles the LoginActivity result. A null intent closes the picker. A non-negative vkUserId
	 * replaces the stored identity, marks it changed for finish and reloads the friends with the
	 * new token. A negative id leaves everything as it was.
	 */
	private class AuthorityHandler implements Listeners.IListener<Intent> {
		@Override
		public void handle(@Nullable Intent intent) {
			if (mIsDestroyed) {
				return;
			}
			if (intent != null) {
				long vkUserId = intent.getExtras().getLong("vkUserId", -1);
				if (vkUserId >= 0) {
					mIsUserChanged = true;
					FriendsListActivity.this.mVkUserId = vkUserId;
					FriendsListActivity.this.mVkToken
							= intent.getExtras().getString("vkToken");
					FriendsListActivity.this.mVkUserName
							= intent.getExtras().getString("vkUserName");
					FriendsListActivity.this.mVkUserPhoto
							= intent.getExtras().getString("vkUserPhoto");
					mSource.setVkParams(mVkAppId, mVkToken, mVkUserId);
					mSource.downloadFriendsList();
				}
			} else {
				FriendsListActivity.this.finish();
			}
		}
	}
}
