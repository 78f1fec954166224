/*
 * Base Activity that creates a ForResultStarter and a BcConnector in onCreate and hands them to
 * subclasses through getters. An activity result goes first to the ForResultStarter and reaches
 * the framework only when the starter is missing or reports it unhandled. onDestroy releases both,
 * and after that the getters return null.
 */
package com.veltania.lg.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.valterio.tool.activity.ForResultStarter;
import org.valterio.tool.activity.IForResultStarter;
import org.valterio.tool.bcops.BcConnector;
import org.valterio.tool.bcops.IBcConnector;

public class AppActivity extends Activity {

    private BcConnector mBcConnector;
    private ForResultStarter mForResultStarter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mForResultStarter = new ForResultStarter(this);
        mBcConnector = new BcConnector(this);
    }

    @Override
    protected void onActivityResult (int reqCode, int resCode, Intent data) {
        // The null check covers results arriving before onCreate or after onDestroy.
        if ((mForResultStarter == null) || !mForResultStarter.onActivityResult(reqCode, data))
            super.onActivityResult(reqCode, resCode, data);
    }

    @Override
    protected void onDestroy() {
        // The connector is destroyed before super.onDestroy runs.
        mBcConnector.destroy();
        mBcConnector = null;
        mForResultStarter = null;
        super.onDestroy();
    }

    protected IBcConnector getBcConnector() {
        return mBcConnector;
    }

    protected IForResultStarter getForResultStarter() {
        return mForResultStarter;
    }
}
