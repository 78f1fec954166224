/*
 * Runs DailyActivity against the server reached through DailyTestHost's upload and post. pumpUntil
 * runs the started BcService tasks and idles the main looper until a condition holds. The tests
 * cover list order and paging, staying open after recreation, a server message with styled text
 * and a link, and the offline notice. All tests share one server, so the message test clears its
 * settings in a finally block to keep them from other tests.
 */
package com.veltania.lg.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.veltania.lg.daily.DailyTestHost.post;
import static com.veltania.lg.daily.DailyTestHost.pumpUntil;
import static com.veltania.lg.daily.DailyTestHost.upload;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import java.time.Duration;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltania.lg.R;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.valterio.velo.lists.ISlowSource;

/**
 * The main screen against the local stand-in server (started for the whole run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DailyActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * DailyActivity sends an intent older than a second on to the launcher, and a first start in the
     * sandbox takes seconds: one start without extras first loads what it needs.
     */
    private DailyActivity start() {
        Robolectric.buildActivity(DailyActivity.class).create().destroy();
        // The intent is built just before setup, so it is well under a second old when the
        // activity reads it.
        return Robolectric.buildActivity(DailyActivity.class, DailyActivity.createIntent(app)).setup().get();
    }

    private static String author(ListView lv, int position) {
        // Adapter positions include header rows, so a position here counts from the first data
        // row.
        ISlowSource.Item<?, ?> item = (ISlowSource.Item<?, ?>) lv.getAdapter().getItem(lv.getHeaderViewsCount() + position);
        return ((DailyLg) item.quick).authorName;
    }

    @Test
    public void listsNewestFirstWithPreviewsAndPullsOlderPages() throws Exception {
        // Cyrillic authors, shown transliterated outside a Russian locale: "д1" as "d1"
        for (int i = 1; i <= 12; i++) {
            // Each upload gets an opaque grey: for i = 12, 12 * 0x101010 is 0xC0C0C0, which gives
            // 0xFFC0C0C0.
            upload("\u0434" + i, 0xFF000000 | (i * 0x101010));
        }
        DailyActivity activity = start();
        PullToRefreshListView ptr = (PullToRefreshListView) activity.findViewById(R.id.daily_listView);
        ListView lv = ptr.getRefreshableView();
        // Twelve drawings are uploaded but the wait ends at ten data rows, headers and footers
        // excluded, which is the first page.
        pumpUntil(app, () -> lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() == 10);
        for (int i = 0; i < 10; i++) {
            // Newest first, so row 0 is d12 and row 9 is d3.
            assertEquals("Artist d" + (12 - i), author(lv, i));
        }
        // getChildAt indexes visible children, so subtracting the first visible position finds the
        // view of the first data row.
        View row = lv.getChildAt(lv.getHeaderViewsCount() - lv.getFirstVisiblePosition());
        ImageView preview = row.findViewById(R.id.daily_listItem_preview);
        pumpUntil(app, () -> preview.getVisibility() == View.VISIBLE);
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // The pixel (20,10) lies inside the 40x20 preview and must have d12's colour.
        assertEquals(0xFF000000 | (12 * 0x101010), shown.getPixel(20, 10));
        assertEquals("Artist d12", ((TextView) row.findViewById(R.id.daily_listItem_authorName)).getText().toString());

        // pull up at the end of the list: the next page, older than the last row
        lv.setSelection(lv.getCount() - 1);
        // Lets the selection take effect on the main looper before the drag starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long t = SystemClock.uptimeMillis();
        // A press at y 400, moves upward in 20-pixel steps to 0, then a release: a pull up at the
        // end of the list.
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        for (int y = 380; y >= 0; y -= 20) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 0, 0));
        pumpUntil(app, () -> !ptr.isRefreshing());
        // Rows 10 and 11 must be d2 and d1, the two drawings left out of the first page.
        assertEquals("Artist d2", author(lv, 10));
        assertEquals("Artist d1", author(lv, 11));
    }

    @Test
    public void staysWhenRecreatedAfterARotation() throws Exception {
        start();
        ActivityController<DailyActivity> c = Robolectric.buildActivity(DailyActivity.class, DailyActivity.createIntent(app)).setup();
        // Waits past one second so the intent is older than the age limit when the activity is
        // recreated; the recreated activity must still not finish.
        Thread.sleep(1100);
        c.recreate();
        assertFalse(c.get().isFinishing());
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.daily_listView).getVisibility());
    }

    @Test
    public void showsServerMessageWithItsLinkAction() throws Exception {
        String href = System.getProperty("lg.api.url") + "news";
        // The message uses [b] and [a] markup; the asserts below expect the tags stripped, "New"
        // in bold and "see them" coloured.
        post("settings", "open.message=" + URLEncoder.encode("[b]New[/] brushes: [a]see them[/]", "UTF-8")
                + "&open.action=link&open.href=" + URLEncoder.encode(href, "UTF-8"));
        try {
            DailyActivity activity = start();
            // the open-app call gets the screen's height, not its width twice
            Intent open = shadowOf(app).getAllStartedServices().stream().filter(i -> i.hasExtra("density")).findFirst().get();
            assertEquals(app.getResources().getDisplayMetrics().heightPixels, open.getIntExtra("height", 0));
            TextView message = (TextView) activity.findViewById(R.id.main_contactUs);
            // The message shows only once the settings have been fetched, so the test waits until
            // it is visible.
            pumpUntil(app, () -> message.getVisibility() == View.VISIBLE);
            assertEquals("New brushes: see them", message.getText().toString());
            Spanned text = (Spanned) message.getText();
            StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
            assertEquals(0, text.getSpanStart(bold));
            // The bold span covers "New", characters 0 to 3 of the stripped text.
            assertEquals(3, text.getSpanEnd(bold));
            ForegroundColorSpan green = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
            assertEquals("see them", text.subSequence(text.getSpanStart(green), text.getSpanEnd(green)).toString());
            // A click on the message must open the posted href with ACTION_VIEW.
            assertTrue(message.performClick());
            Intent link = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals(href, link.getDataString());
        } finally {
            // Clears the message, action and href so later starts show no message.
            post("settings", "open.message=&open.action=&open.href=");
        }
    }

    @Test
    public void showsOfflineNoticeUntilTheNetworkComesBack() throws Exception {
        // Puts at least one drawing on the server so the list has something to load once the
        // network is back.
        upload("offline", 0xFF0000FF);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so it can be restored below.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // No active network, so the activity starts offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        DailyActivity activity = start();
        View notice = activity.findViewById(R.id.daily_internetNotification);
        assertEquals(View.VISIBLE, notice.getVisibility());

        shadowOf(cm).setActiveNetworkInfo(online);
        // The broadcast, plus idling the looper, lets the activity see the restored network and
        // hide the notice.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, notice.getVisibility());
        ListView lv = ((PullToRefreshListView) activity.findViewById(R.id.daily_listView)).getRefreshableView();
        // After reconnecting, at least one data row must load.
        pumpUntil(app, () -> lv.getAdapter().getCount() > lv.getHeaderViewsCount() + lv.getFooterViewsCount());
        assertNotNull(author(lv, 0));
    }
}
