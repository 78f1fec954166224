/*
 * Runs as an invisible activity that shares a loaded guide with a VK friend. It opens a friend
 * picker, takes the chosen friend and any new VK credentials from the picker's result, and checks
 * them with a background task. It then starts a background publish task and reports the outcome in
 * a toast. Each step starts the next from its callback, so the order is picker, credential check,
 * publish, finish. Running task ids are kept so onDestroy can unsubscribe them, and the destroyed
 * flag makes late callbacks do nothing.
 */
package com.veltania.lg.daily.share;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.veltania.lg.R;
import com.veltania.lg.app.ApiHelper;
import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app.activity.DialogsSupportActivity;
import com.veltania.lg.app.activity.ProgressManager;
import com.veltania.lg.app2.lgenv.IVkEnv;
import com.veltania.lg.daily.helpers.InAppDataJava;
import com.veltania.lg.daily.helpers.StorageHelper;
import com.veltania.lg.friends.FriendsListActivity;
import com.veltania.lg.share.AuthorInfo;
import com.veltania.lg.share.IShareEnv;
import com.veltania.lg.vk.VkFriendsListActivity;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;
import org.valterio.tool.bcops.BcTaskHelper;
import org.valterio.tool.bcops.BcEventHelper;
import org.valterio.tool.bcops.BcService;
import org.valterio.velo.bcops.simple.IBcTask;
import org.valterio.tool.events.Listeners.IListener;
import org.valterio.tool.events.Listeners.IListenerInt;
import org.valterio.tool.events.Listeners.IListenerVoid;
import org.valterio.velo.net.Network;

public class DailyVkShareActivity extends DialogsSupportActivity {

  /**
   * Extra keys written by createIntent and read back in onCreate; the guide info travels as a
   * nested bundle under the first key.
   */
  private static final String BF_LG_INFO = "lgInfo";
  private static final String BF_PREVIEW_URL = "previewUrl";

  private InAppDataJava.LgInfo lgInfo;
  private String previewUrl;

  /**
   * Set in onDestroy; the picker and background-task callbacks check it so they do not touch the
   * activity after it is gone.
   */
  private boolean mIsDestroyed;
  private IVkEnv mVkEnv;
  /**
   * Chosen friend's id; -1 when the picker returned no id, which makes the flow finish instead of
   * posting.
   */
  private long mVkFriendId;
  /**
   * Ids returned when a background task is started; each is non-null while its callback is still
   * expected, so onDestroy knows which subscriptions to drop.
   */
  private String mPostToVkTaskId;
  private String mVkCheckTaskId;

  @Nonnull
  public static Intent createIntent(@Nonnull Context appContext,
                                    @Nonnull InAppDataJava.LgInfo loadedLgInfo,
                                    @Nonnull String previewUrl) {
    final Intent intent = new Intent(appContext, DailyVkShareActivity.class);
    intent.putExtra(BF_LG_INFO, StorageHelper.packInfoToBundle(loadedLgInfo));
    intent.putExtra(BF_PREVIEW_URL, previewUrl);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The activity shows nothing itself: no title, an empty view and a zero-size window, so only
    // the picker, the progress dialog and toasts are seen.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(new View(this));
    getWindow().setLayout(0, 0);


    initProgressManager();

    // Without the packed guide info there is nothing to share, so the activity closes at once.
    final Bundle data = getIntent().getExtras().getBundle(BF_LG_INFO);
    if (data == null) {
      finish();
    } else {
      lgInfo = StorageHelper.extractInfoFromBundle(data);
      previewUrl = getIntent().getExtras().getString(BF_PREVIEW_URL);

      mVkEnv = new AppAgent(this);

      openGetFriendsActivity();
    }
  }

  @Override
  protected void onDestroy() {
    if (mPostToVkTaskId != null) {
      getBcConnector().unsubscribeTask(mPostToVkTaskId);
      mPostToVkTaskId = null;
    }

    if (mVkCheckTaskId != null) {
      getBcConnector().unsubscribeTask(mVkCheckTaskId);
      mVkCheckTaskId = null;
    }

    mVkEnv = null;

    mIsDestroyed = true;

    super.onDestroy();
  }

  /*
Post to VK
 */

  private void openGetFriendsActivity() {
    // The picker is opened with the currently stored VK app id, user id and token, plus the user's
    // name and photo. Its result Intent, which may be null when nothing was picked, goes to
    // onFriendSelected.
    final AuthorInfo vkInfo = mVkEnv.getVkAuthorInfo();

    final Bundle credentials =
            VkFriendsListActivity.createCredentials(mVkEnv.getVkAppId(),
                    mVkEnv.getVkUserId(),
                    mVkEnv.getVkToken());

    final Intent postToVkIntent = FriendsListActivity.createIntent(this, credentials,
            Long.toString(mVkEnv.getVkUserId()), vkInfo.name, mVkEnv.getVkPhotoUrl(),
            VkFriendsListActivity.class);

    getForResultStarter().startForResult(postToVkIntent, new IListener<Intent>() {
      @Override
      public void handle(@Nullable Intent data) {
        onFriendSelected(data);
      }
    });
  }

  private void onFriendSelected(Intent data) {
    if (!mIsDestroyed) {
      if (data != null) {
        // The friend id comes back as a string and is parsed as a decimal long; a missing id
        // becomes -1.
        final String frId = data.getExtras().getString("friendId");
        mVkFriendId = frId == null ? -1 : Long.parseLong(frId);

        // Credentials are checked before posting because the picker may return a new login. Only
        // after that check ends does the flow post, or finish when there is no friend.
        checkVkCredentialsChanged(data, new IListenerVoid() {
          @Override
          public void handle() {
            if (mVkFriendId >= 0) {
              tryToPostToVk();
            } else {
              finish();
            }
          }
        });
      } else {
        finish();
      }
    }
  }

  private void tryToPostToVk() {
    getPm().setMessage(R.string.dialogProgress_VkWallPosting);
    getPm().setCloseType(ProgressManager.CloseType.CLOSE_ACTIVITY);
    getPm().showProgress();

    // Fields and VK values are copied into locals first; if any of them is null, the activity
    // simply finishes without posting.
    final InAppDataJava.LgInfo info = lgInfo;
    final String appId = mVkEnv.getVkAppId();
    final String token = mVkEnv.getVkToken();
    final String purl = previewUrl;
    if ((info == null) || (appId == null) || (token == null) || (purl == null)) {
      finish();
    } else {
      final Intent intent = DailyVkPublishPhotoTask.createIntent(info, mVkFriendId, appId, token, purl);

      final IListener<Bundle> finishTaskListener = new IListener<Bundle>() {
        @Override
        public void handle(@Nullable Bundle data) {
          // The task id is cleared first so onDestroy does not unsubscribe a task that has already
          // finished.
          mPostToVkTaskId = null;
          getPm().hideProgress();

          // Success is read from the task's result under BcService.success; a null bundle or a
          // missing key counts as not sent.
          final boolean success = (data != null) ? data.getBoolean("BcService.success", false) : false;

          Toast.makeText(getApplicationContext(),
                  getResources().getString(success
                          ? R.string.dialogShare_Sent
                          : R.string.dialogShare_NotSent),
                  Toast.LENGTH_SHORT).show();

          finish();
        }
      };

      final IListenerInt progressTaskListener = new IListenerInt() {
        @Override
        public void handle(int data) {
          // The value packs a step type in the high part and a 0–255 amount in the low byte. For
          // 612, d is 612 % 256 = 100 and type is 612 − 100 = 512. Only the wall-post and
          // send-message steps choose a message; any other type sets message id 0.
          final int d = data % 256;
          final int type = data - d;
          final int progress = d / 2 + 50;

          final int msgId;
          switch (type) {
            case DailyVkPublishPhotoTask.PROGRESS_WALLPOST:
            case DailyVkPublishPhotoTask.PROGRESS_SENDMESSAGE:
              msgId = R.string.dialogProgress_VkWallPosting;
              break;
            default:
              msgId = 0;
          }

          getPm().setMessage(msgId);
        }
      };

      // The returned id is kept until the finish callback so the subscription can be dropped if
      // the activity is destroyed first. Each event Intent is split by BcEventHelper into progress
      // and finish calls, and events that arrive after destruction or carry no data are dropped.
      mPostToVkTaskId = getBcConnector().startTask(BcService.class,
              DailyVkPublishPhotoTask.class,
              intent,
              new IListener<Intent>() {
                @Override
                public void handle(@Nullable Intent data) {
                  if (!mIsDestroyed) {
                    if (data != null) {
                      BcEventHelper.parseEvent(data, null, progressTaskListener, finishTaskListener, null, null);
                    }
                  }
                }
              });
    }
  }

  private void checkVkCredentialsChanged(Intent data,
                                         final IListenerVoid afterCheck) {
    final Bundle bdata = data.getExtras();
    final Bundle credentials = bdata.getBundle("credentials");
    // The credentials decode to an array whose first item is the VK user id as a Long and whose
    // second is the token. A negative id means there is no new login and skips straight to
    // afterCheck.
    final Object[] res = VkFriendsListActivity.extractCredentials(credentials);
    final long vkUserId = (Long) res[0];
    if (vkUserId >= 0) {
      final String vkToken = (String) res[1];
      final String vkUserName = bdata.getString("userName");
      final String vkUserPhoto = bdata.getString("userPhoto");

      // The new token, user id, name and photo are stored in the VK environment before the check
      // task runs; that task reads the user id and token through its own AppAgent.
      mVkEnv.setVkAccessPref(vkToken, vkUserId);
      mVkEnv.setVkAuthorInfo(vkUserName, vkUserPhoto);
      final IListener<Bundle> resultHandler = new IListener<Bundle>() {
        // afterCheck runs whatever the check returned, even null, so a failed check still lets the
        // flow continue. Nothing happens once the activity is destroyed.
        @Override
        public void handle(@Nullable Bundle data) {
          if (!mIsDestroyed) {
            mVkCheckTaskId = null;
            afterCheck.handle();
          }
        }
      };

      final Intent intent = VkCheckTask.createIntent();
      mVkCheckTaskId = getBcConnector().startTypicalTask(VkCheckTask.class, intent, resultHandler);
    } else {
      afterCheck.handle();
    }
  }

  /**
   * Runs in the background service. It returns a bundle holding lgAuthorId when the server reports
   * a non-empty author id. It returns null when there is no network, no API user id, an empty id
   * or any exception, and shows a toast in the network and exception cases.
   */
  public static class VkCheckTask implements IBcTask {

    @Nonnull
    public static Intent createIntent() {
      return new Intent();
    }

    @Override
    public Bundle execute(@Nonnull BcTaskEnv env) {
      final IShareEnv agent = new AppAgent(env.context);

      Bundle result;
      if (!BcTaskHelper.isNetworkAvailable(env.context)) {
        final String message = env.context.getString(R.string.dialogShareError_NoInternetMessage);
        if (message != null) {
          env.bcToaster.showToast(message);
        }
        result = null;
      } else {
        try {

          final String apiAppId = ApiHelper.getUserId(agent);
          // Without an API user id, the server check is skipped and the result is null.
          if (apiAppId == null) {
            result = null;
          } else {
            final String vkAuthorId = checkAndGetAuthorId(agent);

            result = isId(vkAuthorId) ?
                    new Bundle() :
                    null;

            if (result != null) {
              result.putString("lgAuthorId", vkAuthorId);
            }
          }

        } catch (Exception e) {
          // Any failure in the request or in parsing the JSON ends up here.
          final String message = env.context.getString(R.string.dialogShareError_ConnectionMessage);
          if (message != null) {
            env.bcToaster.showToast(message);
          }

          result = null;
        }
      }

      return result;
    }

    private String checkAndGetAuthorId(@Nonnull IShareEnv env) throws JSONException {
      // Sends the platform user id, the user hash, the VK user id and the VK token to the VK check
      // URL, reads the whole reply, and expects JSON with response.author_id. A missing key throws
      // JSONException, which execute turns into a null result. The id is stored in the environment
      // before it is returned, even when empty.
      final String appId = env.getUserId();
      final String hash = env.getUserHash();

      final Map<String, String> params = new HashMap<String, String>();
      params.put("platform_id", appId);
      params.put("uid", hash);
      params.put("user_id", Long.toString(env.getVkUserId()));
      params.put("token", env.getVkToken());

      final String sinfo = Network.readStringAndCloseStream(Network.download(env.getResources(), env.getSslStoreId(), env.getVkCheckUrl(), params));

      final JSONObject jo = new JSONObject(sinfo);
      final JSONObject response = jo.getJSONObject("response");
      final String result = response.getString("author_id");

      env.setVkAuthorId(result);

      return result;
    }

    private static boolean isId(String id) {
      // An id counts only when it is non-null and non-empty.
      return ((id != null) && (id.length() > 0));
    }
  }
}
