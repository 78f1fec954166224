/*
 * Application subclass that installs MultiDex support as soon as the base context is attached,
 * ahead of onCreate.
 */
package com.veltania.lg.activities.base;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

public class LgApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
