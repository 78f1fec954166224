/*
 * Signs a user into VK inside a WebView and returns the result to its caller. onCreate clears
 * cache and cookies, then loads the authorization page for the app id from the intent. Each page
 * start is checked, and when the redirect URL arrives, its token and user id are stored and
 * GetUserInfoTask is started. That task's result fills in the name and photo URL, then the
 * activity sets RESULT_OK with all four values and finishes. A redirect with an error finishes
 * without setting a result, and mIsDestroyed stops late callbacks from acting on a destroyed
 * activity.
 */
package com.veltania.lg.vk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veltania.lg.R;
import com.veltania.lg.app2.activity.AppActivity;
import com.perm.kate.api.Auth;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners;
import org.valterio.tool.log.Log;

public class LoginActivity extends AppActivity
{

    /**
     * Permission scope passed to Auth.getUrl when building the authorization page address.
     */
    private static final String PERM =
            "notify,friends,photos,audio,wall,groups,messages,notifications,ads,offline";


    private WebView mWebview;

    private String mVkAppId;

    /**
     * Id of the running GetUserInfoTask, cancelled and unsubscribed in onDestroy if still set.
     */
    private String mGunTaskId;

    private String mVkToken;
    private long mVkUserId;
    private String mVkUserName;
    private String mVkPhotoUrl;



    /**
     * Set in onDestroy and checked by parseUrl and by the task listener, since both can run after
     * destruction.
     */
    private boolean mIsDestroyed;

    @Nonnull
    public static Intent createIntent(@Nonnull Context aContext, String aVkAppId)
    {
        // The app id is the only extra; onCreate reads it through getExtras and would throw if the
        // intent had no extras.
        Intent i = new Intent(aContext, LoginActivity.class);
        i.putExtra("vkAppId", aVkAppId);
        return i;
    }







    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        setContentView(R.layout.screen_vklogin);

        mWebview = (WebView) findViewById(R.id.vklogin_webview);
        WebSettings webSettings = mWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        mWebview.clearCache(true);

        mWebview.setWebViewClient(new WVC());

        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        final Bundle extras = getIntent().getExtras();
        mVkAppId = extras.getString("vkAppId");
        final String url = Auth.getUrl(mVkAppId, PERM);
        mWebview.loadUrl(url);
    }


    @Override
    protected void onDestroy() {

        mWebview.stopLoading();
        mWebview = null;

        mVkAppId = null;
        mVkToken = null;
        mVkUserName = null;
        mVkPhotoUrl = null;


        // The task is cancelled and unsubscribed before mIsDestroyed is set and before
        // super.onDestroy runs.
        if (null!=mGunTaskId) {
            getBcConnector().cancelTask(mGunTaskId);
            getBcConnector().unsubscribeTask(mGunTaskId);
            mGunTaskId = null;
        }

        mIsDestroyed = true;
        super.onDestroy();
    }

    private class WVC extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Checked at page start, so the redirect is caught as soon as the WebView begins
            // loading it.
            parseUrl(url);
        }
    }

    private void parseUrl(String url)
    {
        if (mIsDestroyed)
            return;


        if (null==url)
            return;

        try
        {
            // URLs other than the redirect, such as the login pages themselves, are ignored.
            if(url.startsWith(Auth.redirect_url))
            {
                // A redirect containing error= closes the activity without any result data.
                if (!url.contains("error=")) {
                    // auth[0] is the token and auth[1] the user id as text; a value that is not a
                    // number throws, is only logged, and leaves the activity open.
                    final String[] auth = Auth.parseRedirectUrl(url);

                    mVkToken = auth[0];
                    mVkUserId = Long.parseLong(auth[1]);

                    callGetUserNameTask();
                }
                else {
                    finish();
                }

            }//url ok

        }
        catch(Exception e)
        {
            Log.w(getClass(), e);
        }
    }

    private void setResultAndFinish()
    {
        final Intent resultIntent = new Intent();
        // Name and photo are null when the info task returned no bundle.
        resultIntent.putExtra("vkUserId", mVkUserId);
        resultIntent.putExtra("vkToken", mVkToken);
        resultIntent.putExtra("vkUserName", mVkUserName);
        resultIntent.putExtra("vkUserPhoto", mVkPhotoUrl);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }


    private void callGetUserNameTask()
    {
        final Intent intent = GetUserInfoTask.createIntent(mVkUserId, mVkAppId, mVkToken);
        mGunTaskId = getBcConnector().startTypicalTask(GetUserInfoTask.class, intent, new Listeners.IListener<Bundle>() {
            @Override
            public void handle(@Nullable Bundle value) {
                //finish this activity on async
                if (mIsDestroyed)
                    return;

                onGetUserInfoTaskFinish(value);
            }
        });
    }

    private void onGetUserInfoTaskFinish(Bundle aResultBundle)
    {
        mGunTaskId = null;

        // A null bundle still finishes with RESULT_OK, only without name and photo.
        if (aResultBundle!=null)
        {
            mVkUserName = aResultBundle.getString("vkUserName");
            mVkPhotoUrl = aResultBundle.getString("vkUserPhoto");
        }

        setResultAndFinish();
    }


}
