/*
 * Drives sharing an item to a VK friend's wall: prepareToUpload opens the friends picker, and the
 * chosen friend id is stored before `upload()` runs. If the picker reports a new login, that login
 * is saved and VkCheckTask runs before the upload goes ahead. The upload uses the VkUploadTask
 * intent and class supplied here; shareUploadedLg then receives a server id and starts
 * VkPublishPhotoTask. Task results come through listeners registered with the connector, and the
 * task ids are kept so onDestroy can unsubscribe. A cancelled picker, a negative friend id and a
 * failed wall post each end by finishing the activity.
 */
package com.veltania.lg.share;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.veltania.lg.R;
import com.veltania.lg.app.ApiHelper;
import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app.loader.Downloader;
import com.veltania.lg.app.loader.DownloaderException;
import com.veltania.lg.app2.activity.AlertMessage;
import com.veltania.lg.app2.activity.ProgressManager;
import com.veltania.lg.app2.activity.TypicalAlertMessages;
import com.veltania.lg.app2.lgenv.IVkEnv;
import com.veltania.lg.vk.FriendsListActivity;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;
import org.valterio.tool.bcops.BcEventHelper;
import org.valterio.tool.bcops.BcService;
import org.valterio.tool.bcops.BcTaskException;
import org.valterio.tool.bcops.BcTaskHelper;
import org.valterio.tool.bcops.ErrorParcelable;
import org.valterio.tool.bcops.IBcTask;
import org.valterio.tool.events.Listeners;

public class VkShareActivity extends UploadBaseActivity {

	/**
	 * fillIntent from the base class adds lgId; tryToPostToVk later passes `getLgId()` to the
	 * publish task.
	 */
	public static Intent createIntent(Context context, long lgId) {
		Intent intent = new Intent(context, VkShareActivity.class);
		fillIntent(intent, lgId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void onDestroy() {
		// Drops the subscriptions for a wall post or credential check that may still be running;
		// mIsDestroyed then makes any callback that still arrives return early.
		if (mPostToVkTaskId != null) {
			getBcConnector().unsubscribeTask(mPostToVkTaskId);
			mPostToVkTaskId = null;
		}
		if (mVkCheckTaskId != null) {
			getBcConnector().unsubscribeTask(mVkCheckTaskId);
			mVkCheckTaskId = null;
		}
		mVkEnv = null;
		mLgServerId = null;
		mIsDestroyed = true;
		super.onDestroy();
	}

	@Override
	protected void prepareToUpload() {
		// Created before the picker opens because openGetFriendsActivity,
		// checkVkCredentialsChanged and tryToPostToVk all read the VK app id, user id and token
		// from it.
		mVkEnv = new AppAgent(this);
		openGetFriendsActivity();
	}

	@Override
	protected void shareUploadedLg(String lgServerId) {
		// Kept in a field for tryToPostToVk; the friend id was already stored by onFriendSelected
		// before the upload started.
		mLgServerId = lgServerId;
		tryToPostToVk();
	}

	@Override
	@Nonnull
	protected Intent createUploadIntent(long lgId) {
		return VkUploadTask.createIntent(lgId);
	}

	@Override
	@Nonnull
	protected Class<? extends IBcTask> getUploadTaskClass() {
		return VkUploadTask.class;
	}

	/**
	 * Passes the current VK identity to the picker so it can list this user's friends; the
	 * returned intent goes to onFriendSelected, which treats null as a cancel.
	 */
	private void openGetFriendsActivity() {
	    final AuthorInfo info = mVkEnv.getVkAuthorInfo();
		Intent intent = FriendsListActivity.createIntent(this,
				mVkEnv.getVkAppId(), mVkEnv.getVkUserId(), mVkEnv.getVkToken(),
				info.name, mVkEnv.getVkPhotoUrl());
		getForResultStarter().startForResult(intent,
				new Listeners.IListener<Intent>() {
					@Override
					public void handle(@Nullable Intent result) {
						onFriendSelected(result);
					}
				});
	}

	private void onFriendSelected(Intent result) {
		if (mIsDestroyed) {
			return;
		}
		if (result != null) {
			// -1 marks no friend chosen; the id is read before the credential check so the check's
			// callback can choose between upload and finish.
			mVkFriendId = result.getExtras().getLong("vkFriendId", -1);
			checkVkCredentialsChanged(result, new Listeners.IListenerVoid() {
				@Override
				public void handle() {
					// Runs only after any credential check has ended, so the upload starts with
					// the login data already passed to handleVkLoginExtras.
					if (mVkFriendId >= 0) {
						upload();
					} else {
						finish();
					}
				}
			});
		} else {
			finish();
		}
	}

	/**
	 * Friend whose wall gets the post; the picker returns the user's own id when they pick
	 * themselves.
	 */
	private long mVkFriendId;
	private IVkEnv mVkEnv;
	private void tryToPostToVk() {
		getPm().setMessage(R.string.dialogProgress_VkWallPosting);
		getPm().setCloseType(ProgressManager.CloseType.CLOSE_ACTIVITY);
		getPm().showProgress();

		// Publishes the uploaded item, given by both its local id and its server id, to the chosen
		// friend with the current app id and token.
		Intent intent = VkPublishPhotoTask.createIntent(getLgId(), mLgServerId,
				mVkFriendId, mVkEnv.getVkAppId(), mVkEnv.getVkToken());

		final Listeners.IListener<Bundle> finishTaskListener =
				new Listeners.IListener<Bundle>() {
					@Override
					public void handle(@Nullable Bundle data) {
						mPostToVkTaskId = null;
						getPm().hideProgress();
						// A null bundle or a missing success flag counts as failure, so the error
						// branch also covers an empty result.
						final boolean success = data != null && data.getBoolean(
								"BcService.success", false);
						if (success) {
							Toast.makeText(getApplicationContext(),
									getResources().getString(
											R.string.dialogShare_Result),
									Toast.LENGTH_SHORT).show();
							finish();
						} else {
							// err may be null here; handlePostToVkError maps that to the
							// internal-error alert.
							final ErrorParcelable err = data != null ?
									data.getParcelable(
											"BcService.error") : null;
							handlePostToVkError(err);
						}
					}
				};

		final Listeners.IListenerInt progressTaskListener =
				new Listeners.IListenerInt() {
					@Override
					public void handle(int data) {
						int id = 0;
						// The progress int packs a stage in multiples of 256 with a step in the
						// low byte: 515 gives step 3 and stage 512. Only the stage picks the
						// message, and both publish stages show the same wall-posting text.
						final int step = data % 256;
						final int stage = data - step;
						switch (stage) {
							case VkPublishPhotoTask.PROGRESS_WALLPOST:
							case VkPublishPhotoTask.PROGRESS_SENDMESSAGE:
								id = R.string.dialogProgress_VkWallPosting;
								break;
							default:
								break;
						}
						getPm().setMessage(id);
					}
				};


		// The id is stored so onDestroy can unsubscribe, and the finish listener clears it; events
		// after destruction or with no data are dropped before parseEvent dispatches them to the
		// progress and finish listeners.
		mPostToVkTaskId = getBcConnector().startTask(BcService.class,
				VkPublishPhotoTask.class, intent,
				new Listeners.IListener<Intent>() {
					@Override
					public void handle(@Nullable Intent data) {
						if (mIsDestroyed || data == null) {
							return;
						}
						BcEventHelper.parseEvent(data, null,
								progressTaskListener, finishTaskListener, null,
								null);
					}
				});
	}

	private void handlePostToVkError(ErrorParcelable err) {
		final AlertMessage alertMessage;
		// Only two error types get their own alerts; any other type, a null type or a null error
		// falls back to the internal alert, and each alert's listener finishes the activity.
		if (err != null && err.type != null) {
			if ("BcTaskException.noInternet".equals(err.type)) {
				alertMessage = TypicalAlertMessages.NO_INTERNET;
			} else if ("vkActionDisabled".equals(err.type)) {
				alertMessage = ShareMessages.VK_ACTION_DISABLED;
			} else {
				alertMessage = TypicalAlertMessages.INTERNAL;
			}
		} else {
			alertMessage = TypicalAlertMessages.INTERNAL;
		}
		showErrorAlert(alertMessage.getTitleId(), alertMessage.getMessageId(),
				new Listeners.IListenerVoid() {
					@Override
					public void handle() {
						finish();
					}
				});
	}

	/**
	 * The picker adds vkUserId only after a re-login, so a non-negative value means new login
	 * data. That data is saved and VkCheckTask runs before afterCheck; otherwise afterCheck runs
	 * at once.
	 */
	private void checkVkCredentialsChanged(Intent result,
			final Listeners.IListenerVoid afterCheck) {
		Bundle extras = result.getExtras();
		long userId = extras.getLong("vkUserId", -1);
		if (userId >= 0) {
			mVkEnv.handleVkLoginExtras(extras);
			Listeners.IListener<Bundle> resultHandler =
					new Listeners.IListener<Bundle>() {
						@Override
						public void handle(@Nullable Bundle value) {
							if (!mIsDestroyed) {
								// A result arriving after onDestroy is dropped, so afterCheck
								// never runs on a destroyed activity.
								mVkCheckTaskId = null;
								// errors ignored
								afterCheck.handle();
							}
						}
					};
			Intent intent = VkCheckTask.createIntent();
			mVkCheckTaskId = getBcConnector().startTypicalTask(
					VkCheckTask.class, intent, resultHandler);
		} else {
			afterCheck.handle();
		}
	}

	private boolean mIsDestroyed;
	private String mLgServerId;

	private String mPostToVkTaskId;
	private String mVkCheckTaskId;

	/**
	 * Background check run by the connector, with init called before execute. execute needs
	 * network, asks the server for the author id tied to the VK account and stores it in the share
	 * environment.
	 */
	public static class VkCheckTask implements IBcTask {
		private BcTaskEnv mEnv;
		private IShareEnv mShareEnv;

		@Nonnull
		public static Intent createIntent() {
			Intent intent = new Intent();
			return intent;
		}

		public VkCheckTask() {}

		@Override
		public void init(@Nonnull BcTaskEnv env) {
			mEnv = env;
			mShareEnv = new AppAgent(env.context);
		}

		@Override
		public Bundle execute() throws BcTaskException {
			// Fails fast with the no-internet type, which error handlers match by this exact
			// string.
			if (!BcTaskHelper.isNetworkAvailable(mEnv.context)) {
				throw new BcTaskException("BcTaskException.noInternet");
			}
			// Each failure is rewrapped as a BcTaskException: download errors become the network
			// type, while API and JSON errors become the other type.
			try {
				String userId = ApiHelper.getUserId(mShareEnv);
				if (userId != null) {
					String subscriberId = checkAndGetAuthorId();
					if (isId(subscriberId)) {
						Bundle result = new Bundle();
						result.putString("lgAuthorId", subscriberId);
						return result;
					}
				}
			} catch (ApiHelper.ApiHelperException e) {
				throw new BcTaskException("BcTaskException.other", e.getMessage(),
						e);
			} catch (DownloaderException e) {
				throw new BcTaskException("BcTaskException.network",
						e.getMessage(), e);
			} catch (JSONException e) {
				throw new BcTaskException("BcTaskException.other", e.getMessage(),
						e);
			}
			// A null user id or an empty author id yields null rather than an error.
			return null;
		}

		/**
		 * Sends the app's own user id and hash with the VK user id and token to the check URL. The
		 * JSON reply must hold response.author_id, or getJSONObject or getString throws
		 * JSONException. The id is saved through setVkAuthorId before it is returned.
		 */
		private String checkAndGetAuthorId() throws DownloaderException,
				JSONException {
			String lgUserId = mShareEnv.getUserId();
			String uid = mShareEnv.getUserHash();
			Map<String, String> httpParams = new HashMap<String, String>();
			httpParams.put("platform_id", lgUserId);
			httpParams.put("uid", uid);
			httpParams.put("user_id",
					Long.toString(mShareEnv.getVkUserId()));
			httpParams.put("token", mShareEnv.getVkToken());
			final byte[] data = Downloader.download(mShareEnv.getResources(),
					mShareEnv.getSslStoreId(), mShareEnv.getVkCheckUrl(),
					httpParams);
			final String str = new String(data);
			final JSONObject jsonObject = new JSONObject(str);
			final JSONObject response = jsonObject.getJSONObject("response");
			final String authorId = response.getString("author_id");
			mShareEnv.setVkAuthorId(authorId);
			return authorId;
		}

		/**
		 * Treats null and "" as missing; any other string counts as an id.
		 */
		private static boolean isId(String s) {
			return s != null && s.length() > 0;
		}
	}
}
