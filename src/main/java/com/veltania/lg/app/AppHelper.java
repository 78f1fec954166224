/*
 * Static helpers that read this app's package info. They report whether the app is debuggable and
 * give its version code. For non-debuggable builds only, initLogger installs a NetLog backed by
 * AsLogStorage as the global logger, tagged with the version name.
 */
package com.veltania.lg.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.veltania.lg.app.storage.AsLogStorage;
import com.veltania.lg.log.NetLog;

import javax.annotation.Nonnull;

import org.valterio.tool.log.ILog;
import org.valterio.tool.log.Log;

public class AppHelper {

    public static boolean isDebuggable(@Nonnull Context context) {
        // Stays false when the package lookup fails, so an unknown build counts as release.
        boolean res = false;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appinfo = pm.getApplicationInfo(context.getPackageName(), 0);
            res = 0 != (appinfo.flags &= ApplicationInfo.FLAG_DEBUGGABLE);
        } catch (PackageManager.NameNotFoundException e) {
             /* do nothing */
        }
        return res;
    }

    public static int getVersionCode(@Nonnull Context context) {
        int code;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            code = info.versionCode;
        } catch (Throwable e) {
            Log.w(AppHelper.class, e);
            code = -1;
        }
        return code;
    }

    public static void initLogger(@Nonnull Context context) {
        boolean isRelease = !isDebuggable(context);
        // Debuggable builds keep whatever logger Log already has.
        if (isRelease) {
            String versionName = "--";
            Throwable er = null;
            try {
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                versionName = info.versionName;
            } catch (Throwable e) {
                er = e;
            }
            NetLog.ILogStorage storage = new AsLogStorage(context);
            ILog log = new NetLog(storage, versionName);
            Log.init(log);
            // The lookup failure is reported only after Log.init, so the warning goes through the
            // new NetLog, and the version is then tagged "--".
            if (er != null) {
                Log.w(context.getClass(), "Can't get appVersion", er);
            }
        }
    }

}
