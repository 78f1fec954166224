/*
 * Single entry point for opening the app's main screen, the intent from
 * DailyActivity.createIntent, started on the given context.
 */
package com.veltania.lg.app;

import android.content.Context;
import android.content.Intent;

import com.veltania.lg.daily.DailyActivity;

import javax.annotation.Nonnull;

public class MainActivityStarter {
    public static void startMainActivity(@Nonnull Context context) {
        Intent intent = DailyActivity.createIntent(context);
        context.startActivity(intent);
    }
}
