/*
 * Main screen. onCreate sets up the agent, layout and banner, and starts a service when default
 * graffiti are not yet loaded. Each onResume calls checkApiOpenApp, which either starts
 * ApiCallOpenAppTask through the connector and saves its reply, or skips it when the last
 * successful call was recent; either way setupBottom runs afterwards. setupBottom fills the single
 * main_contactUs TextView first with the store review prompt when due, otherwise with the saved
 * server message, and starts the banner only when neither is shown. mIsBottomTextShown and
 * mBottomTextClickHandler carry that state, and onContactUs runs whichever handler was installed
 * last.
 */
package com.veltania.lg.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltania.lg.R;
import com.veltania.lg.activities.base.GuideActivity;
import com.veltania.lg.activities.gallery.GalleryActivity;
import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app.AppHelper;
import com.veltania.lg.app2.activity.AppActivity;
import com.veltania.lg.banner.BannerController;
import com.veltania.lg.edit.EditorActivity;
import com.veltania.lg.services.PrepareDefaultGraffitiesService;
import com.veltania.lg.welcome.MessageControllers.MessageControllerLink;
import com.veltania.lg.welcome.MessageControllers.MessageControllerLinkAndCallback;
import com.veltania.lg.welcome.MessageControllers.MessageControllerMarket;
import com.veltania.lg.welcome.MessageControllers.MessageControllerMarketReview;
import com.veltania.lg.welcome.MessageControllers.MessageControllerNoAction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners;

public class WelcomeActivity extends AppActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The agent must exist before getAppAgent is used on the next line.
        mAppAgent = new AppAgent(this);
        getAppAgent().getAppKiller().checkKiller();

        super.onCreate(savedInstanceState);

        AppHelper.initLogger(this);

        setContentView(R.layout.screen_main);
        if (!wereDefaultGraffitiesLoaded()) {
            loadDefaultGraffities();
        }

        ViewGroup bannerContainerView = (ViewGroup)findViewById(R.id.main_bannerContainer);
        mBannerController = new BannerController(bannerContainerView, getBcConnector(), getAppAgent());

        // check if does not have asyncTask
        try {
            // Class.forName throws ClassNotFoundException when the class is absent, and the
            // activity then finishes.
            Class.forName("android.os.AsyncTask");
        } catch(ClassNotFoundException e) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callback runs either at once or when the task's result arrives, so the bottom area
        // is built from the freshest saved message.
        checkApiOpenApp(new Listeners.IListenerVoid() {
            @Override
            public void handle() {
                setupBottom();
            }
        });
    }

    @Override
    protected void onPause() {
        // The banner is stopped here and restarted in setupBottom on the next resume only if no
        // bottom text is shown.
        mBannerController.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mBannerController.destroy();
        mBannerController = null;
        // A still-pending openApp task is unsubscribed and cancelled. mIsDestroyed also makes a
        // late result callback skip all work.
        String openOpId = mApiCallOpenOpId;
        if (openOpId != null) {
            getBcConnector().unsubscribeTask(openOpId);
            getBcConnector().cancelTask(openOpId);
            mApiCallOpenOpId = null;
        }
        mIsDestroyed = true;
        super.onDestroy();
    }

    public void onExternalClick(View xView) {
        Intent intent = new Intent(this, GalleryActivity.class);
        GalleryActivity.addParamsToIntent(intent, true, false);
        startActivity(intent);
    }

    public void onInternalClick(View xView) {
        Intent intent = new Intent(this, GalleryActivity.class);
        GalleryActivity.addParamsToIntent(intent, false, false);
        startActivity(intent);
    }

    public void onDrawClick(View xView) {
        // The editor opens on the last edited item.
        long lgId = getAppAgent().getLastEditedLgId();
        Intent intent = new Intent(this, EditorActivity.class);
        GuideActivity.addParamsToIntent(intent, lgId, true);
        EditorActivity.addParamsToIntent(intent, true, true);
        startActivity(intent);
    }

    public void onContactUs(View xView) {
        // The handler is null when no bottom text is shown or the controller supplied none.
        if (mBottomTextClickHandler != null) {
            mBottomTextClickHandler.handle();
        }
    }

    private void setupBottom() {
        // The review check runs first, so its prompt takes the area and checkActionShowing then
        // does nothing.
        checkMarketReviewPetitionShowing();
        checkActionShowing();
        if (! mIsBottomTextShown) {
            mBannerController.start();
        }
    }

    private boolean wereDefaultGraffitiesLoaded() {
        return getAppAgent().wereDefaultGraffitiesLoaded();
    }

    private void loadDefaultGraffities() {
        startService(new Intent(this, PrepareDefaultGraffitiesService.class));
    }

    private void checkMarketReviewPetitionShowing() {
        boolean shouldShowMarketReview = shouldShowMarketReview();
        // Fills the prompt whenever it is due, so it replaces a server message shown before, and
        // otherwise hides what is shown.
        if (shouldShowMarketReview || mIsBottomTextShown) {
            TextView marketReviewTextView = (TextView)findViewById(R.id.main_contactUs);
            marketReviewTextView.setVisibility(shouldShowMarketReview ? View.VISIBLE : View.GONE);
            mIsBottomTextShown = shouldShowMarketReview;
            if (shouldShowMarketReview) {
                String message = getResources().getString(R.string.mainscreen_marketReview);
                // The handler opens the store page and clears the review flag, so the prompt is
                // not shown again.
                mBottomTextClickHandler = (message == null) ? null :
                        new MessageControllerMarketReview().fillBottomArea(marketReviewTextView, this, message, getAppAgent());
            }
        }
    }

    private void hideBottomAndClearAction() {
        // Clearing the saved message keeps checkActionShowing from showing it on later resumes.
        getAppAgent().saveServerMessage(null, null, null);
        View message = findViewById(R.id.main_contactUs);
        message.setVisibility(View.GONE);
        mIsBottomTextShown = false;
        mBottomTextClickHandler = null;
    }

    private boolean shouldShowMarketReview() {
        int numberOfSentGraffities = getAppAgent().getNumberOfSentGraffities();
        int numberOfDrawnGraffities = getAppAgent().getNumberOfDrawnGraffities();
        // The prompt needs at least 3 sent or at least 15 drawn. For example, 2 sent with 15 drawn
        // passes and 2 sent with 14 drawn does not. After that the stored flag decides, and the
        // review handler clears it.
        if (numberOfSentGraffities < 3 && numberOfDrawnGraffities < 15) {
            return false;
        }
        return getAppAgent().shouldShowMarketReviewLink();
    }

    /**
     * Runs api/openApp to
     * 1. send usage info about app to server
     * 2. get a message from the server, marked up with [b], [i], [u], [a] and [/] to end any command
     * 3. get an action with values 'none', 'update', 'link' or 'link_close'
     * The result is saved and the handler is called afterwards.
     */
    private static final long APIOPENAPP_INTERVAL = 6*60*60*1000; // interval between updates in ms
    private void checkApiOpenApp(@Nonnull final Listeners.IListenerVoid xHandler) {
        long lastTime = getAppAgent().getLastTimeApiOpenAppCalled();
        // curTime is captured before the task starts, so the stored time is when the request
        // began.
        final long curTime = System.currentTimeMillis();
        // The interval is 6*60*60*1000 = 21,600,000 ms. The time is stored only on success, so a
        // failed call is retried on the next resume. For example, after a success at T, a resume
        // at T+5h skips the call and one at T+7h makes it.
        if (curTime - lastTime > APIOPENAPP_INTERVAL) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            Intent intent = ApiCallOpenAppTask.createIntent(metrics.widthPixels, metrics.heightPixels, metrics.density);
            mApiCallOpenOpId = getBcConnector().startTypicalTask(
                    ApiCallOpenAppTask.class,
                    intent,
                    new Listeners.IListener<Bundle>() {
                        @Override
                        public void handle(@Nullable Bundle xBundle) {
                            // Cleared first so that onDestroy does not cancel a task that has
                            // already finished.
                            mApiCallOpenOpId = null;
                            if (!mIsDestroyed) {
                                if (xBundle != null) {
                                    boolean apiCallSuccess = xBundle.getBoolean("apiCallSuccess", false);
                                    if (apiCallSuccess) {
                                        getAppAgent().setLastTimeApiOpenAppCalled(curTime);
                                    }
                                    String message = xBundle.getString("message");
                                    String action = xBundle.getString("action");
                                    String href = xBundle.getString("href");
                                    // A failed call carries no message keys, so getString yields
                                    // null and nulls are saved as well.
                                    getAppAgent().saveServerMessage(message, action, href);                                    
                                }
                                // Runs with a null Bundle too, from the stored message.
                                xHandler.handle();
                            }
                        }
                    }
            );
        } else {
            xHandler.handle();
        }
    }

    private void checkActionShowing() {
        // The area is left alone when the review prompt is shown, and also when the saved message
        // is null or empty.
        if (! mIsBottomTextShown) {
            String message = getAppAgent().getServerMessageMessage();
            String action = getAppAgent().getServerMessageAction();
            String href = getAppAgent().getServerMessageHref();
            if (message != null && !"".equals(message)) {
                TextView messageTextView = (TextView)findViewById(R.id.main_contactUs);

                // A null controller, meaning an unknown action, leaves the message hidden and
                // clears the shown flag.
                IMessageController messageController = getMessageControllerByAction(action, href);
                if (messageController != null) {
                    mBottomTextClickHandler = messageController.fillBottomArea(messageTextView, this, message,
                            getAppAgent());
                    // isDisplayed is false only when the TextView was null.
                    mIsBottomTextShown = messageController.isDisplayed();
                } else {
                    mIsBottomTextShown = false;
                }
            }
        }
    }

    private @Nullable IMessageController getMessageControllerByAction(@Nullable String action, @Nullable String href) {
        // Link actions without an href fall back to the no-action controller, so the message is
        // still shown.
        if ("update".equals(action)) {
            return new MessageControllerMarket();
        } else if ("link".equals(action)) {
            if (href != null) {
                return new MessageControllerLink(href);
            } else {
                return new MessageControllerNoAction();
            }
        } else if ("link_close".equals(action)) {
            if (href != null) {
                // After the link opens, the callback hides the area and clears the saved message
                // so it does not return.
                return new MessageControllerLinkAndCallback(href,
                        new Listeners.IListenerVoid() {
                            @Override
                            public void handle() {
                                hideBottomAndClearAction();
                            }
                        }
                );
            } else {
                return new MessageControllerNoAction();
            }
        } else if ("none".equals(action)) {
            return new MessageControllerNoAction();
        } else { // unknown actions
            // A null action also lands here, so the message is not shown.
            return null;
        }
    }

    private @Nonnull AppAgent getAppAgent() {
        return mAppAgent;
    }

    private AppAgent mAppAgent;
    private BannerController mBannerController;
    /**
     * True while the bottom TextView holds either the review prompt or a server message.
     */
    private boolean mIsBottomTextShown;
    private boolean mIsDestroyed;
    /**
     * Id of the running openApp task, or null when none is pending.
     */
    private @Nullable String mApiCallOpenOpId;
    private @Nullable Listeners.IListenerVoid mBottomTextClickHandler;
}
