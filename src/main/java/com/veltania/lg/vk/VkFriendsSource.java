/*
 * Supplies a VK friends list by running DownloadFriendlistTask in the background through an
 * IBcConnector. setVkParams must come before downloadFriendsList, because the task's intent is
 * built from the fields when the download starts. The running task's id is held until the result
 * arrives or the download is cancelled. In the background, the task checks the network, asks the
 * VK API for friends, turns them into Friend objects sorted by name, and returns them in a Bundle.
 */
package com.veltania.lg.vk;

import android.content.Intent;
import android.os.Bundle;

import com.veltania.lg.R;
import com.veltania.lg.friends.Friend;
import com.veltania.lg.friends.FriendsSource;
import com.perm.kate.api.Api;
import com.perm.kate.api.KException;
import com.perm.kate.api.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.bcops.BcTaskHelper;
import org.valterio.tool.bcops.IBcConnector;
import org.valterio.velo.bcops.simple.IBcTask;
import org.valterio.tool.events.Listeners.IListener;

public class VkFriendsSource extends FriendsSource {

    /**
     * Kept here as well as in the superclass so that tasks can be started, cancelled and
     * unsubscribed.
     */
    private IBcConnector mBcConnector;

    // one listener at time
    private String mFriendsTaskId;

    private String mVkAppId;
    private String mVkToken;
    private long mVkUserId;

    public VkFriendsSource(IBcConnector bcConnector) {
        super(bcConnector);
        this.mBcConnector = bcConnector;
    }

    public void setVkParams(String vkAppId, String vkToken, long vkUserId) {
        mVkAppId = vkAppId;
        mVkToken = vkToken;
        mVkUserId = vkUserId;
    }

    @Override
    protected void downloadFriendsList(final IListener<Bundle> handler) {
        // Only the most recent task id is stored, so a later cancel affects only that task; the
        // callback clears the id first, so cancelling after completion does nothing.
        mFriendsTaskId = mBcConnector.startTypicalTask(getTaskClass(), createIntent(), new IListener<Bundle>() {
            @Override
            public void handle(@Nullable Bundle friendlist) {
                mFriendsTaskId = null;
                handler.handle(friendlist);
            }
        });
    }

    @Override
    public void cancelDownloadingFriendsList() {
        String friendsTaskId = mFriendsTaskId;
        if(friendsTaskId != null) {
            // The task is cancelled and unsubscribed so the handler is not called after
            // cancellation.
            mBcConnector.cancelTask(friendsTaskId);
            mBcConnector.unsubscribeTask(friendsTaskId);
            mFriendsTaskId = null;
        }
    }

    @Override
    public void destroy() {
        // App id and token are cleared; the user id is left as it was.
        mVkAppId = null;
        mVkToken = null;
        super.destroy();
    }



    @Nonnull
    private Class<? extends IBcTask> getTaskClass() {
        return DownloadFriendlistTask.class;
    }

    @Nonnull
    private Intent createIntent() {
        return DownloadFriendlistTask.createIntent(mVkUserId, mVkAppId, mVkToken);
    }

    public static class DownloadFriendlistTask implements IBcTask {

        @Nonnull
        public static Intent createIntent(long vkUserId, String vkAppId, String vkToken) {
            Intent intent = new Intent();
            intent.putExtra("vkUserId", vkUserId);
            intent.putExtra("vkAppId", vkAppId);
            intent.putExtra("vkToken", vkToken);
            return intent;
        }

        /**
         * The result is null for missing extras, no network or an unexpected error; a Bundle with
         * "vkFriendsList" on success; or a Bundle with only "vkErrorCode" when the API throws
         * KException.
         */
        @Override
        public Bundle execute(@Nonnull BcTaskEnv env) {

            Bundle parameters = env.extras;
            if (parameters == null)
                return null;

            long userId = parameters.getLong("vkUserId", -1);
            String clientId = parameters.getString("vkAppId");
            String token = parameters.getString("vkToken");

            String message;
            // With no network the user gets a toast, and the null result reaches the handler in
            // the same way as a failure.
            if (!BcTaskHelper.isNetworkAvailable(env.context)) {
                message = env.context.getString(R.string.dialogShareError_NoInternetMessage);
                if(message != null)
                    env.bcToaster.showToast(message);
                return null;
            }

            Api api = new Api(token, clientId);

            Bundle response = new Bundle();
            try {
                // "photo" is passed as the field list; each user's photo value becomes the
                // Friend's picture.
                List<User> vkFriends = api.getFriends(userId, "photo", null);

                ArrayList<Friend> list = new ArrayList<Friend>();
                for(int i = 0, size = vkFriends.size(); i < size; ++i) {
                    User vkFriend = vkFriends.get(i);
                    // The display name joins first and last name with a space, for example "Ann"
                    // and "Lee" give "Ann Lee".
                    Friend friend = new Friend(vkFriend.uid, vkFriend.first_name + " " + vkFriend.last_name, vkFriend.photo);
                    list.add(friend);
                }

                // sort list by name, ignoring case
                Collections.sort(list, new Comparator<Friend>() {
                    public int compare(Friend lhs, Friend rhs) {
                        // Case is ignored, so "bob" sorts before "Carl".
                        return lhs.name.compareToIgnoreCase(rhs.name);
                    }});

                response.putParcelableArrayList("vkFriendsList", list);
            } catch (KException e) {
                // An API error gives a Bundle that holds the error code and no list.
                response.putInt("vkErrorCode", e.error_code);
            } catch (Exception e) {
                message = env.context.getString(R.string.dialogProgress_VkGettingFriendsList);
                if(message != null)
                    env.bcToaster.showToast(message);
                // Any other failure shows the getting-friends-list string as a toast and returns
                // null.
                response = null;
            }

            return response;
        }
    }
}
