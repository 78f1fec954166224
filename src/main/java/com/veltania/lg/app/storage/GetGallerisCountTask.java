/*
 * Background task that counts LGs in the gallery. init stores the environment and must run before
 * execute. execute opens the database storage through AppAgent, counts external and internal LGs,
 * and returns them in a Bundle under "numExternalLgs" and "numInternalLgs". The storage is closed
 * even when a query throws. createIntent gives an Intent with no extras.
 */
package com.veltania.lg.app.storage;

import android.content.Intent;
import android.os.Bundle;

import com.veltania.lg.app.AppAgent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.bcops.IBcTask;

public class GetGallerisCountTask implements IBcTask {
    private BcTaskEnv mEnv;

    @Nonnull
    public static Intent createIntent() {
        return new Intent();
    }

    @Override
    public void init(@Nonnull BcTaskEnv env) {
        mEnv = env;
    }

    @Override
    @Nullable
    public Bundle execute() throws Exception {
        AppAgent agent = new AppAgent(mEnv.context);
        AsDbStorage storage = agent.getDbStorage();
        storage.open();
        try {
            int externalCount = storage.getCountOfLgsInGallery(true);
            int internalCount = storage.getCountOfLgsInGallery(false);

            Bundle result = new Bundle();
            result.putInt("numExternalLgs", externalCount);
            result.putInt("numInternalLgs", internalCount);

            return result;
        } finally {
            storage.close();
        }
    }
}
