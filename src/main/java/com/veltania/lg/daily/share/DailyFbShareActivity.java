/*
 * Shares a daily item to Facebook from an invisible activity: it opens the active session, asks
 * for publish permissions if any are missing, loads the current user, then launches a friend
 * picker for a result. After a friend is picked, FbCheckTask re-registers the Facebook credentials
 * with the app server when the user id differs from the stored one, and posting starts only after
 * that check. Picking another person opens a feed dialog with a link and a picture, while picking
 * oneself downloads the preview bitmap and uploads it as a photo. The user, token, friend ids and
 * the pending task id are fields shared across these asynchronous callbacks, and most outcomes end
 * by finishing the activity.
 */
package com.veltania.lg.daily.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.veltania.lg.R;
import com.veltania.lg.app.ApiHelper;
import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app.activity.DialogsSupportActivity;
import com.veltania.lg.app.activity.ProgressManager;
import com.veltania.lg.app.tools.LoadBitmapTask;
import com.veltania.lg.daily.helpers.InAppDataJava;
import com.veltania.lg.daily.helpers.StorageHelper;
import com.veltania.lg.facebook.FbFriendsListActivity;
import com.veltania.lg.friends.FriendsListActivity;
import com.veltania.lg.share.FbShareActivity;
import com.veltania.lg.share.IShareEnv;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;
import org.valterio.tool.activity.IForResultStarter;
import org.valterio.tool.bcops.BcTaskHelper;
import org.valterio.velo.bcops.simple.IBcTask;
import org.valterio.tool.events.Listeners.IListener;
import org.valterio.tool.events.Listeners.IListenerVoid;
import org.valterio.tool.log.Log;
import org.valterio.velo.net.Network;

public class DailyFbShareActivity extends DialogsSupportActivity {

    /**
     * Extra keys written by createIntent and read back in onCreate; the LgInfo travels as a nested
     * Bundle.
     */
    private static final String BF_PREVIEW_URL = "previewUrl";
    private static final String BF_LG_INFO = "lgInfo";

    private AppAgent mAppAgent;

    private TextView welcome;

    private String previewUrl;

    /**
     * Rebuilt from the nested Bundle in onCreate; its serverId selects the link posted to
     * Facebook.
     */
    private InAppDataJava.LgInfo lgInfo;

    /**
     * Set by the me-request in getUserId and used for the friend list, the credential check and
     * the self-or-friend choice when posting.
     */
    private String fbUserId;
    private String fbToken;
    /**
     * Comes from the picker result; when it equals fbUserId a photo is uploaded instead of a feed
     * story.
     */
    private String fbFriendId;

    private String fbName;
    private String fbPhotoUrl;

    /**
     * Kept so onDestroy can unsubscribe the pending check, and cleared by the result handler once
     * the check finishes.
     */
    private String mFbCheckTaskId;
    /**
     * Set in onDestroy so a late check result does not continue to posting.
     */
    private boolean mIsDestroyed;

    @Nonnull
    public static Intent createIntent(@Nonnull Context c,
                                      @Nonnull InAppDataJava.LgInfo lgInfo,
                                      @Nonnull String previewUrl) {
        // onCreate reverses this packing with extractInfoFromBundle and finishes if either extra
        // is missing.
        Intent i = new Intent(c, DailyFbShareActivity.class);
        Bundle buddy = StorageHelper.packInfoToBundle(lgInfo);
        i.putExtra(BF_LG_INFO, buddy);
        i.putExtra(BF_PREVIEW_URL, previewUrl);
        return i;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        initProgressManager();
        // CLOSE_ACTIVITY makes closing the progress dialog finish the activity while the login and
        // friend steps are still running.
        getPm().setCloseType(ProgressManager.CloseType.CLOSE_ACTIVITY);
        getPm().setMessage(R.string.dialogProgress_VkGettingFriendsList);
        getPm().showProgress();

        // Android needs the window feature before setContentView, and the 0 by 0 layout keeps the
        // host window invisible so only the progress and the dialogs are seen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        welcome = new TextView(this);
        setContentView(welcome);
        getWindow().setLayout(0, 0);

        Bundle extras = getIntent().getExtras();
        String fbLgLink = extras.getString(BF_PREVIEW_URL);
        Bundle buddy = extras.getBundle(BF_LG_INFO);
        if (fbLgLink == null || buddy == null) {
            finish();
            return;
        }
        previewUrl = fbLgLink;
        lgInfo = StorageHelper.extractInfoFromBundle(buddy);
        prepareToUpload();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the active session so login and permission screens started by
        // openActiveSession and requestNewPublishPermissions can complete and fire the status
        // callback again.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing stops a pending check from delivering its result, and mIsDestroyed covers
        // a result that is already on its way.
        if (mFbCheckTaskId != null) {
            getBcConnector().unsubscribeTask(mFbCheckTaskId);
            mFbCheckTaskId = null;
        }
        mIsDestroyed = true;
        super.onDestroy();
    }

    protected void prepareToUpload() {
        mAppAgent = new AppAgent(this);

        // The status callback runs on each session state change, so after a permission request it
        // runs again, and once the permissions are present it goes on to getUserId.
        Session.openActiveSession(this, true, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState sessionState, Exception e) {
                if (session != null && session.isOpened()) {

                    List<String> permissions = session.getPermissions();

                    if (!isSubsetOf(FbShareActivity.PERMISSIONS, permissions)) {
                        // Declined permissions come back with the exception set, and the activity
                        // finishes instead of asking again.
                        if (e != null) {
                            finish();
                            return;
                        }
                        Session.NewPermissionsRequest newPermissionsRequest
                                = new Session.NewPermissionsRequest(DailyFbShareActivity.this, FbShareActivity.PERMISSIONS);
                        session.requestNewPublishPermissions(newPermissionsRequest);
                        return;
                    }
                    getUserId(session);
                } else if (session == null || session.getState() != SessionState.OPENING) {
                    finish();
                }
            }
        });

    }

    private void getUserId(@Nonnull final Session session) {

        // Runs asynchronously, and the callback stores the id, token, name and picture URL before
        // the friend picker opens.
        Request.executeMeRequestAsync(session,
                new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        if (user != null) {
                            fbUserId = user.getId();
                            fbToken = session.getAccessToken();
                            fbName = user.getName();
                            fbPhotoUrl = "http://graph.facebook.com/" + fbUserId + "/picture";

                            openGetFriendsActivity();

                        } else {
                            // With no user, the activity finishes.
                            welcome.setText(R.string.dialogFacebookFriendsError_title);
                            finish();
                        }
                    }
                });
    }

    private void openGetFriendsActivity() {

        // Bundles the user id and token so the friend list activity can load the Facebook friends.
        Bundle b = FbFriendsListActivity.createCredentials(fbUserId, fbToken);

        Intent intent = FriendsListActivity.createIntent(
                this, b, fbUserId, fbName, fbPhotoUrl, FbFriendsListActivity.class);
        IForResultStarter forresultStarter = getForResultStarter();
        // A null starter means the activity is already destroyed, so only a not-sent toast is
        // shown and no picker opens.
        if (forresultStarter == null) {
            Log.w("It was called after onDestroy() method was called");
            Toast.makeText(getActivity().getApplicationContext(),
                    getString(R.string.dialogShare_NotSent), Toast.LENGTH_SHORT).show();
        } else forresultStarter.startForResult(intent, new IListener<Intent>() {
            @Override
            public void handle(@Nullable Intent i) {
                onFriendSelected(i);
            }
        });
    }

    private void onFriendSelected(Intent data) {
        // A null result, such as a closed picker, finishes at once; otherwise the credential check
        // runs first, and a missing friend id finishes after it.
        if (data != null) {
            fbFriendId = data.getExtras().getString("friendId");
            checkFbCredentialsChanged(new IListenerVoid() {
                @Override
                public void handle() {
                    if (fbFriendId != null) {
                        tryToPostToFacebook();
                    } else finish();
                }
            });
        } else finish();
    }

    private void tryToPostToFacebook() {
        // The progress dialog is reused with the posting message and again closes the activity if
        // dismissed.
        getPm().setMessage(R.string.dialogProgress_VkWallPosting);
        getPm().setCloseType(ProgressManager.CloseType.CLOSE_ACTIVITY);
        getPm().showProgress();

        // The link depends on the server id, and posting needs both the link and the id.
        String fbLgLink = mAppAgent.getFacebookUrl(lgInfo.serverId);
        String serverId = lgInfo.serverId;
        if (fbLgLink == null || serverId == null) {
            finish();
            return;
        }

        uploadPhotoToFb(fbLgLink, serverId);

    }

    private void uploadPhotoToFb(@Nonnull final String fbLgLink, String serverId) {

        // The session opened in prepareToUpload is read back here; without it nothing can be
        // posted.
        final Session session = Session.getActiveSession();
        if (session == null) {
            finish();
            return;
        }

        // The setCallback call further down replaces this callback, so the posting callback that
        // shows a toast is the one that runs.
        Request.Callback callback= new Request.Callback() {
            public void onCompleted(Response response) {
                finish();
            }
        };

        // Posting to another person goes through the feed dialog; posting to one's own timeline
        // uploads the preview image as a photo.
        if (!fbFriendId.equals(fbUserId)) {
            publishFeedDialog(fbLgLink, serverId);
        } else {
            Intent intent = LoadBitmapTask.createIntent(previewUrl);
            // The preview bitmap is downloaded by a background task, and its result Bundle is
            // unpacked with LoadBitmapTask.
            getBcConnector().startTypicalTask(LoadBitmapTask.class, intent,
                    new IListener<Bundle>() {
                        @Override
                        public void handle(@Nullable Bundle b) {

                            Bitmap bitmap = LoadBitmapTask.extractBitmapFromResult(b);

                            Request req = Request.newUploadPhotoRequest(session, bitmap, callback);

                            // getParameters may return null, so a new Bundle is made; the "name"
                            // parameter carries the share message followed by the link.
                            Bundle par = req.getParameters();
                            if (par == null) par = new Bundle();

                            String sMessage = getString(R.string.share_message_social) + fbLgLink;
                            par.putString("name", sMessage);
                            req.setParameters(par);

                            req.setCallback(new Request.Callback() {
                                @Override
                                public void onCompleted(Response response) {
                                    // Success is judged only by a post_id in the response graph
                                    // object, and a null response or a missing id gives the
                                    // not-sent toast.
                                    GraphObject go = response == null ? null : response.getGraphObject();
                                    Object postId = go == null ? null : go.getProperty("post_id");

                                    if (postId != null) {
                                        Toast.makeText(getActivity(),
                                                getString(R.string.dialogShare_Sent), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getActivity().getApplicationContext(),
                                                getString(R.string.dialogShare_NotSent), Toast.LENGTH_SHORT).show();
                                    }
                                    finish();
                                }
                            });
                            req.executeAsync();
                        }
                    });
        }
    }

    private void publishFeedDialog(@Nonnull final String fbLgLink, String serverId) {
        Bundle params = new Bundle();
        params.putString("name", getString(R.string.share_title));
        params.putString("caption", getString(R.string.share_message));
        params.putString("link", fbLgLink);

        // A null previewUrl falls back to the server's image URL for this serverId.
        String imageUrl = previewUrl == null
                ? mAppAgent.getImageUrl(serverId)
                : previewUrl;
        params.putString("picture", imageUrl);

        WebDialog feedDialog = (
                new WebDialog.FeedDialogBuilder(getActivity(),
                        Session.getActiveSession(),
                        params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        // No error but no post_id is also reported as not sent.
                        if (error == null) {
                            // When the story is posted, echo the success
                            // and the post Id.
                            final String postId = values.getString("post_id");
                            if (postId != null) {
                                Toast.makeText(getActivity(), getString(R.string.dialogShare_Sent), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.dialogShare_NotSent), Toast.LENGTH_SHORT).show();
                            }
                        } else if (error instanceof FacebookOperationCanceledException) {
                            // User clicked the "x" button
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.dialogShare_FbPublishCancelled), Toast.LENGTH_SHORT).show();
                        } else {
                            // Generic, ex: network error
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.dialogShare_FbPublishError), Toast.LENGTH_SHORT).show();
                        }
                        finish();
                    }
                })
                .setTo(fbFriendId)
                .build();
        feedDialog.show();
    }

    /**
     * Checks each required permission with contains, so an empty subset returns true and one
     * missing permission returns false.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lets the anonymous callbacks get this activity as a Context.
     */
    private Activity getActivity() {
        return this;
    }

    private void checkFbCredentialsChanged(final IListenerVoid afterCheck) {
        // Compares the signed-in id with the stored one, so the server call happens only when the
        // Facebook account changed.
        String lastStoredFbUserId = mAppAgent.getFbUserId();

        // A null user id, or one equal to the stored id, skips the server call and continues at
        // once.
        if (fbUserId == null || fbUserId.equals(lastStoredFbUserId)) {
            afterCheck.handle();
            return;
        }

        // The new token, id and author info must be saved before the task starts, because
        // FbCheckTask reads them back through AppAgent.
        mAppAgent.setFbAccessPref(fbToken, fbUserId);
        mAppAgent.setFbAuthorInfo(fbName, fbPhotoUrl);

        final IListener<Bundle> resultHandler = new IListener<Bundle>() {
            @Override
            public void handle(@Nullable Bundle b) {
                // The result Bundle is not read, so posting continues after the check whether the
                // server call succeeded or returned null.
                if (mIsDestroyed) {
                    return;
                }
                mFbCheckTaskId = null;
                afterCheck.handle();
            }
        };

        final Intent intent = FbCheckTask.createIntent();
        mFbCheckTaskId = getBcConnector().startTypicalTask(FbCheckTask.class, intent,
                resultHandler);
    }

    /**
     * Runs in the background through the BC connector: it checks the network, needs a server user
     * id, sends the stored Facebook credentials to the check URL and saves the returned author id.
     */
    public static class FbCheckTask implements IBcTask {

        private BcTaskEnv mEnv;
        private IShareEnv mShEnI;

        @Nonnull
        public static Intent createIntent() {
            return new Intent();
        }

        @Override
        public Bundle execute(@Nonnull BcTaskEnv env) {
            mEnv = env;
            mShEnI = new AppAgent(env.context);
            // With no network a toast is shown and null is returned, which the activity still
            // treats as a finished check.
            if (!BcTaskHelper.isNetworkAvailable(mEnv.context)) {
                String message = mEnv.context.getString(
                        R.string.dialogShareError_NoInternetMessage);
                if (null != message) {
                    mEnv.bcToaster.showToast(message);
                }
                return null;
            }

            try {
                String free_serverId = ApiHelper.getUserId(mShEnI);
                // Without a server user id the check stops with a null result.
                if (free_serverId == null) {
                    return null;
                }
                String lgAuthorId = checkAndGetAuthorId();
                if (!isId(lgAuthorId)) {
                    return null;
                }
                Bundle eb = new Bundle();
                eb.putString("lgAuthorId", lgAuthorId);
                return eb;

            } catch (Exception er) {
                Log.w(er);
                return null;
            }
        }

        private String checkAndGetAuthorId() throws JSONException {
            String platform_id = mShEnI.getUserId();
            String uid = mShEnI.getUserHash();
            String user_id = mShEnI.getFbUserId();
            String token = mShEnI.getFbToken();
            // Sends the platform id, user hash, Facebook user id and token as request parameters.
            Map<String, String> m = new HashMap<String, String>();
            m.put("platform_id", platform_id);
            m.put("uid", uid);
            m.put("user_id", user_id);
            m.put("token", token);

            InputStream in = Network.download(
                    mShEnI.getResources(), mShEnI.getSslStoreId(), mShEnI.getFbCheckUrl(), m);
            String strJsonResponse = Network.readStringAndCloseStream(in);

            // The response must hold an object named response with a string author_id; if either
            // is missing a JSONException is thrown and execute catches it.
            JSONObject j = new JSONObject(strJsonResponse);
            JSONObject jr = j.getJSONObject("response");
            String value = jr.getString("author_id");
            // The author id is stored before isId checks it, so an empty value is stored too but
            // gives a null task result.
            mShEnI.setFbAuthorId(value);
            return value;
        }

        /**
         * Null and empty strings are rejected; any other string, for example "7", is accepted.
         */
        private static boolean isId(String s) {
            return s != null && s.length() > 0;
        }
    }

}
