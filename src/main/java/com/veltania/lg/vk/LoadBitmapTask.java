/*
 * Downloads one image URL in the background, trying up to three times, and returns the raw bytes;
 * its static helpers build the request intent and turn a result bundle back into a Bitmap on the
 * caller's side. FriendsSource passes its result bundle to extractBitmapFromResult, while
 * extractBitmapFromExtras first unwraps the result nested under BcService.result.
 */
package com.veltania.lg.vk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.veltania.lg.app.loader.Downloader;
import com.veltania.lg.app.loader.DownloaderException;

import javax.annotation.Nonnull;

import org.valterio.tool.bcops.BcTaskException;
import org.valterio.tool.bcops.BcTaskHelper;
import org.valterio.tool.bcops.IBcTask;

/**
 * to load miniature of image by its url
 * @see FriendsSource
 */
public class LoadBitmapTask implements IBcTask {

    @Nonnull
    public static Intent createIntent(String aImageUrl)
    {
        final Intent intent = new Intent();
        intent.putExtra("imageUrl", aImageUrl);
        return intent;
    }

    public static Bitmap extractBitmapFromExtras(Bundle aBcTaskExtras)
    {
        // Throws NullPointerException when the extras themselves are null; a missing nested bundle
        // yields null.
        return extractBitmapFromResult(aBcTaskExtras.getBundle("BcService.result"));
    }

    public static Bitmap extractBitmapFromResult(Bundle aBcTaskResult)
    {
        // Yields null for a null bundle, for missing bytes, or for bytes BitmapFactory cannot
        // decode.
        final byte[] byteArray = null==aBcTaskResult ? null : aBcTaskResult.getByteArray("bitmapBytes");
        return byteArray != null ? BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length) : null;
    }


    private String mImageUrl;
    private BcTaskEnv mEnv;

    @Override
    public void init(@Nonnull BcTaskEnv aEnv) {

        final Bundle extras = aEnv.extras;
        if (null!=extras) {
            mImageUrl = extras.getString("imageUrl");
        }
        mEnv = aEnv;
    }

    @Override
    public Bundle execute() throws BcTaskException {

        if (!BcTaskHelper.isNetworkAvailable(mEnv.context))
            throw new BcTaskException("BcTaskException.noInternet");

        byte[] data = null;
        DownloaderException e = null;

        // Counts attempts; the loop returns on the first non-null download or throws after the
        // third failure.
        int k = 0;

        for (;;)
        {
            // The check sits at the top, so bytes fetched on one pass are returned on the next.
            if (null!=data) {
                //1. success
                final Bundle b = new Bundle();
                b.putByteArray("bitmapBytes", data);
                return b;
            }//have data


            k++;
            try {
                data = Downloader.download(mImageUrl, null);
                // Cleared on success so that a later null result is not blamed on an earlier
                // exception.
                e=null;
            }
            catch (DownloaderException ex)
            {
                e=ex;
            }

            // Example: two exceptions, then a third download returning null without an exception,
            // leaves e null, so the message falls back to the key BcTaskException.network.
            if (k==3 && null==data)
            {
                final String msg = null==e ? "BcTaskException.network" : e.getMessage();
                throw new BcTaskException("BcTaskException.network", msg, e);
            }

        }//for
    }

}
