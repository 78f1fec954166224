/*
 * Fetches one VK user's name and photo URL in the background; in LoginActivity, it runs right
 * after the token arrives. init copies user id, app id and token from the intent extras, and
 * execute asks getProfiles for that single id. The reply is a bundle with vkUserName and
 * vkUserPhoto. An empty reply or any exception is only logged and yields a null bundle instead of
 * an error.
 */
package com.veltania.lg.vk;

import android.content.Intent;
import android.os.Bundle;

import com.perm.kate.api.Api;
import com.perm.kate.api.User;

import java.util.ArrayList;

import javax.annotation.Nonnull;

import org.valterio.tool.bcops.IBcTask;
import org.valterio.tool.log.Log;

public class GetUserInfoTask implements IBcTask {
    private long mVkUserId;
    private String mVkAppId;
    private String mVkToken;

    @Nonnull
    public static Intent createIntent(long aVkUserId, String aVkAppId, String aVkToken)
    {
        final Intent intent = new Intent();
        intent.putExtra("vkUserId", aVkUserId);
        intent.putExtra("vkAppId", aVkAppId);
        intent.putExtra("vkToken", aVkToken);
        return intent;
    }

    @Override
    public void init(@Nonnull BcTaskEnv aEnv) {
        final Bundle extras = aEnv.extras;
        if (null!=extras) {
            // -1 when the extra is absent; without any extras, the id stays 0 and the strings stay
            // null.
            mVkUserId = extras.getLong("vkUserId", -1);
            mVkAppId = extras.getString("vkAppId");
            mVkToken = extras.getString("vkToken");
        }//extras
    }

    @Override
    public Bundle execute() {
        final Api api = new Api(mVkToken, mVkAppId);

        // Stays null unless a profile comes back, and the caller treats null as no name or photo.
        Bundle b = null;

        final ArrayList<Long> uidList = new ArrayList<Long>();
        uidList.add(mVkUserId);

        try
        {
            final ArrayList<User> users = api.getProfiles(uidList, null, "photo", null);
            if (users.size()>0) {
                final User me = users.get(0);

                // First and last name joined by one space; a null part appears as the text null.
                final String userName = me.first_name +" "+me.last_name;
                b = new Bundle();
                b.putString("vkUserName", userName);
                b.putString("vkUserPhoto", me.photo);
            }//have user info
            else {
                Log.w(getClass(), "There are no users info");
            }
        }
        catch (Exception e)
        {
            Log.w(getClass(), "Can't get userInfo. "+ e.getMessage());
        }//try

        return b;
    }

}
