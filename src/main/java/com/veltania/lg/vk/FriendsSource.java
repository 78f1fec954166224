/*
 * Keeps a list of friends loaded by a background task and supplies their avatars through the
 * SlowSource machinery, one image request at a time. downloadFriendsList starts
 * DownloadFriendlistTask with the values set by setVkParams. Its result reaches
 * onFriendsListFinish, which either sends an error to one of the two listeners or replaces the
 * list, drops null entries and refreshes slow items. loadSlowData starts LoadBitmapTask for one
 * position and passes the decoded bitmap to onSlowDataLoaded, with mImageTaskId marking the single
 * request in flight. destroy cancels both tasks and nulls the fields, so later calls that use the
 * list or the connector would throw.
 */
package com.veltania.lg.vk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.veltania.tools.errors.LGRuntimeException;
import com.perm.kate.api.Api;
import com.perm.kate.api.KException;
import com.perm.kate.api.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.bcops.BcTaskException;
import org.valterio.tool.bcops.BcTaskHelper;
import org.valterio.tool.bcops.ErrorParcelable;
import org.valterio.tool.bcops.IBcConnector;
import org.valterio.tool.bcops.IBcTask;
import org.valterio.tool.cast.NonnullableCasts;
import org.valterio.tool.events.Listeners;
import org.valterio.tool.lists2.ISlowSource;
import org.valterio.tool.lists2.ISource;
import org.valterio.tool.lists2.SlowSource;
import org.valterio.tool.log.Log;

/**
 * async loading of friend lists
 * async loading of friend avatars, one at a time
 * @see LoadBitmapTask
 */
public class FriendsSource extends SlowSource implements ISlowSource, ISource {

    /**
     * The connector is used for every task start, cancel and unsubscribe; setVkParams must be
     * called before downloadFriendsList, otherwise the task intent carries null strings and user
     * id 0.
     */
    public FriendsSource(IBcConnector aBcConnector)
    {
        mBcConnector = aBcConnector;
    }

    private IBcConnector mBcConnector;
    /**
     * Id of the running friend-list task, or null when none; cleared on finish and on cancel.
     */
    private String mFriendsTaskId;

    /**
     * Id of the avatar task in flight; while it is non-null, loadSlowData throws, and only the
     * task's own listener resets it to null.
     */
    private String mImageTaskId;
    /**
     * Friends sorted by name as the task delivered them; each successful download replaces the
     * whole list rather than merging.
     */
    private List<Friend> mFriends = new ArrayList<Friend>();

    /**
     * Typed Object because it receives either the task's ErrorParcelable or a boxed VK error code.
     */
    @Nullable
    private Listeners.INistener<Object> mDownloadErrorHandler;

    /**
     * Called instead of the error handler when VK reports error code 5 or -5.
     */
    @Nullable
    private Listeners.IListenerVoid mNeedAuthorityHandler;

    private String mVkAppId;
    private String mVkToken;
    private long mVkUserId;


    public void setDownloadErrorListener(@Nullable Listeners.INistener<Object> aListener)
    {
        mDownloadErrorHandler = aListener;
    }

    public void setNeedAuthorityListener(@Nullable Listeners.IListenerVoid aListener)
    {
        mNeedAuthorityHandler = aListener;
    }


    public void setVkParams(String aVkAppId, String aVkToken, long aVkUserId)
    {
        mVkAppId = aVkAppId;
        mVkToken = aVkToken;
        mVkUserId = aVkUserId;
    }

    public void downloadFriendsList()
    {
        // The returned id is stored so cancelDownloadingFriendsList and destroy can reach the
        // task.
        mFriendsTaskId  = mBcConnector.startTypicalTask(DownloadFriendlistTask.class,
                                                 DownloadFriendlistTask.createIntent(mVkUserId, mVkAppId, mVkToken),
                                                 new Listeners.IListener<Bundle>() {
                                                     @Override
                                                     public void handle(@Nullable Bundle value) { onFriendsListFinish(value); }
                                                 });
    }

    public void cancelDownloadingFriendsList()
    {
        // Read into a local, then cancelled, unsubscribed and cleared, so a repeated call does
        // nothing.
        final String taskId = mFriendsTaskId;
        if (null != taskId)
        {
            mBcConnector.cancelTask(taskId);
            mBcConnector.unsubscribeTask(taskId);
            mFriendsTaskId = null;
        }
    }

    @Override
    public int getLenght()
    {
        return mFriends.size();
    }

    @Override
    public long getItemId(int aPosition) {
        // The position doubles as the id, so ids do not follow a friend across list refreshes.
        return aPosition;
    }

    @Nonnull
    @Override
    public Friend getItem(int aPosition)
    {
        // Throws IndexOutOfBoundsException for positions outside 0 to getLenght()-1.
        return mFriends.get(aPosition);
    }


    @Override
    public void destroy() {

        // Tasks are stopped before super.destroy and before the fields are nulled, because the
        // cancel methods need mBcConnector.
        cancelDownloadingFriendsList();
        cancelLoadingSlowData();
        // cancelLoadingSlowData only cancels the image task, so it is also unsubscribed here, as
        // cancelDownloadingFriendsList does for the list task.
        final String tid = mImageTaskId;
        if (null!=tid) {
            mBcConnector.unsubscribeTask(tid);
        }

        super.destroy();

        mFriends =null;
        mBcConnector =null;
        mVkAppId = null;
        mVkToken = null;
        mFriendsTaskId = null;
        mImageTaskId = null;
    }

    /**
     * Slow items are the Bitmaps made by loadSlowData; recycling releases their pixel memory when
     * SlowSource discards them.
     */
    @Override
    protected void destroySlowItem(@Nonnull Object aSlowItem) {
        ((Bitmap) aSlowItem).recycle();
    }

    @Override
    protected void cancelLoadingSlowData() {
        // Only cancels; mImageTaskId stays set until the task's listener clears it.
        final String tid = mImageTaskId;
        if (null!=tid) {
            mBcConnector.cancelTask(tid);
        }
    }

    @Override
    protected void loadSlowData(int aPosition) {
        // SlowSource is expected to request one item at a time, so a still pending image task
        // means that contract was broken.
        if (null!=mImageTaskId) {
            Log.wtf(getClass(), "Must not be here. Error in SlowSource", null);
            throw new LGRuntimeException("Exception was catched. But it may not be catched ever", null);
        }

        // Uses the friend's photo URL; an out-of-range position throws in getItem before any task
        // starts.
        final Intent intent = LoadBitmapTask.createIntent(getItem(aPosition).photo);
        mImageTaskId = mBcConnector.startTypicalTask(LoadBitmapTask.class,
                                                     intent,
                                                     new Listeners.IListener<Bundle>() {
                                                         @Override
                                                         public void handle(@Nullable Bundle value) {
                                                             // Cleared before anything else so that the next
                                                             // loadSlowData is allowed whatever the result was.
                                                             mImageTaskId = null;
                                                             // With a null bundle, onSlowDataLoaded is never
                                                             // called for this request.
                                                             if (value!=null) {
                                                                 // The error is only logged; onSlowDataLoaded is
                                                                 // still called, with null when the bundle holds no
                                                                 // bitmap bytes.
                                                                 final ErrorParcelable errorParcelable = value.getParcelable("BcService.error");
                                                                 if (errorParcelable != null) {
                                                                     Log.w(getClass(), errorParcelable);
                                                                 }
                                                                 final Bitmap b = LoadBitmapTask.extractBitmapFromResult(value);
                                                                 onSlowDataLoaded(b);
                                                             }
                                                         }
                                                     });
    }

    private void onFriendsListFinish(Bundle aExtras)
    {
        // Cleared first, since the task is over whichever branch follows.
        mFriendsTaskId = null;
        // No result reads as an empty one: no list, so the general error handler is told.
        if (aExtras == null)
            aExtras = new Bundle();

        // A failure reported by the task framework under this key goes only to the general error
        // handler.
        final ErrorParcelable taskError = aExtras.getParcelable("BcService.error");
        if (taskError != null) {
            final Listeners.INistener<Object> h = mDownloadErrorHandler;
            if (null!=h) {
                h.handle(taskError);
            }
        }
        else
        {
            final ArrayList<Friend> friends = aExtras.getParcelableArrayList("vkFriendsList");
            // A VK API error arrives as vkErrorCode; a missing list without a code also counts as
            // an error, with code 0.
            final boolean isError = (aExtras.containsKey("vkErrorCode") || friends==null);
            final int errorCode = aExtras.getInt("vkErrorCode", 0);
            if (isError)
            {
                // Code 5 or -5 goes only to the authority listener, and the general error handler
                // is not called.
                if (Math.abs(errorCode)==5) //need authority
                {
                    final Listeners.IListenerVoid onUnautorized = mNeedAuthorityHandler;
                    if (null!=onUnautorized)
                        onUnautorized.handle();
                }
                else {
                    //general error
                    final Listeners.INistener<Object> h = mDownloadErrorHandler;
                    if (null!=h) {
                        // The code is boxed and sent as Object; for example, an empty bundle
                        // arrives here with friends null and code 0.
                        h.handle(NonnullableCasts.getNonnulInteger(errorCode));
                    }
                }//general error
            }//failed
            else
            {
                //refresh list
                mFriends = friends;

                //remove null
                for (;;)
                {
                    // Removes nulls one at a time, rescanning from the start after each removal,
                    // until indexOf reports none.
                    final int i = mFriends.indexOf(null);
                    if (-1 == i)
                        break;
                    mFriends.remove(i);
                }


                // Runs only after nulls are gone, so listeners see the cleaned list and its final
                // size.
                super.refreshSlowItemsAndDispatchEvent();
            }
        }//not failed
    }


    /**
     * Background half of the friend download: init copies the parameters from the intent extras,
     * and execute fetches friends with their photo field, wraps each as a Friend and sorts them by
     * name, ignoring case.
     */
    public static class DownloadFriendlistTask implements IBcTask {

        private String mVkAppId;
        private String mVkToken;
        private long mVkUserId;
        private BcTaskEnv mEnv;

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
                // -1 when the extra is absent; with no extras at all, the id stays 0 and the
                // strings stay null.
                mVkUserId = extras.getLong("vkUserId", -1);
                mVkAppId = extras.getString("vkAppId");
                mVkToken = extras.getString("vkToken");
            }//extras
            // Kept for its context, which the network check in execute needs.
            mEnv = aEnv;
        }

        @Override
        public Bundle execute() throws BcTaskException {
            // Fails before any request when no network is available.
            if (!BcTaskHelper.isNetworkAvailable(mEnv.context))
                throw new BcTaskException("BcTaskException.noInternet");

            final Api api = new Api(mVkToken, mVkAppId);

            //bundle for events
            final Bundle b = new Bundle();
            try {

                final List<User> rawFriends = api.getFriends(mVkUserId, "photo", null);
                final ArrayList<Friend> friendsList = new ArrayList<>();
                final int s = rawFriends.size();
                for (int i =0; i<s; i++)
                    friendsList.add(new Friend(rawFriends.get(i)));

                Collections.sort(friendsList, new Comparator<Friend>() {
                    @Override
                    public int compare(Friend lhs, Friend rhs) {
                        // Case-insensitive ordering; a null name would throw here and be rethrown
                        // as a network BcTaskException by the catch below.
                        return lhs.name.compareToIgnoreCase(rhs.name);
                    }
                });

                b.putParcelableArrayList("vkFriendsList", friendsList);
            }
            catch (KException e)
            {
                // A VK API error does not fail the task; the code goes back in the bundle so
                // onFriendsListFinish can single out code 5.
                b.putInt("vkErrorCode", e.error_code);
            }
            catch (Exception e)
            {
                // Any other failure during the fetch or the wrapping becomes a network
                // BcTaskException carrying the original message.
                throw new BcTaskException("BcTaskException.network", e.getMessage(), e);
            }

            return b;
        }
    }//class




}
