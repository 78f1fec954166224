/*
 * A friends-list screen for VK: it keeps an app id, user id and token, read from a Bundle under
 * fixed keys in parseCredentials. createFriendsSource hands them to a VkFriendsSource and makes
 * that source's need-authority signal open LoginActivity for a result.
 * handleLoginCredentialsAndGetUserId then takes the returned user id and token into the fields and
 * the source. getCredentials and extractCredentials carry only user id and token, never the app
 * id.
 */
package com.veltania.lg.vk;

import android.content.Intent;
import android.os.Bundle;

import com.veltania.lg.friends.FriendsListActivity;
import com.veltania.lg.friends.FriendsSource;

import org.valterio.tool.bcops.IBcConnector;
import org.valterio.tool.events.Listeners.IListener;
import org.valterio.tool.events.Listeners.IListenerVoid;

public class VkFriendsListActivity extends FriendsListActivity {

    // parameters
    private String mVkAppId;
    private long mVkUserId;
    private String mVkToken;

    /**
     * Writes all three values under the same keys that parseCredentials reads back.
     */
    public static final Bundle createCredentials(String vkAppId, long vkUserId, String vkToken) {
        Bundle extras = new Bundle();
        extras.putLong("vkUserId", vkUserId);
        extras.putString("vkAppId", vkAppId);
        extras.putString("vkToken", vkToken);
        return extras;
    }

    /**
     * Returns a two-element array of {Long user id, String token}; null extras, or a missing user
     * id key, give -1L as the id.
     */
    public static final Object[] extractCredentials(Bundle extras) {
        if(extras == null)
            return new Object[] {-1L, null};
        else {
            long vkUserId = extras.getLong("vkUserId", -1);
            String vkToken = extras.getString("vkToken");
            return new Object[] {vkUserId, vkToken};
        }
    }

    // life cycle

    @Override
    protected void parseCredentials(Bundle extras) {
        // No default is given here, so a missing user id key yields 0 rather than the -1 used
        // elsewhere.
        mVkUserId = extras.getLong("vkUserId");
        mVkAppId = extras.getString("vkAppId");
        mVkToken = extras.getString("vkToken");
    }

    // implementation methods

    @Override
    protected FriendsSource createFriendsSource(IBcConnector bcConnector, final IListener<Intent> authorityHandler) {
        VkFriendsSource friendlist = new VkFriendsSource(getBcConnector());
        friendlist.setVkParams(mVkAppId, mVkToken, mVkUserId);
        friendlist.setNeedAuthorityListener(new IListenerVoid() {
            @Override
            public void handle() {
                // The login screen's result is routed to authorityHandler, which the base class
                // supplies to receive the new credentials.
                Intent intent = LoginActivity.createIntent(VkFriendsListActivity.this, mVkAppId);
                getForResultStarter().startForResult(intent, authorityHandler);
            }
        });
        return friendlist;
    }

    @Override
    protected Bundle getCredentials() {
        Bundle extras = new Bundle();
        extras.putLong("vkUserId", mVkUserId);
        extras.putString("vkToken", mVkToken);
        return extras;
    }

    @Override
    protected String handleLoginCredentialsAndGetUserId(Bundle extras, FriendsSource friendlist) {
        String userId;
        long vkUserId = extras.getLong("vkUserId", -1);
        // A negative id, including -1 from a missing key, means login gave no user: null is
        // returned and the fields stay unchanged.
        if(vkUserId < 0)
            userId = null;
        else {
            mVkUserId = vkUserId;
            mVkToken = extras.getString("vkToken");
            ((VkFriendsSource) friendlist).setVkParams(mVkAppId, mVkToken, mVkUserId);
            // For example, user id 12345 becomes "12345".
            userId = Long.toString(mVkUserId);
        }
        return userId;
    }
}
