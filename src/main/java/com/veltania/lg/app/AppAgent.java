/*
 * Backs the app's environment interfaces with one Android Context. URL getters join AppValues
 * constants. Account, login and counter state is read from and committed to the private preference
 * file named by SHARED_PREFERENCES. Progress requests are forwarded as events to whatever
 * dispatcher was last set. The log storage is built in the constructor, while the database storage
 * is built on first request and then reused. Two getters fall back to older preference files when
 * the current file holds no usable value, so values saved under those files still read back until
 * a new value is written.
 */
package com.veltania.lg.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

import com.veltania.lg.R;
import com.veltania.lg.app.progress.Progress;
import com.veltania.lg.app.storage.AsDbStorage;
import com.veltania.lg.app.storage.AsLogStorage;
import com.veltania.lg.app.storage.SQLiteHelper;
import com.veltania.lg.banner.IBannerEnv;
import com.veltania.lg.log.NetLog;
import com.veltania.lg.services.LgOpService;
import com.veltania.lg.share.AuthorInfo;
import com.veltania.lg.share.IDialogStarter;
import com.veltania.lg.share.IShareEnv;
import com.veltania.lg.share.ShareDialog;
import com.veltania.tools.events.Dispatchers;

import javax.annotation.Nonnull;

import org.valterio.tool.activity.IForResultStarter;
import org.valterio.tool.bcops.BcTaskHelper;
import org.valterio.tool.events.Listeners;

public class AppAgent implements Progress.IProgressHandler, IAppUrls, IShareEnv, IBannerEnv {

    @Deprecated
    public static final String OLD_EDITOR_PROP_NAME = "EditorActivity_Preferences";
    @Deprecated
    public static final String PN_OLDE_LGID = "LgId";
    /**
     * Older preference files, opened only by the fallback reads in wereDefaultGraffitiesLoaded and
     * getLastTimeApiOpenAppCalled.
     */
    private static final String OLD_WELCOME_PREF_NAME = "WelcomePreferences";
    private static final String OLD_GALLERY_PREF_NAME = "GalleryPreferences";
    private static final String SHARED_PREFERENCES = "AppProperties";
    private static final String PN_OLDG_DEF_LG_LOADED = "wasDefaultGraffitiesLoaded";
    /**
     * Same string as PN_LAST_TIME_APIOPENAPP_CALLED, but it is looked up in the old welcome file,
     * so the two never collide.
     */
    private static final String PN_OLDW_APIOPENAPP_CALLED = "lastTimeApiOpenAppCalled";
    /**
     * The user id, author id and hash are written together in one commit by setUserAuthorId.
     */
    private static final String PN_USER_ID = "userId";
    private static final String PN_AUTHOR_ID = "authorId";
    private static final String PN_USER_HASH = "userHash";
    private static final String PN_LAST_TIME_APIOPENAPP_CALLED = "lastTimeApiOpenAppCalled";
    private static final String PN_LAST_EDITED_LGID = "lastEditedLgId";
    private static final String PN_SERVERMESSAGE_MESSAGE = "serverMessageMessage";
    private static final String PN_SERVERMESSAGE_HREF = "serverMessageHref";
    private static final String PN_SERVERMESSAGE_ACTION = "serverMessageAction";
    /**
     * Differs in spelling from PN_OLDG_DEF_LG_LOADED and lives in another file, so setting it
     * never changes the old flag.
     */
    private static final String PN_DEF_LG_LOADED = "wereDefaultGraffitiesLoaded";
    private static final String PN_SHOW_MARKET_REVIEW_LINK = "showMarketReviewLink";
    /**
     * The VK user id is stored as a long, with -1 meaning absent, while the Facebook user id below
     * is stored as a string.
     */
    private static final String PN_VK_USER_ID = "vkUserId";
    private static final String PN_VK_TOKEN = "vkToken";
    private static final String PN_VK_PHOTO_URL = "vkPhotoUrl";
    private static final String PN_VK_AUTHOR_ID = "vkAuthorId";
    private static final String PN_VK_ARTIST_NAME = "vkArtistName";
    private static final String PN_FB_USER_ID = "fbUserId";
    private static final String PN_FB_TOKEN = "fbToken";
    private static final String PN_FB_PHOTO_URL = "fbPhotoUrl";
    private static final String PN_FB_AUTHOR_ID = "fbAuthorId";
    private static final String PN_FB_ARTIST_NAME = "fbArtistName";
    private static final String PN_SENT_GRAFFITIES_NUMBER = "sentGraffitiesNumber";
    private static final String PN_DRAWN_GRAFFITIES_NUMBER = "drawnGraffitiesNumber";
    /**
     * Created once in the constructor, so every getLogStorage call returns this same object.
     */
    private NetLog.ILogStorage mLogStorage;
    @Nonnull
    private Context mContext;
    /**
     * Stays null until the first getDbStorage call.
     */
    private AsDbStorage mDbStorage;
    /**
     * May be null, and then both progress methods do nothing.
     */
    private Progress.IProgressDispatcher mProgressDispatcher;

    public AppAgent(@Nonnull Context context) {
        mContext = context;
        mLogStorage = new AsLogStorage(context);
    }

    @Override
    public NetLog.ILogStorage getLogStorage() {
        return mLogStorage;
    }

    @Override
    public AppKiller getAppKiller() {
        return AppKiller.getInstance();
    }

    @Override
    @Nonnull
    public AsDbStorage getDbStorage() {
        // Built with its SQLiteHelper on the first call and cached, so later calls return the same
        // instance.
        AsDbStorage storage = mDbStorage;
        if (storage == null) {
            SQLiteHelper oh = new SQLiteHelper(mContext);
            storage = new AsDbStorage(mContext, oh);
            mDbStorage = storage;
        }
        return storage;
    }

    public void setProgressDispatcher(Progress.IProgressDispatcher pd) {
        mProgressDispatcher = pd;
    }

    @Override
    public void showProgressDialog(String title, String message, boolean isCancelable) {
        // Wraps the title, message and cancel flag in one ProgressParam that travels with the
        // SHOW_PROGRESS event.
        if (mProgressDispatcher != null) {
            mProgressDispatcher.dispatchEvent(Dispatchers.castToNonnull(Progress.ProgressEvent.SHOW_PROGRESS),
                    new Progress.ProgressParam(title, message, isCancelable));
        }
    }

    @Override
    public void hideProgressDialog() {
        if (mProgressDispatcher != null) {
            // Hiding carries the shared EMPTY parameter because the event needs no data.
            mProgressDispatcher.dispatchEvent(Dispatchers.castToNonnull(Progress.ProgressEvent.HIDE_PROGRESS),
                    Progress.ProgressParam.EMPTY);
        }
    }

    public String callCopyLgTask(Long lgId) {
        // Each of these three methods hands its argument and the context to LgOpService and
        // returns that call's string unchanged.
        return LgOpService.callCopyTask(lgId, mContext);
    }

    public String callDecodeLgTask(String tag) {
        return LgOpService.callDecodeTask(tag, mContext);
    }

    public String callDownloadLgTask(String serverId) {
        return LgOpService.callDownloadTask(serverId, mContext);
    }


    @Override
    public int getSslStoreId() {
        // Returns the id of the raw resource ca_store, not its bytes.
        return R.raw.ca_store;
    }

    @Override
    public String getRegisterUrl() {
        // REGISTER_URL is already complete, while the getters below append a postfix to URL, e.g.
        // getUploadUrl gives URL followed by send.
        return AppValues.REGISTER_URL;
    }

    @Override
    public String getUploadUrl() {
        return AppValues.URL + AppValues.UPLOAD_POSTFIX;
    }

    @Override
    public String getVkUploadUrl() {
        return AppValues.URL + AppValues.VK_UPLOAD_POSTFIX;
    }

    @Override
    public String getVkCheckUrl() {
        return AppValues.URL + AppValues.VK_CHECK_POSTFIX;
    }

    @Override
    public String getFbUploadUrl() {
        return AppValues.URL + AppValues.FB_UPLOAD_POSTFIX;
    }

    @Override
    public String getFbCheckUrl() {
        return AppValues.URL + AppValues.FB_CHECK_POSTFIX;
    }

    @Override
    public String getDailyListUrl() {
        return AppValues.URL + AppValues.DAILY_LIST_POSTFIX;
    }

    @Override
    public String getImageUrl(String serverId) {
        // IMAGE_POSTFIX ends in a query key, so serverId becomes the gid value without escaping,
        // e.g. serverId 42 gives URL followed by image?gid=42.
        return AppValues.URL + AppValues.IMAGE_POSTFIX + serverId;
    }

    @Override
    public String getBGetUrl() {
        return AppValues.URL + AppValues.BGET_POSTFIX;
    }

    @Override
    public String getOpenAppUrl() {
        return AppValues.URL + AppValues.OPENAPP_POSTFIX;
    }

    @Override
    public String getLogUrl() {
        return AppValues.URL + AppValues.LOG_POSTFIX;
    }

    @Override
    public String getSmsUrl(String serverId) {
        // Built from SMS_URL rather than URL, so it does not follow the API base.
        return AppValues.SMS_URL + serverId;
    }

    @Override
    public String getVkUrl(String serverId) {
        return AppValues.VK_URL + serverId;
    }

    @Override
    public String getFacebookUrl(String serverId) {
        return AppValues.SMS_URL + serverId;
    }

    @Override
    public String getDownloadUrl(String serverId) {
        // Like getImageUrl, the id is appended as the gid query value, e.g. 42 gives URL followed
        // by get?gid=42.
        return AppValues.URL + AppValues.DOWNLOAD_POSTFIX + serverId;
    }

    @Override
    public boolean isNetworkAvailable() {
        return BcTaskHelper.isNetworkAvailable(mContext);
    }

    @Override
    public long handleVkLoginExtras(Bundle extras) {
        String token = extras.getString("vkToken");
        long userId = extras.getLong("vkUserId", -1L);
        String name = extras.getString("vkUserName");
        String photoUrl = extras.getString("vkUserPhoto");
        setVkAccessPref(token, userId);
        setVkAuthorInfo(name, photoUrl);
        return userId;
    }

    @Override
    public String getVkAppId() {
        return AppValues.VK_APP_ID;
    }

    @Override
    public long getVkUserId() {
        // Returns -1 until setVkAccessPref has stored an id.
        return getSharedPreferences().getLong(PN_VK_USER_ID, -1L);
    }

    @Override
    public String getVkToken() {
        return getSharedPreferences().getString(PN_VK_TOKEN, null);
    }

    @Override
    public String getVkPhotoUrl() {
        return getSharedPreferences().getString(PN_VK_PHOTO_URL, null);
    }

    @Override
    public void setVkAccessPref(String token, long userId) {
        SharedPreferences shp = getSharedPreferences();
        SharedPreferences.Editor editor = shp.edit();
        // User id and token go in one commit, so a reader never sees one without the other.
        editor.putLong(PN_VK_USER_ID, userId);
        editor.putString(PN_VK_TOKEN, token);
        editor.commit();
    }

    @Override
    public void setVkAuthorId(String authorId) {
        SharedPreferences shp = getSharedPreferences();
        SharedPreferences.Editor editor = shp.edit();
        editor.putString(PN_VK_AUTHOR_ID, authorId);
        editor.commit();
    }

    @Override
    public void setVkAuthorInfo(String artistName, String photoUrl) {
        SharedPreferences shp = getSharedPreferences();
        SharedPreferences.Editor editor = shp.edit();
        editor.putString(PN_VK_ARTIST_NAME, artistName);
        editor.putString(PN_VK_PHOTO_URL, photoUrl);
        editor.commit();
    }

    @Override
    public AuthorInfo getVkAuthorInfo() {
        AuthorInfo info = new AuthorInfo();
        SharedPreferences shp = getSharedPreferences();
        info.authorId = shp.getString(PN_VK_AUTHOR_ID, null);
        info.platformAuthorId = Long.toString(shp.getLong(PN_VK_USER_ID, -1L));
        info.platformId = AppValues.APP_VK_PLATFORM;
        info.name = shp.getString(PN_VK_ARTIST_NAME, null);
        return info;
    }

    @Override
    public String getFbUserId() {
        return getSharedPreferences().getString(PN_FB_USER_ID, null);
    }

    @Override
    public String getFbToken() {
        return getSharedPreferences().getString(PN_FB_TOKEN, null);
    }

    @Override
    public void setFbAccessPref(String token, String userId) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(PN_FB_USER_ID, userId);
        editor.putString(PN_FB_TOKEN, token);
        editor.commit();
    }

    @Override
    public void setFbAuthorId(String authorId) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(PN_FB_AUTHOR_ID, authorId);
        editor.commit();
    }

    @Override
    public void setFbAuthorInfo(String artistName, String photoUrl) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(PN_FB_ARTIST_NAME, artistName);
        editor.putString(PN_FB_PHOTO_URL, photoUrl);
        editor.commit();
    }

    @Override
    public AuthorInfo getFbAuthorInfo() {
        AuthorInfo info = new AuthorInfo();
        SharedPreferences shp = getSharedPreferences();
        info.authorId = shp.getString(PN_FB_AUTHOR_ID, null);
        info.platformAuthorId = shp.getString(PN_FB_USER_ID, null);
        info.platformId = AppValues.APP_FB_PLATFORM;
        info.name = shp.getString(PN_FB_ARTIST_NAME, null);
        return info;
    }

    @Override
    public int getWapstartAppId() {
        return AppValues.WAPSTART_APP_ID;
    }

    @Override
    public String getAdMobAppId() {
        return AppValues.ADMOB_APP_ID;
    }

    @Override
    public Resources getResources() {
        return mContext.getResources();
    }

    @Override
    public String getAppVersion() {
        return AppValues.APP_VERSION;
    }

    @Override
    public IDialogStarter createShareDialog(@Nonnull Activity activity, @Nonnull IForResultStarter starter, @Nonnull Listeners.IListener<Intent> handler, long lgId) {
        return new ShareDialog(activity, starter, handler, lgId);
    }

    @Override
    public String getUserId() {
        return getSharedPreferences().getString(PN_USER_ID, null);
    }

    @Override
    public String getUserHash() {
        return getSharedPreferences().getString(PN_USER_HASH, null);
    }

    @Override
    public AuthorInfo getAuthorInfo() {
        AuthorInfo info = new AuthorInfo();
        SharedPreferences shp = getSharedPreferences();
        info.authorId = shp.getString(PN_AUTHOR_ID, null);
        info.platformAuthorId = shp.getString(PN_USER_ID, null);
        info.platformId = AppValues.APP_PLATFORM;
        return info;
    }

    @Override
    public void setUserAuthorId(String userId, String authorId, String hash) {
        SharedPreferences shp = getSharedPreferences();
        SharedPreferences.Editor editor = shp.edit();
        editor.putString(PN_USER_ID, userId);
        editor.putString(PN_AUTHOR_ID, authorId);
        editor.putString(PN_USER_HASH, hash);
        editor.commit();
    }

    /**
     * A true value in the current file wins. Otherwise the old gallery file is checked, so with
     * false here and true there the result is true. Writing false through
     * setDefaultGraffitiesLoaded therefore cannot hide an old true.
     */
    public boolean wereDefaultGraffitiesLoaded() {
        SharedPreferences p = getSharedPreferences();
        boolean res = (p != null && p.getBoolean(PN_DEF_LG_LOADED, false));
        if (!res) {
            p = mContext.getSharedPreferences(OLD_GALLERY_PREF_NAME, Context.MODE_PRIVATE);
            res = p.getBoolean(PN_OLDG_DEF_LG_LOADED, false);
        }
        return res;
    }

    public void setDefaultGraffitiesLoaded(boolean wereLoaded) {
        SharedPreferences shp = getSharedPreferences();
        SharedPreferences.Editor editor = shp.edit();
        editor.putBoolean(PN_DEF_LG_LOADED, wereLoaded);
        editor.commit();
    }

    public long getLastTimeApiOpenAppCalled() {
        long res = 0L;
        SharedPreferences p = getSharedPreferences();
        if (p != null) {
            res = p.getLong(PN_LAST_TIME_APIOPENAPP_CALLED, 0L);
        }
        // A zero or negative stored time counts as unset, e.g. a stored -5 makes the old welcome
        // file's value the result.
        if (res <= 0L) {
            p = mContext.getSharedPreferences(OLD_WELCOME_PREF_NAME, Context.MODE_PRIVATE);
            res = p.getLong(PN_OLDW_APIOPENAPP_CALLED, 0);
        }
        return res;
    }

    public void setLastTimeApiOpenAppCalled(long value) {
        SharedPreferences shp = getSharedPreferences();
        SharedPreferences.Editor editor = shp.edit();
        editor.putLong(PN_LAST_TIME_APIOPENAPP_CALLED, value);
        editor.commit();
    }

    public long getLastEditedLgId() {
        // Returns -1 when nothing has been recorded as last edited.
        long res = -1L;
        SharedPreferences p = getSharedPreferences();
        if (p != null) {
            res = p.getLong(PN_LAST_EDITED_LGID, -1L);
        }
        return res;
    }

    public void setLastEditedLgId(long lgId) {
        SharedPreferences shp = getSharedPreferences();
        SharedPreferences.Editor editor = shp.edit();
        editor.putLong(PN_LAST_EDITED_LGID, lgId);
        editor.commit();
    }

    public boolean shouldShowMarketReviewLink() {
        SharedPreferences p = getSharedPreferences();
        // Defaults to true, so the link shows until setShowMarketReviewLink(false) is committed.
        return (p != null && p.getBoolean(PN_SHOW_MARKET_REVIEW_LINK, true));
    }

    public void saveServerMessage(String message, String action, String href) {
        // The message, action and href are committed together. Each getter below returns null for
        // a part that was never saved.
        SharedPreferences shp = getSharedPreferences();
        SharedPreferences.Editor editor = shp.edit();
        editor.putString(PN_SERVERMESSAGE_MESSAGE, message);
        editor.putString(PN_SERVERMESSAGE_ACTION, action);
        editor.putString(PN_SERVERMESSAGE_HREF, href);
        editor.commit();
    }

    public String getServerMessageMessage() {
        String res = getSharedPreferences().getString(PN_SERVERMESSAGE_MESSAGE,
                /* default = */null);
        return res;
    }

    public String getServerMessageHref() {
        String res = getSharedPreferences().getString(PN_SERVERMESSAGE_HREF,
                /* default = */null);
        return res;
    }

    public String getServerMessageAction() {
        String res = getSharedPreferences().getString(PN_SERVERMESSAGE_ACTION,
                /* default = */null);
        return res;
    }


    public void setShowMarketReviewLink(boolean doShow) {
        SharedPreferences shp = getSharedPreferences();
        SharedPreferences.Editor editor = shp.edit();
        editor.putBoolean(PN_SHOW_MARKET_REVIEW_LINK, doShow);
        editor.commit();
    }

    public int getNumberOfSentGraffities() {
        int res = 0;
        SharedPreferences p = getSharedPreferences();
        if (p != null) {
            res = p.getInt(PN_SENT_GRAFFITIES_NUMBER, 0);
        }
        return res;
    }

    @Override
    public void incrementNumberOfSentGraffities() {
        // Reads the current count and writes it back plus one. At Integer.MAX_VALUE the sum wraps
        // to Integer.MIN_VALUE. When the preferences are null, nothing is written.
        SharedPreferences p = getSharedPreferences();
        if (p != null) {
            int n = p.getInt(PN_SENT_GRAFFITIES_NUMBER, 0);
            SharedPreferences.Editor editor = p.edit();
            editor.putInt(PN_SENT_GRAFFITIES_NUMBER, n + 1);
            editor.commit();
        }
    }

    public int getNumberOfDrawnGraffities() {
        int res = 0;
        SharedPreferences p = getSharedPreferences();
        if (p != null) {
            res = p.getInt(PN_DRAWN_GRAFFITIES_NUMBER, 0);
        }
        return res;
    }

    public void setNumberOfDrawnGraffities(int value) {
        // Overwrites the count outright, unlike the sent counter, which only increments.
        SharedPreferences p = getSharedPreferences();
        SharedPreferences.Editor editor = p.edit();
        editor.putInt(PN_DRAWN_GRAFFITIES_NUMBER, value);
        editor.commit();
    }

    private SharedPreferences getSharedPreferences() {
        // Looks the file up by name on each call. Android caches the instance per name, so
        // repeated lookups are cheap and all callers see the same data.
        return mContext.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

}
