package com.veltania.lg.app.activity;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.veltania.lg.R;

import javax.annotation.Nonnull;

import org.valterio.tool.events.Listeners.IListenerVoid;
import org.valterio.tool.log.Log;

public class AbHelper {
    /**
     * Sets the title on the support action bar and repeats it on an installed AbCustomView, whose
     * setter maps 0 to a space. Does nothing when the activity has no action bar.
     */
    public static void setAbTitle(@Nonnull AppCompatActivity activity, int titleResId) {
        ActionBar ab = activity.getSupportActionBar();

        if (ab != null) {
            if (titleResId != 0) {
                ab.setTitle(titleResId);
            } else {
                ab.setTitle("");
            }
            View v = ab.getCustomView();
            if ((v != null) && (v instanceof AbCustomView)) {
                ((AbCustomView)v).setTitle(titleResId);
            }
        }
    }

    /**
     * A null title clears the standard bar title with ""; the custom view receives the null as it
     * is.
     */
    public static void setAbTitle(@Nonnull AppCompatActivity activity, String title) {
        ActionBar ab = activity.getSupportActionBar();

        if (ab != null) {
            if (title != null) {
                ab.setTitle(title);
            } else {
                ab.setTitle("");
            }
            View v = ab.getCustomView();
            if ((v != null) && (v instanceof AbCustomView)) {
                ((AbCustomView)v).setTitle(title);
            }
        }
    }

    /**
     * Switches logo, title and home-as-up on or off together. Does nothing without an action bar;
     * a NoSuchMethodError from these calls is logged as a warning and swallowed, which leaves the
     * bar unconfigured.
     */
    public static void initActionBarIfLogoIfTitleIfHomeasup(AppCompatActivity act, boolean useLogo, boolean showTitle, boolean displayHomeAsUp) {
        try {
            ActionBar ab = act.getSupportActionBar();
            if (ab != null) {
                ab.setDisplayUseLogoEnabled(useLogo);
                ab.setDisplayShowTitleEnabled(showTitle);
                ab.setDisplayHomeAsUpEnabled(displayHomeAsUp);
            }
        } catch (NoSuchMethodError e) {
            Log.w("Action bar not found in " +
                    act.getClass() +
                    ". But it should be since SDK v.4");
        }
    }


    /**
     * Replaces the standard bar content with a new AbCustomView: the logo, title, home-as-up and
     * home are all turned off, and the custom view is turned on. Returns null when the activity
     * has no action bar, so callers must check. A title id of 0 leaves the inflated title
     * unchanged. An icon id of 0 falls back to actionbar_app_icon.
     */
    public static AbCustomView initAbCustom(final AppCompatActivity activity, int pTitleId, int pIconId) {
        initActionBarIfLogoIfTitleIfHomeasup(activity, false, false, false);
        ActionBar ab = activity.getSupportActionBar();
        if (ab == null)
            return null;
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowHomeEnabled(false);
        AbCustomView abCustomView = new AbCustomView(activity);
        if (pTitleId != 0)
            abCustomView.setTitle(pTitleId);
        int iconId = pIconId;
        if (iconId == 0)
            iconId = R.drawable.actionbar_app_icon;
        abCustomView.setIcon(iconId);

        // Tapping the arrow-and-icon block behaves like the Back key.
        abCustomView.setOnUpHandler(new IListenerVoid() {
            @Override
            public void handle() {
                activity.onBackPressed();
            }
        });
        ab.setCustomView(abCustomView);
        return abCustomView;
    }
}
