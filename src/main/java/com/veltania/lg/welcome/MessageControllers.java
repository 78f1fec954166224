/*
 * Groups message controllers that differ only in the click handler they build.
 * MessageController.fillBottomArea makes the TextView visible, sets its text to the styled output
 * of MessageParser, records that it displayed something, and only then asks the subclass's
 * createListener for a handler. A null TextView skips all of this, so the method returns null and
 * isDisplayed stays false. The subclasses choose between no action, the store page, the store
 * review, a plain link, or a link followed by a callback.
 */
package com.veltania.lg.welcome;

import android.content.Context;
import android.text.Spannable;
import android.view.View;
import android.widget.TextView;

import com.veltania.lg.app.AppAgent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners;

public final class MessageControllers {
    /**
     * Holder for the nested controller classes only; it is never instantiated.
     */
    private MessageControllers() {}

    public static abstract class MessageController implements IMessageController {
        @Override
        public @Nullable Listeners.IListenerVoid fillBottomArea(@Nullable TextView xTextView,
                                                                @Nonnull Context xContext,
                                                                @Nonnull String xMessage,
                                                                @Nonnull AppAgent xAppAgent) {
            Listeners.IListenerVoid handler = null;
            // Without a view nothing is shown and no handler is created.
            if (xTextView != null) {
                xTextView.setVisibility(View.VISIBLE);
                Spannable textSpannable = new MessageParser(xMessage).getSpannable();
                xTextView.setText(textSpannable);
                // The flag is never reset here, so it tells whether any fill on this instance
                // succeeded.
                mIsDisplayed = true;
                handler = createListener(xContext, xAppAgent);
            }
            return handler;
        }
        @Override
        public boolean isDisplayed() {
            return mIsDisplayed;
        }

        /**
         * Called only after the text is set. A null return leaves the caller with text but no
         * handler to run.
         */
        protected abstract @Nullable Listeners.IListenerVoid createListener(@Nonnull Context xContext,
                                                                            @Nonnull AppAgent xAppAgent);
        private boolean mIsDisplayed;
    }

    public static class MessageControllerNoAction extends MessageController {
        @Override
        protected @Nullable Listeners.IListenerVoid createListener(@Nonnull Context xContext,
                                                                   @Nonnull AppAgent xAppAgent) {
            // The message is shown, but the caller gets no handler.
            return null;
        }
    }

    public static class MessageControllerMarket extends MessageController {
        @Override
        protected @Nullable Listeners.IListenerVoid createListener(@Nonnull Context xContext,
                                                                   @Nonnull AppAgent xAppAgent) {
            return new MessageHandlers.MessageHandlerMarket(xContext);
        }
    }

    public static class MessageControllerMarketReview extends MessageController {
        @Override
        protected @Nullable Listeners.IListenerVoid createListener(@Nonnull Context xContext,
                                                                   @Nonnull AppAgent xAppAgent) {
            return new MessageHandlers.MessageHandlerMarketReview(xContext, xAppAgent);
        }
    }

    public static class MessageControllerLink extends MessageController {
        /**
         * The link is kept and handed to a new handler on each fill.
         */
        public MessageControllerLink(@Nonnull String xHref) {
            mHref = xHref;
        }
        @Override
        protected @Nullable Listeners.IListenerVoid createListener(@Nonnull Context xContext,
                                                                   @Nonnull AppAgent xAppAgent) {
            return new MessageHandlers.MessageHandlerLink(mHref, xContext);
        }
        private @Nonnull String mHref;
    }

    public static class MessageControllerLinkAndCallback extends MessageController {
        /**
         * xHandler runs after the link has been opened, through MessageHandlerLinkAndCallback.
         */
        public MessageControllerLinkAndCallback(@Nonnull String xHref, @Nonnull Listeners.IListenerVoid xHandler) {
            mHref = xHref;
            mHandler = xHandler;
        }
        @Override
        protected @Nullable Listeners.IListenerVoid createListener(@Nonnull Context xContext,
                                                                   @Nonnull AppAgent xAppAgent) {
            return new MessageHandlers.MessageHandlerLinkAndCallback(mHref, xContext, xAppAgent, mHandler);
        }
        private @Nonnull String mHref;
        private @Nonnull Listeners.IListenerVoid mHandler;
    }
}
