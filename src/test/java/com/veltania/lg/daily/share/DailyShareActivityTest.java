/*
 * Exercises both actions of the share screen against the test server. It uploads an image through
 * DailyTestHost.upload and downloads the full-size image from the API URL given by the lg.api.url
 * system property. It then builds the share intent from those bytes and the link. Saving as an
 * image must start DailySaveAsImageActivity, which opens a view intent on a file whose bytes equal
 * the download. Uploading and sharing must offer a send intent wrapped in a chooser whose text
 * ends with the app's SMS link for the same gid.
 */
package com.veltania.lg.daily.share;

import static com.veltania.lg.daily.DailyTestHost.pumpUntil;
import static com.veltania.lg.daily.DailyTestHost.upload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.veltania.lg.app.AppAgent;
import com.veltania.lg.daily.helpers.InAppDataJava.LgInfo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DailyShareActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void savesFullSizeImageAndOffersItsLink() throws Exception {
        String gid = upload("share", 0xFF20A040);
        String fullSizeUrl = System.getProperty("lg.api.url") + "image?gid=" + gid;
        byte[] fullSize;
        try (InputStream in = new URL(fullSizeUrl).openStream()) {
            fullSize = in.readAllBytes();
        }
        // Storage is reported as mounted before any activity starts, because the save step writes
        // a file that the test reads back from disk.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = DailyShareActivity.createIntent(app, fullSize, fullSizeUrl, new LgInfo(gid, 3, 1, 40, 20, 0));

        DailyShareActivity share = Robolectric.buildActivity(DailyShareActivity.class, intent).setup().get();
        // The handler is called directly with a null view rather than through a click.
        share.onSaveAsImage(null);
        Intent save = shadowOf(share).getNextStartedActivity();
        DailySaveAsImageActivity saver = Robolectric.buildActivity(DailySaveAsImageActivity.class, save).setup().get();
        // The saver finishes asynchronously, so the main looper is pumped until the saver has
        // started its next activity.
        pumpUntil(app, () -> shadowOf(saver).peekNextStartedActivity() != null);
        Intent view = shadowOf(saver).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The saved file is found through the path of the view intent's data URI and must match
        // the download byte for byte.
        assertArrayEquals(fullSize, Files.readAllBytes(new File(view.getData().getPath()).toPath()));

        // A fresh activity built from the same intent serves the share path, since the first one
        // has already used its started-activity queue.
        share = Robolectric.buildActivity(DailyShareActivity.class, intent).setup().get();
        share.onUploadAndShare(null);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The link is taken as the text after the last space, so the message must end with the URL
        // and no trailing space.
        assertEquals(new AppAgent(app).getSmsUrl(gid), text.substring(text.lastIndexOf(' ') + 1));
    }
}
