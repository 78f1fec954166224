/*
 * Click handlers for the bottom message, each starting an activity through the Context it holds.
 * The market handler views the store page for this app's own package, and its review subclass also
 * clears the stored flag that shows the review prompt. The link handler views any given URI, and
 * its subclass runs an extra callback after that. ContactUsHandler opens a chooser for a
 * plain-text email whose subject, body and chooser title come from string resources.
 */
package com.veltania.lg.welcome;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.veltania.lg.R;
import com.veltania.lg.app.AppAgent;

import javax.annotation.Nonnull;

import org.valterio.tool.events.Listeners;

public class MessageHandlers {
    public static class MessageHandlerMarket implements Listeners.IListenerVoid {
        public MessageHandlerMarket(@Nonnull Context xContext) {
            mContext = xContext;
        }

        @Override
        public void handle() {
            final Uri uri = Uri.parse("market://details?id=" + mContext.getApplicationContext().getPackageName());
            final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an Activity,
            // such as an application context.
            rateAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Nothing is caught here, so an ActivityNotFoundException from startActivity reaches
            // the caller of handle.
            mContext.startActivity(rateAppIntent);
        }
        private @Nonnull Context mContext;
    }

    public static class MessageHandlerMarketReview extends MessageHandlerMarket implements Listeners.IListenerVoid {
        public MessageHandlerMarketReview(@Nonnull Context xContext, @Nonnull AppAgent xAppAgent) {
            super(xContext);
            mAppAgent = xAppAgent;
        }
        @Override
        public void handle() {
            // The review flag is cleared only after the store activity started; if starting
            // throws, the flag stays set.
            super.handle();
            mAppAgent.setShowMarketReviewLink(false);
        }
        private @Nonnull AppAgent mAppAgent;
    }

    public static class MessageHandlerLink implements Listeners.IListenerVoid {
        public MessageHandlerLink(@Nonnull String xHref, @Nonnull Context xContext) {
            mHref = xHref;
            mContext = xContext;
        }

        @Override
        public void handle() {
            // The href is used as given, since Uri.parse does not check it.
            final Uri uri = Uri.parse(mHref);
            final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
            rateAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(rateAppIntent);
        }
        private @Nonnull String mHref;
        private @Nonnull Context mContext;
    }

    public static class MessageHandlerLinkAndCallback extends MessageHandlerLink implements Listeners.IListenerVoid {
        public MessageHandlerLinkAndCallback(@Nonnull String xHref,
                                             @Nonnull Context xContext,
                                             @Nonnull AppAgent xAppAgent,
                                             @Nonnull Listeners.IListenerVoid xHandler) {
            super(xHref, xContext);
            mHandler = xHandler;
        }
        @Override
        public void handle() {
            // The callback runs only after the view intent was started without throwing.
            super.handle();
            mHandler.handle();
        }
        private @Nonnull Listeners.IListenerVoid mHandler;
    }

    public static class ContactUsHandler implements Listeners.IListenerVoid {
        public ContactUsHandler(@Nonnull String xEmail,
                                @Nonnull Context xContext) {
            mContext = xContext;
            mEmail = xEmail;
        }
        @Override
        public void handle() {
            Resources res = mContext.getResources();
            String subject = res.getString(R.string.contactUs_Subject);
            String dialogTitle = res.getString(R.string.contactUs_DialogTitle);
            String body = res.getString(R.string.contactUs_BodyTemplate);

            final Intent contactUsIntent = new Intent(Intent.ACTION_SEND);
            contactUsIntent.setType("text/plain");
            // EXTRA_EMAIL takes an array of addresses, hence the one-element array.
            contactUsIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mEmail });
            contactUsIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            contactUsIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
            // The chooser lets the user pick the sending app, titled with dialogTitle.
            mContext.startActivity(Intent.createChooser(contactUsIntent, dialogTitle));
        }
        private @Nonnull Context mContext;
        private @Nonnull String mEmail;
    }
}
