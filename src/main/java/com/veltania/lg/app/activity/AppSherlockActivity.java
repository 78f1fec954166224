/*
 * AppCompatActivity version of the same base: onCreate creates a ForResultStarter and a
 * BcConnector and exposes them to subclasses. Activity results go through the starter first.
 * onDestroy releases both objects, after which the getters return null.
 */
package com.veltania.lg.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import org.valterio.tool.activity.ForResultStarter;
import org.valterio.tool.activity.IForResultStarter;
import org.valterio.tool.bcops.BcConnector;
import org.valterio.tool.bcops.IBcConnector;

public class AppSherlockActivity extends AppCompatActivity {

    private BcConnector mBcConnector;
    private ForResultStarter mForResultStarter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mForResultStarter = new ForResultStarter(this);
        mBcConnector = new BcConnector(this);
    }

    @Override
    protected final void onActivityResult (int reqCode, int resCode, Intent data) {
        if ((mForResultStarter == null) || ! mForResultStarter.onActivityResult(reqCode, data))
            super.onActivityResult(reqCode, resCode, data);
    }

    @Override
    protected void onDestroy() {
        // The connector is destroyed before the superclass finishes tearing the activity down.
        mBcConnector.destroy();
        mBcConnector = null;
        mForResultStarter = null;
        super.onDestroy();
    }

    protected IBcConnector getBcConnector(){
        return mBcConnector;
    }

    protected IForResultStarter getForResultStarter(){
        return mForResultStarter;
    }
}
