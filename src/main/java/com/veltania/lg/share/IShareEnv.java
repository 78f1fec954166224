/*
 * Declares the environment the share code needs: database storage, network state, user and author
 * identity, Facebook credentials and author data, share dialog creation, app version, resources,
 * the app killer and log storage. It also extends the app URL and VK environment interfaces.
 * AppAgent is assigned to an IShareEnv in SaveAsLgrTask, which uses it for author info and the app
 * version.
 */
package com.veltania.lg.share;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;

import com.veltania.lg.app.AppKiller;
import com.veltania.lg.app.IAppUrls;
import com.veltania.lg.app2.lgenv.IVkEnv;
import com.veltania.lg.log.NetLog;

import javax.annotation.Nonnull;

import org.valterio.tool.activity.IForResultStarter;
import org.valterio.tool.events.Listeners;

public interface IShareEnv extends IAppUrls, IVkEnv {
    /**
     * Callers such as the save tasks open this storage themselves and close it in a finally block.
     */
    @Nonnull
    IShareStorage getDbStorage();

    boolean isNetworkAvailable();

    String getUserId();

    String getUserHash();

    AuthorInfo getAuthorInfo();

    /**
     * Stores the user id, author id and user hash that the server's registration returned.
     */
    void setUserAuthorId(String userId, String authorId,
                         String hash);

    void incrementNumberOfSentGraffities();

    String getFbUserId();

    String getFbToken();

    void setFbAccessPref(String token, String userId);

    void setFbAuthorInfo(String artistName, String photoUrl);

    void setFbAuthorId(String authorId);

    AuthorInfo getFbAuthorInfo();

    /**
     * ShareDialog takes these same four arguments; its show starts ShareActivity through the
     * starter.
     */
    @Nonnull
    IDialogStarter createShareDialog(@Nonnull Activity activity,
                                     @Nonnull IForResultStarter starter,
                                     @Nonnull Listeners.IListener<Intent> listener, long id);

    String getAppVersion();

    Resources getResources();

    AppKiller getAppKiller();

    NetLog.ILogStorage getLogStorage();
}
