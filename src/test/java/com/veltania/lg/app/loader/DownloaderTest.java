package com.veltania.lg.app.loader;

import com.veltania.lg.app.AppValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    /** The server's 404 for a missing drawing's preview is an error, not an answer. */
    @Test(expected = DownloaderException.class)
    public void errorStatusIsThrown() throws Exception {
        // No drawing has the gid "none". The server's error status must come back as
        // DownloaderException rather than as bytes.
        Downloader.download(AppValues.URL + "image?gid=none", null);
    }
}
