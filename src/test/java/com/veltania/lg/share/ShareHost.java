/*
 * Keeps a stack of activities, each paired with the intent that started it, and advances them with
 * step. Each step idles the main looper and runs every pending started service. It then does one
 * of three things: it pushes an activity started for a result, pops a finishing top and delivers
 * its result to the one below, or answers a login WebView once by fetching its URL without
 * following redirects and handing the Location header to onPageStarted. runUntil repeats step
 * until a condition holds. Static helpers store a drawing and read the server's posted log or
 * change its settings.
 */
package com.veltania.lg.share;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.veltania.lg.R;
import com.veltania.lg.app.AppValues;
import com.veltania.lg.app.loader.Downloader;
import com.veltania.lg.app.storage.ActionsBlock;
import com.veltania.lg.app.storage.AsDbStorage;
import com.veltania.lg.app.storage.ByteBuffer;
import com.veltania.lg.app.storage.DbLg;
import com.veltania.lg.app.storage.model.ActionTypes;
import com.veltania.lg.app.storage.model.BrushAction;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the host for the share flows: runs the services the app starts, follows the activities
 * started for a result and hands their results back, and lets the login WebView load its page
 * as a browser would (the page redirects at once).
 */
final class ShareHost {
	/**
	 * AppValues.URL with "api/1/" removed, so the posted, settings and photo paths are addressed
	 * from the server root.
	 */
	static final String ROOT = AppValues.URL.replace("api/1/", "");

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * mActivities and mIntents run in parallel: entry i of mIntents started entry i of
	 * mActivities. push adds to both, and step removes from both.
	 */
	private final List<Activity> mActivities = new ArrayList<>();
	private final List<Intent> mIntents = new ArrayList<>();
	/**
	 * WebViews already answered, so each login page is fetched only once even though step runs
	 * many times.
	 */
	private final List<WebView> mLoaded = new ArrayList<>();
	/**
	 * Increased before each service start, so every startCommand gets a new start id.
	 */
	private int mStartId;

	Activity start(Intent intent) throws Exception {
		push(intent);
		return top();
	}

	Activity top() {
		return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1);
	}

	/** Runs the app until done holds; fails after 30 s. */
	void runUntil(BooleanSupplier done) throws Exception {
		// The 30 s deadline covers the whole wait; the 10 ms sleep gives background threads time
		// between steps.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out at " + top(), System.currentTimeMillis() < end);
			step();
			Thread.sleep(10);
		}
	}

	/** Waits for the friends list to show and taps row position (0: oneself, the header). */
	void pick(int position) throws Exception {
		// The list, its adapter and more than position rows must all exist; for example, pick(3)
		// waits for at least four rows.
		runUntil(() -> list() != null && list().getAdapter() != null && list().getCount() > position);
		ListView lv = list();
		// Builds the row view fresh and calls performItemClick, so the list's item click listener
		// runs as it would on a tap.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getItemIdAtPosition(position));
	}

	void runUntilAllFinished() throws Exception {
		// Done once only the starting activity remains and it is finishing, which means every
		// activity pushed above it has handed back its result.
		runUntil(() -> mActivities.size() == 1 && top().isFinishing());
	}

	/** Stores a 640x480 drawing of one stroke and returns its id; opens the storage. */
	static long storeDrawing(AsDbStorage storage) throws Exception {
		storage.open();
		BrushAction brush = (BrushAction) ActionTypes.CURVE_BRUSH.createAction();
		// The stroke runs from (20,20) to (300,200), inside the 640x480 drawing.
		brush.init(30, 100, 0x1E9900);
		brush.addCoordinate(20, 20);
		brush.addCoordinate(300, 200);
		brush.commit();
		ByteBuffer addons = new ByteBuffer();
		// The drawing's 640x480 size goes into the addons bytes that createLg stores.
		new DbLg(0, 640, 480).appendInternalAddons(addons);
		long lgId = storage.createLg(addons.getBytes());
		ActionsBlock block = new ActionsBlock(0, null);
		block.addAction(brush);
		storage.saveLastActions(lgId, block, 2, 640, 480, 640, 480);
		// false is the flag that ShareTest's storeDrawing names external.
		storage.setLgParams(lgId, null, false);
		return lgId;
	}

	static JSONArray posted() throws Exception {
		// Fetches ROOT + "posted" and parses the body as a JSON array of posts; the tests read the
		// newest entry from its end.
		return new JSONArray(new String(Downloader.download(ROOT + "posted", null)));
	}

	static void setting(String key, String value) throws Exception {
		Map<String, String> p = new HashMap<>();
		p.put(key, value);
		// Sends the single key/value pair to ROOT + "settings"; VkShareTest sets "vk.login" to
		// "refuse" and later sets it back to "".
		Downloader.download(ROOT + "settings", p);
	}

	private ListView list() {
		// null while no activity is pushed or the top activity has no friends list.
		return top() == null ? null : (ListView) top().findViewById(R.id.vkfriendslist_list);
	}

	@SuppressWarnings("unchecked")
	private void push(Intent intent) throws Exception {
		// The intent must name an explicit component, because the class is loaded from its name.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		mIntents.add(intent);
		// setup() takes the activity through create, start and resume before it joins the stack.
		mActivities.add(Robolectric.buildActivity(cls, intent).setup().get());
	}

	@SuppressWarnings("unchecked")
	private void step() throws Exception {
		// Idles first so that posted main-thread work runs; that work may start the services and
		// activities handled below.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		// Drains every started service: each is built fresh, created, then started with the next
		// start id.
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
			Robolectric.buildService(cls, service).create().startCommand(0, ++mStartId);
		}
		Activity top = top();
		// At most one started activity is pushed per step; any others wait for later steps.
		ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
		if (next != null) {
			push(next.intent);
		} else if (top.isFinishing() && mActivities.size() > 1) {
			Intent startedWith = mIntents.remove(mIntents.size() - 1);
			mActivities.remove(top);
			// The new top receives the result together with the intent it used to start the popped
			// activity, so the request code matches.
			shadowOf(top()).receiveResult(startedWith, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
		} else if (top.findViewById(R.id.vklogin_webview) != null) {
			WebView web = top.findViewById(R.id.vklogin_webview);
			String url = shadowOf(web).getLastLoadedUrl();
			if (url != null && !mLoaded.contains(web)) {
				mLoaded.add(web);
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				// Turns off redirect following so the response's Location header can be read
				// instead of being followed.
				c.setInstanceFollowRedirects(false);
				String location = c.getHeaderField("Location");
				c.disconnect();
				// Reports the redirect target as the page being started, as a browser would, so
				// the login client sees it.
				shadowOf(web).getWebViewClient().onPageStarted(web, location, null);
			}
		}
	}
}
