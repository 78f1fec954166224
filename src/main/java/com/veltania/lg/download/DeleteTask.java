/*
 * Background task that deletes one stored drawing, identified by the id that createIntent puts
 * into the intent extras.
 */
package com.veltania.lg.download;

import android.content.Intent;
import android.os.Bundle;

import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app.storage.IDeleteStorage;
import com.veltania.lg.app.storage.StorageException;

import javax.annotation.Nonnull;

import org.valterio.tool.bcops.IBcTask;
import org.valterio.tool.log.Log;

public class DeleteTask implements IBcTask {
    private long mLgId;
    private IDeleteStorage mStorage;

    @Nonnull
    public static Intent createIntent(long lgId) {
        Intent intent = new Intent();
        intent.putExtra("lgId", lgId);
        return intent;
    }

    @Override
    public void init(@Nonnull BcTaskEnv env) {
        mStorage = new AppAgent(env.context).getDbStorage();
        Bundle extras = env.extras;
        if(extras != null) {
            // A missing id becomes -1; with no extras at all mLgId keeps its default of 0.
            mLgId = extras.getLong("lgId", -1);
        }
    }

    @Override
    public Bundle execute() throws Exception {
        // If storage cannot be opened the failure is only logged and nothing is deleted.
        try {
            mStorage.open();
        } catch (StorageException e) {
            Log.w(getClass(), e);
            return null;
        }
        try {
            mStorage.deleteLg(mLgId);
        } finally {
            mStorage.close();
        }
        return null;
    }
}
