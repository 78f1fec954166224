/*
 * Runs the welcome screen's startup work. On construction it may run the api.open.app background
 * task, which is skipped if the last successful call was under six hours ago, and stores the
 * server's message. It then fills the bottom text area in priority order: a market-review petition
 * first, then the server message chosen by its action, and only if neither is shown a banner. It
 * also starts the default-graffities service until the agent reports them loaded. resume and pause
 * start and stop the banner, and close cancels a pending api task. mIsBottomTextShown is the state
 * that all these steps share.
 */
package com.veltania.lg.welcome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltania.lg.R;
import com.veltania.lg.app.AppAgent;
import com.veltania.lg.banner.BannerController;
import com.veltania.lg.banner.ISubBanner;
import com.veltania.lg.services.PrepareDefaultGraffitiesService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.bcops.IBcConnector;
import org.valterio.tool.events.Listeners.IListener;
import org.valterio.tool.events.Listeners.IListenerVoid;

public class OpenAppHelper {

    @Nonnull
    private final Activity activity;
    @Nonnull
    private final IBcConnector mBcConnector;
    @Nonnull
    private final AppAgent agent;
    @Nullable
    private final TextView messageTextView;
    /**
     * Set between resume and pause, so a banner created after the async reply starts only if the
     * screen is already resumed.
     */
    private boolean mIsResumed;

    /**
     * Id of the pending api.open.app task, or null when none is running.
     */
    @Nullable
    private String mApiCallOpenOpId;

    /**
     * Six hours, that is 21,600,000 ms.
     */
    private static final long APIOPENAPP_INTERVAL = 6 * /* hour */ 1000 * 60 * 60;

    /**
     * True while the bottom area shows the review petition or a server message; no banner is
     * created while it is true.
     */
    private boolean mIsBottomTextShown;
    private boolean mIsDestroyed;
    /**
     * The action from the current message controller, shared by the text's click listener and the
     * dialog's OK button.
     */
    private IListenerVoid mBottomTextClickHandler;
    private BannerController mBannerController;

    @SuppressWarnings("ConstantConditions")
    public OpenAppHelper(@Nonnull Activity activity, @Nonnull final IBcConnector bcConnector, @Nonnull final AppAgent agent
            , @Nullable final TextView messageTextView, @Nullable final ViewGroup bannerContainer, @Nullable final ISubBanner.IBannerListener bannerListener) {
        this.activity = activity;
        this.agent = agent;
        this.mBcConnector = bcConnector;
        this.messageTextView = messageTextView;

        // check api.open.app if needed and then handle market review and server message
        checkApiOpenApp(new IListenerVoid() {
            public void handle() {
                checkMarketReviewPetitionShowing();
                checkActionShowing();
                if(! mIsBottomTextShown && bannerContainer != null) {
                    mBannerController = new BannerController(bannerContainer, bcConnector, agent, bannerListener);
                    // Covers the case where resume happened before the async reply created the
                    // controller.
                    if(mIsResumed)
                        mBannerController.start();
                }
            }});


        // load default graffities
        if(! wereDefaultGraffitiesLoaded())
            loadDefaultGraffities();
    }

    public void resume() {
        mIsResumed = true;
        if(mBannerController != null)
            mBannerController.start();
    }

    public void pause() {
        mIsResumed = false;
        if(mBannerController != null)
            mBannerController.stop();
    }


    public void close() {
        // Unsubscribing before cancelling keeps the callback from firing after close.
        String apiCallOpenAppOpId = mApiCallOpenOpId;
        if (apiCallOpenAppOpId != null) {
            mBcConnector.unsubscribeTask(apiCallOpenAppOpId);
            mBcConnector.cancelTask(apiCallOpenAppOpId);
            mApiCallOpenOpId = null;
        }
    }


    // default graffities

    private boolean wereDefaultGraffitiesLoaded() {
        return getAppAgent().wereDefaultGraffitiesLoaded();
    }

    private void loadDefaultGraffities() {
        // The service is started on each construction until the agent reports the graffities
        // loaded.
        Intent intent = new Intent(activity, PrepareDefaultGraffitiesService.class);
        activity.startService(intent);
    }


    // api.open.app

    @Nonnull
    private AppAgent getAppAgent() {
        return agent;
    }

    private void checkApiOpenApp(@Nonnull final IListenerVoid handler) {
        AppAgent appAgent = getAppAgent();
        final long curTime = System.currentTimeMillis();
        long lastTime = appAgent.getLastTimeApiOpenAppCalled();
        // For example, a last call 5 hours ago gives 18,000,000 ms, not above 21,600,000, so no
        // task runs and the handler runs at once; a stored time of 0 always passes.
        long passedTimeFromLast = curTime - lastTime;
        if(passedTimeFromLast > APIOPENAPP_INTERVAL) {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            Intent taskIntent = ApiCallOpenAppTask.createIntent(dm.widthPixels, dm.heightPixels, dm.density);
            mApiCallOpenOpId = mBcConnector.startTypicalTask(ApiCallOpenAppTask.class,  taskIntent, new IListener<Bundle>() {
                @Override
                public void handle(@Nullable Bundle response) {
                    mApiCallOpenOpId = null;
                    if (! mIsDestroyed && response != null) {

                        boolean apiCallSuccess = response.getBoolean("apiCallSuccess", false);
                        // The time is saved only on success, so a failed call is retried the next
                        // time the helper is created.
                        if(apiCallSuccess)
                            getAppAgent().setLastTimeApiOpenAppCalled(curTime);
                        String message = response.getString("message");
                        String action = response.getString("action");
                        String text = response.getString("href");
                        // The server message is saved whatever the success flag, replacing the
                        // previous one.
                        getAppAgent().saveServerMessage(message, action, text);

                        handler.handle();
                    }
                }
            });
        }
        else
            handler.handle();
    }


    // market review

    private boolean shouldShowMarketReview() {
        AppAgent appAgent = getAppAgent();
        int numberOfSentGraffities = appAgent.getNumberOfSentGraffities();
        int numberOfDrawnGraffities = appAgent.getNumberOfDrawnGraffities();
        // The agent's check is reached only after at least 3 sends or 15 drawings; for example, 2
        // sent and 15 drawn goes on to the agent.
        if(numberOfSentGraffities < 3 && numberOfDrawnGraffities < 15)
            return false;

        return appAgent.shouldShowMarketReviewLink();
    }

    private void checkMarketReviewPetitionShowing() {

        boolean shouldShowMarketReview = shouldShowMarketReview();
        // It acts only when the wanted state differs from the current one; at startup the flag is
        // false, so in practice this only turns the petition on.
        if(mIsBottomTextShown != shouldShowMarketReview) {
            // contactUsMessage was not shown earlier, and we should show it
            // or
            // contactUsMessage was shown earlier, and we should not show it

            TextView bottomText = messageTextView;
            if (bottomText != null) {

                if(shouldShowMarketReview) {
                    bottomText.setVisibility(View.VISIBLE);
                    mIsBottomTextShown = true;
                    String message = activity.getResources().getString(R.string.mainscreen_marketReview);
                    // If the string is missing, the click handler is null and taps do nothing.
                    if(message != null) {
                        MessageControllers.MessageController messageController = new MessageControllers.MessageControllerMarketReview();
                        mBottomTextClickHandler = messageController.fillBottomArea(bottomText, activity, message, getAppAgent());
                    }
                    else
                        mBottomTextClickHandler = null;
                }
                else {
                    bottomText.setVisibility(View.GONE);
                    mIsBottomTextShown = false;
                }

                if(mIsBottomTextShown) {
                    bottomText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(mBottomTextClickHandler != null)
                                mBottomTextClickHandler.handle();
                        }});
                }
            }
        }
    }


    private void checkActionShowing() {
        // A server message is considered only when the review petition is not already shown.
        if(! mIsBottomTextShown) {
            String message = getAppAgent().getServerMessageMessage();
            String action = getAppAgent().getServerMessageAction();
            String text = getAppAgent().getServerMessageHref();


            // A null or empty stored message shows nothing.
            if(message != null && ! "".equals(message)) {
                // Without a text view, a detached TextView is filled only to carry the text into
                // an alert dialog.
                TextView bottomText = messageTextView != null
                        ? messageTextView
                        : new TextView(activity);

                IMessageController messageController = getMessageControllerByAction(action, text);
                if(messageController != null) {
                    mBottomTextClickHandler = messageController.fillBottomArea(bottomText, activity, message, getAppAgent());
                    // The controller decides whether anything is displayed; an unknown action
                    // gives no controller and nothing is shown.
                    mIsBottomTextShown = messageController.isDisplayed();
                }
                else
                    mIsBottomTextShown = false;

                if(mIsBottomTextShown) {
                    if(messageTextView != null) {
                        messageTextView.setVisibility(View.VISIBLE);
                    }
                    else {
                        // The dialog shows the filled text, and its OK button runs the same click
                        // handler.
                        showAsAlertDialog(bottomText);
                    }
                    bottomText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(mBottomTextClickHandler != null)
                                mBottomTextClickHandler.handle();
                        }});
                }
            }
        }
    }

    private void showAsAlertDialog(@Nonnull TextView bottomText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(bottomText.getText());
        builder.setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mBottomTextClickHandler != null)
                    mBottomTextClickHandler.handle();
            }
        });
        // Cancel only dismisses the dialog.
        builder.setNegativeButton(R.string.dialog_Cancel, null);
        builder.show();
    }


    @Nullable
    private IMessageController getMessageControllerByAction(@Nullable final String action, @Nullable final String text) {

        IMessageController messageController = null;

        if("update".equals(action)) {
            // reset the last call time so api.open.app is called again next time
            getAppAgent().setLastTimeApiOpenAppCalled(0);
            messageController = new MessageControllers.MessageControllerMarket();
        }
        else if("link".equals(action)) {
            // A link action without an href falls back to a controller with no action.
            if(text != null)
                messageController = new MessageControllers.MessageControllerLink(text);
            else
                messageController = new MessageControllers.MessageControllerNoAction();
        }
        else if("link_close".equals(action)) {
            if(text != null)
                messageController = new MessageControllers.MessageControllerLinkAndCallback(text, new IListenerVoid() {
                    @Override
                    public void handle() {
                        hideBottomAndClearAction();
                    }});
            else
                messageController = new MessageControllers.MessageControllerNoAction();
        }
        else if("none".equals(action)) {
            messageController = new MessageControllers.MessageControllerNoAction();
        }

        return messageController;
    }

    private void hideBottomAndClearAction() {
        // Clearing the stored message means checkActionShowing finds it empty on later launches
        // and shows nothing.
        getAppAgent().saveServerMessage(null, null, null);
        // The view is found by its id rather than through messageTextView; the flag and handler
        // are reset so that later clicks do nothing.
        View bottomView = activity.findViewById(R.id.main_contactUs);
        if(bottomView != null)
            bottomView.setVisibility(View.GONE);
        mIsBottomTextShown = false;
        mBottomTextClickHandler = null;
    }
}
