/*
 * Holds the test side of talking to the server and of running the app's background work. upload
 * draws a 40x20 PNG in one colour, Base64-encodes it, and posts it as a drawing with a name; it
 * returns the gid from the JSON answer. post sends a UTF-8 form to a path under the server root
 * and fails the test on any status other than 200. pumpUntil loops until its condition holds. On
 * each pass it runs every started BcService intent, idles the main looper for 20 ms, and sleeps 10
 * ms, for at most 30 seconds.
 */
package com.veltania.lg.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.valterio.tool.bcops.BcService;

/**
 * The main screen's tests' side of the stand-in server and the host's part of running the app.
 */
public final class DailyTestHost {
    /**
     * Only static helpers, so no instances.
     */
    private DailyTestHost() {
    }

    /** Posts a drawing with a one-colour preview, as an upload does; author is "Artist " + name. */
    public static String upload(String name, int color) throws Exception {
        Bitmap preview = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        preview.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        preview.compress(Bitmap.CompressFormat.PNG, 100, png);
        String answer = post("api/1/send", "platform_id=" + URLEncoder.encode(name, "UTF-8") + "&graffiti=05test&preview="
                + URLEncoder.encode(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), "UTF-8"));
        return new JSONObject(answer).getJSONObject("response").getString("gid");
    }

    public static String post(String path, String form) throws Exception {
        // Removing "api/1/" from the configured URL gives the root, so both "api/1/send" and
        // "settings" can be passed as paths.
        String root = System.getProperty("lg.api.url").replace("api/1/", "");
        HttpURLConnection c = (HttpURLConnection) new URL(root + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Fails on a non-200 status before reading the body.
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Does the host's part (runs the started BcService tasks, idles the main looper) until done. */
    public static void pumpUntil(Application app, BooleanSupplier done) throws InterruptedException {
        // Thirty-second deadline, checked before each pass.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent service;
            // Drains every started service each pass; intents for other services are taken from
            // the queue and dropped.
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                if (BcService.class.getName().equals(service.getComponent().getClassName())) {
                    Robolectric.buildService(BcService.class, service).create().startCommand(0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The real-time sleep gives background threads time to progress between looper passes.
            Thread.sleep(10);
        }
    }
}
