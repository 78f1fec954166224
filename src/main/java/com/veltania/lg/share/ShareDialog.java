/*
 * Starts ShareActivity for a graffiti when shown. The constructor stores the activity, starter,
 * result handler and id. show builds an intent carrying "lgId" and starts it through the starter,
 * which delivers the result intent to the handler. ShareActivity can return
 * "GuideActivity.wasModified" when the rotation changed.
 */
package com.veltania.lg.share;

import android.app.Activity;
import android.content.Intent;

import javax.annotation.Nonnull;

import org.valterio.tool.activity.IForResultStarter;
import org.valterio.tool.events.Listeners;

public class ShareDialog implements IDialogStarter {
    @Nonnull
    private Activity mContext;
    @Nonnull
    private IForResultStarter mStarter;
    @Nonnull
    private Listeners.IListener<Intent> mHandler;
    private long mLgId;

    public ShareDialog(@Nonnull Activity context,
                        @Nonnull IForResultStarter starter,
                        @Nonnull Listeners.IListener<Intent> handler, long lgId) {
        mContext = context;
        mStarter = starter;
        mHandler = handler;
        mLgId = lgId;
    }

    @Override
    public void show() {
        // mContext is used only to build the explicit intent for ShareActivity.
        Intent myIntent = new Intent(mContext, ShareActivity.class);
        myIntent.putExtra("lgId", mLgId);
        mStarter.startForResult(myIntent, mHandler);
    }

}
