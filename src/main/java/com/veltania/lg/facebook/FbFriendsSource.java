/*
 * Fetches the friends of the active Facebook session without blocking. Each returned user becomes
 * a Friend built from its id, its name and its "picture" property, and the handler receives a
 * Bundle or null. cancelDownloadingFriendsList sets a flag that makes the pending callback drop
 * its result, and each new download clears that flag first.
 */
package com.veltania.lg.facebook;

import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.veltania.lg.friends.Friend;
import com.veltania.lg.friends.FriendsSource;

import java.util.ArrayList;
import java.util.List;

import org.valterio.tool.bcops.IBcConnector;
import org.valterio.tool.events.Listeners.IListener;

/**
 * Friends of the active Facebook session. The result Bundle is shaped as FriendsSource reads it:
 * "vkFriendsList" on success, null on failure.
 */
public class FbFriendsSource extends FriendsSource {

	private boolean mIsCancelled;

	public FbFriendsSource(final IBcConnector bcConnector) {
		super(bcConnector);
	}

	@Override
	protected void downloadFriendsList(final IListener<Bundle> handler) {
		mIsCancelled = false;
		Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
			@Override
			public void onCompleted(final List<GraphUser> users, final Response response) {
				// After a cancel, the handler is not called for the request that is still pending.
				if (mIsCancelled) {
					return;
				}
				Bundle result = null;
				// A null user list, as on a failed request, reaches the handler as a null Bundle.
				if (users != null) {
					final ArrayList<Friend> friends = new ArrayList<Friend>();
					for (final GraphUser user : users) {
						friends.add(new Friend(user.getId(), user.getName(), (String) user.getProperty("picture")));
					}
					result = new Bundle();
					result.putParcelableArrayList("vkFriendsList", friends);
				}
				handler.handle(result);
			}
		}).executeAsync();
	}

	@Override
	public void cancelDownloadingFriendsList() {
		mIsCancelled = true;
	}
}
