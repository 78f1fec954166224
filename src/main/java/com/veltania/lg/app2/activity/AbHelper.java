/*
 * Configures an AppCompat support action bar. One method sets the logo, title and home-as-up
 * flags. The other clears those flags, then installs an AbCustomView with a title, an icon and an
 * up area that calls the activity's onBackPressed.
 */
package com.veltania.lg.app2.activity;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import com.veltania.lg.R;

import org.valterio.tool.events.Listeners;
import org.valterio.tool.log.Log;

public class AbHelper {
	public static void initActionBarIfLogoIfTitleIfHomeasup(AppCompatActivity a, boolean logo, boolean title, boolean homeAsUp) {
		try {
			ActionBar ab = a.getSupportActionBar();
			if (ab != null) {
				ab.setDisplayUseLogoEnabled(logo);
				ab.setDisplayShowTitleEnabled(title);
				ab.setDisplayHomeAsUpEnabled(homeAsUp);
			}
		} catch (NoSuchMethodError e) {
			Log.w(AbHelper.class, "Action bar not found in " + a.getClass() + ". But it should be since SDK v.4");
		}
	}	
	
	/**
	 * Returns null when the activity has no support action bar, so callers must check the result.
	 * A titleId of 0 leaves the inflated title untouched, and an iconId of 0 falls back to the
	 * app's action bar icon.
	 */
	public static AbCustomView initAbCustom(final AppCompatActivity activity, int titleId, int iconId) {
		initActionBarIfLogoIfTitleIfHomeasup(activity, false, false, false);
		
		AbCustomView acv = null;
		ActionBar ab = activity.getSupportActionBar();
		if (ab != null) {
			// Showing the custom view and hiding home lets the view's own arrow area replace the
			// standard up control.
			ab.setDisplayShowCustomEnabled(true);
			ab.setDisplayShowHomeEnabled(false);
				
			acv = new AbCustomView(activity);			
			
			if (titleId != 0) {
				acv.setTitle(titleId);
			}						
			
			if (iconId == 0) {
				iconId = R.drawable.actionbar_app_icon;
			}
			acv.setIcon(iconId);
			
			acv.setOnUpHandler(new Listeners.IListenerVoid() {				
				@Override
				public void handle() {
					activity.onBackPressed();
				}
			});			
			
			ab.setCustomView(acv);
		}
		return acv;
	}

}
