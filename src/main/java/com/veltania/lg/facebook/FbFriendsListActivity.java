/*
 * Facebook flavour of the friends list screen: it keeps the user id and access token in a
 * credentials Bundle under the "userId" and "fbAccessToken" keys and builds FbFriendsSource as the
 * list source. getCredentials hands the same Bundle back so the base activity can return it, and
 * the static helpers pack and unpack that Bundle without an activity.
 */
package com.veltania.lg.facebook;

import android.content.Intent;
import android.os.Bundle;

import com.veltania.lg.friends.FriendsListActivity;
import com.veltania.lg.friends.FriendsSource;

import org.valterio.tool.bcops.IBcConnector;
import org.valterio.tool.events.Listeners.IListener;

public class FbFriendsListActivity extends FriendsListActivity {

	private String mUserId;
	private String mToken;

	
	/**
	 * Writes the same two keys that parseCredentials and extractCredentials read, so all three
	 * must change together.
	 */
	public static final Bundle createCredentials(
			final String userId, final String token) {		
		final Bundle b = new Bundle();
		b.putString("userId", userId);		
		b.putString("fbAccessToken", token);
		return b;
	}

	/**
	 * Returns {userId, token}. With null credentials it returns {-1L, null}; the id is stored as a
	 * string, read back as a long, and defaults to -1 when absent.
	 */
	public static final Object[] extractCredentials(final Bundle credentials) {
		Object[] os;
		if (credentials == null) {
			os = new Object[] { -1L, null };
		} else {
			final String id = credentials.getString("userId");
			final long userId = id == null ? -1L : Long.parseLong(id);
			final String token = credentials.getString("fbAccessToken");
			os = new Object[] { userId, token };
		}		
		return os;
	}
	
	@Override
	protected void parseCredentials(final Bundle credentials) {
		mUserId = credentials.getString("userId");
		mToken = credentials.getString("fbAccessToken");
	}

	@Override
	protected FriendsSource createFriendsSource(final IBcConnector bcConnector, final IListener<Intent> authorityHandler) {
		return new FbFriendsSource(getBcConnector());
	}
	
	@Override
	protected Bundle getCredentials() {
		final Bundle b = new Bundle();
		b.putString("userId", mUserId);		
		b.putString("fbAccessToken", mToken);
		return b;	
	}
	
	@Override
	protected String handleLoginCredentialsAndGetUserId(final Bundle extras, final FriendsSource source) {
		// Returning null means the base AuthorityHandler never treats a login result here as a
		// user change, so the id, name and photo stay as passed in.
		return null;
	}

}
