/*
 * Screen showing the daily list. It builds a DailyModel from the task connector and the screen
 * size, binds it to a pull-to-refresh list through DailyAdapter, and lets OpenAppHelper drive a
 * banner whose space it sizes through show and hide. On each resume it reloads the list when the
 * network is up and the list is empty or over a day old. Without network it shows a notice and
 * registers a one-shot connectivity receiver that repeats the check. It must be started with an
 * intent from createIntent, whose creation stamp onCreate checks.
 */
package com.veltania.lg.daily;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltania.lg.R;
import com.veltania.lg.activities.gallery.GalleryActivity;
import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app.activity.AppSherlockActivity;
import com.veltania.lg.banner.ISubBanner;
import com.veltania.lg.download.LoadLgActivity;
import com.veltania.lg.edit.EditorActivityReallyEditorActivity;
import com.veltania.lg.welcome.OpenAppHelper;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.bcops.BcTaskHelper;
import org.valterio.tool.bcops.IBcConnector;
import org.valterio.tool.events.Listeners.IListenerVoid;
import org.valterio.tool.log.Log;

public class DailyActivity
        extends AppSherlockActivity
        implements ISubBanner.IBannerListener
{
   /**
    * Request code sent with the storage permission request made in onCreate.
    */
   private static final int REQUEST_STORAGE_CODE = 22;

   /**
    * Extra key for the creation time, in milliseconds, that onCreate compares with the current
    * time.
    */
   private static final String BF_INTENT_CREATED = "DailyActivity.intentCreated";

   /**
    * Computed in int arithmetic as 86,400,000, which stays below the int limit before widening to
    * long.
    */
   private static final long DAY_MILLIS = 24 * 60 * 60 * 1000;

   @Nonnull
   public static Intent createIntent(@Nonnull final Context context)
   {
      final Intent i = new Intent(context, DailyActivity.class);
      // The stamp must be taken just before startActivity, because onCreate redirects intents
      // stamped more than one second earlier.
      i.putExtra(BF_INTENT_CREATED, System.currentTimeMillis());
      return i;
   }

   private DailyAdapter adapter;
   private DailyModel model;
   private OpenAppHelper openAppHelper;

   /**
    * Time of the last list load: set in onCreate and again after each refresh completes.
    * ifNeedToUpdateList measures the one-day age from it.
    */
   private long activityCreated;

   /**
    * Non-null only while a connectivity receiver is registered; onPause and the receiver itself
    * unregister it and clear this field.
    */
   @Nullable
   private BroadcastReceiver internetBroadcastReceiver;

   @Override
   protected void onCreate(@Nullable final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      final Bundle extras = getIntent() == null ? null : getIntent().getExtras();
      // A missing stamp reads as 0, which makes the elapsed time huge, so such intents also take
      // the redirect branch.
      final long createdTime = extras == null ? 0 : extras.getLong(BF_INTENT_CREATED);
      final long elapsedTime = System.currentTimeMillis() - createdTime;
      // Intents older than 1000 ms, or without extras, are treated as a direct start (for example
      // a recreated task) and redirected to LoadLgActivity; e.g. created at 10,000 and checked at
      // 11,500 gives 1500 > 1000. A screen restored from its saved state (after a rotation) stays.
      if (savedInstanceState == null && (extras == null || elapsedTime > 1000))
      {
         startActivity(new Intent(this, LoadLgActivity.class));
         Log.i("Daily was started directly from quick access, but not from launcher. Need to start LoadLgActivity first. ");
         finish();
         return;
      }

      setContentView(R.layout.daily_activity);

      // The longer screen side is used so the value does not depend on orientation; for example,
      // 1080x1920 gives 1920.
      final int originalSize = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);

      final IBcConnector conn = getBcConnector();
      assert conn != null;
      model = new DailyModel(conn, originalSize);

      adapter = new DailyAdapter(this, model);
      final PullToRefreshListView contentListView = (PullToRefreshListView) findViewById(R.id.daily_listView);
      contentListView.setAdapter(adapter);
      // The adapter needs the list view to attach the pull-down and pull-up handlers that trigger
      // loads.
      adapter.setListView(contentListView);

      final TextView messageTextView = (TextView) findViewById(R.id.main_contactUs);
      final ViewGroup bannerContainer = (ViewGroup) findViewById(R.id.main_bannerContainer);

      // Passing this activity as the listener makes the banner call show and hide below.
      openAppHelper = new OpenAppHelper(this, conn, new AppAgent(this), messageTextView, bannerContainer, this);

      // Starts the one-day age counter for ifNeedToUpdateList.
      activityCreated = System.currentTimeMillis();

      initActionBar();

      // Checked on every fresh create; the request is asynchronous and the screen carries on
      // meanwhile.
      if (!isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
         requestPermissionsCompat(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_CODE);
      }
   }

   protected boolean isPermissionGranted(String permission)
   {
      final int i = ContextCompat.checkSelfPermission(this, permission);
      return i == PackageManager.PERMISSION_GRANTED;
   }

   protected void requestPermissionsCompat(String[] permissions, int requestCode)
   {
      ActivityCompat.requestPermissions(this, permissions, requestCode);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      openAppHelper.resume();
      // Runs after the helper resumes, so each return to the screen re-evaluates network state and
      // list age.
      checkGraffitiLoadedAndInternetConnection();
   }

   @Override
   protected void onPause()
   {
      // The receiver is only registered while the screen is between resume and pause; onResume
      // registers a new one if the network is still down.
      final BroadcastReceiver rec = internetBroadcastReceiver;
      if (rec != null)
      {
         unregisterReceiver(rec);
         internetBroadcastReceiver = null;
      }
      openAppHelper.pause();
      super.onPause();
   }

   @Override
   protected void onDestroy()
   {
      // model stays null when onCreate redirected and finished before building it.
      if (model != null)
      {
         model.close();
      }
      super.onDestroy();
   }

   @Override
   public boolean onCreateOptionsMenu(final Menu menu)
   {
      getMenuInflater().inflate(R.menu.menu_daily, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(final MenuItem item)
   {
      boolean handled = true;
      switch (item.getItemId())
      {
         case R.id.menu_internal:
            startInternal();
            break;
         case R.id.menu_external:
            startExternal();
            break;
         case R.id.menu_edit:
            startEditor();
            break;
         default:
            // Items not handled here fall through to the base activity.
            handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   @Override
   public void show()
   {
      final View strut = findViewById(R.id.daily_underBannerStrut);
      final View banner = findViewById(R.id.main_bannerContainer);
      // Sets the strut under the banner to the banner container's current height, so list content
      // is not covered by the banner.
      strut.getLayoutParams().height = banner.getHeight();
   }

   @Override
   public void hide()
   {
      final View strut = findViewById(R.id.daily_underBannerStrut);
      // Collapsing the strut lets the list use the space the banner had taken.
      strut.getLayoutParams().height = 0;
   }

   private void initActionBar()
   {
      final ActionBar ab = getSupportActionBar();
      if (ab != null)
      {
         ab.setDisplayShowCustomEnabled(true);
         ab.setCustomView(R.layout.daily_ab);

         // The draw button is part of the custom action bar view, so it is only found after
         // setCustomView has run.
         final View dailyDrawButton = findViewById(R.id.daily_ab_draw);
         dailyDrawButton.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               startEditor();
            }
         });
      }
   }

   private void startEditor()
   {
      final Intent intent = new Intent(this, EditorActivityReallyEditorActivity.class);
      startActivity(intent);
   }

   private void startInternal()
   {
      final Intent intent = new Intent(this, GalleryActivity.class);
      // startInternal and startExternal differ only in the first flag passed to GalleryActivity.
      GalleryActivity.addParamsToIntent(intent,
              false,
              true);

      startActivity(intent);
   }

   private void startExternal()
   {
      final Intent intent = new Intent(this, GalleryActivity.class);
      GalleryActivity.addParamsToIntent(intent,
              true,
              true);

      startActivity(intent);
   }

   private void checkGraffitiLoadedAndInternetConnection()
   {
      final boolean isNetworkAvailable = BcTaskHelper.isNetworkAvailable(this);

      // A refresh needs both conditions; a stale or empty list with no network goes to the
      // receiver branch instead.
      if (isNetworkAvailable && ifNeedToUpdateList())
      {
         adapter.refresh(new IListenerVoid()
         {
            @Override
            public void handle()
            {
               // The one-day timer restarts only when the download callback fires, not when the
               // refresh is requested.
               activityCreated = System.currentTimeMillis();
            }
         });
      }
      else if (!isNetworkAvailable)
      {
         internetBroadcastReceiver = new BroadcastReceiver()
         {
            @Override
            public void onReceive(Context context, Intent intent)
            {
               // The receiver unregisters itself on its first broadcast, then re-runs the whole
               // check, which registers a fresh receiver if the network is still absent.
               final BroadcastReceiver rec = internetBroadcastReceiver;
               if (rec != null)
               {
                  try
                  {
                     unregisterReceiver(rec);
                  }
                  catch (IllegalArgumentException e)
                  {
                     Log.w("Receiver must be registered, but it wasn't", e);
                  }
                  internetBroadcastReceiver = null;
               }

               checkGraffitiLoadedAndInternetConnection();
            }
         };

         final IntentFilter intentFilter = new IntentFilter();
         // Listens for the connectivity-change broadcast.
         intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
         registerReceiver(internetBroadcastReceiver, intentFilter);
      }

      // The notice is visible exactly when no network was found in this check.
      findViewById(R.id.daily_internetNotification).setVisibility(isNetworkAvailable ? View.GONE : View.VISIBLE);
   }

   private boolean ifNeedToUpdateList()
   {
      // Returns true when more than a day has passed since the last load, or when the adapter has
      // no rows. For example, a last load at 0 and a check at 86,400,001 gives true.
      return System.currentTimeMillis() - activityCreated > DAY_MILLIS || adapter.getCount() == 0;
   }
}
