/*
 * Downloads the raw bytes behind an image URL as a background task and returns them in a Bundle.
 * createIntent writes the URL under EXTRA_URL, and execute reads it back from env.extras under
 * that same key. The result is stored under RESULT_BITMAP_BYTES, which both extract methods read,
 * so the two keys tie the three steps together.
 */
package com.veltania.lg.app.tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.bcops.BcTaskHelper;
import org.valterio.velo.bcops.simple.IBcTask;
import org.valterio.velo.net.Network;

public class LoadBitmapTask implements IBcTask
{
   private static final String EXTRA_URL = "imageUrl";
   private static final String RESULT_BITMAP_BYTES = "bitmapBytes";

   @Nonnull
   public static Intent createIntent(final String imageUrl)
   {
      final Intent intent = new Intent();
      intent.putExtra(EXTRA_URL, imageUrl);
      return intent;
   }

   @Nullable
   public static byte[] extractBytesFromResult(final Bundle result)
   {
      return result == null ? null : result.getByteArray(RESULT_BITMAP_BYTES);
   }

   @Nullable
   public static Bitmap extractBitmapFromResult(final Bundle result)
   {
      Bitmap bitmap = null;
      final byte[] bytes = result == null ? null : result.getByteArray(RESULT_BITMAP_BYTES);
      if (bytes != null)
      {
         // decodeByteArray returns null for bytes it cannot decode, so a null return covers three
         // cases: no result, no bytes, or undecodable bytes.
         bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
      }
      return bitmap;
   }


   @Nullable
   @Override
   public Bundle execute(@Nonnull final BcTaskEnv env)
   {
      Bundle result = null;
      final String url = env.extras == null ? null : env.extras.getString(EXTRA_URL);
      // Without a URL no Bundle is built, and both extract methods then return null.
      if (url != null)
      {
         final byte[] bytes = downloadBytes(env.context, url);

         // A Bundle is returned even when the download gave null, so callers must check the bytes,
         // not just the Bundle.
         result = new Bundle();
         result.putByteArray(RESULT_BITMAP_BYTES, bytes);
      }
      return result;
   }

   @Nullable
   public static byte[] downloadBytes(@Nonnull final Context context, @Nonnull final String url)
   {
      // No download is attempted when the network is down; the null result flows into execute's
      // Bundle.
      if (!BcTaskHelper.isNetworkAvailable(context))
      {
         return null;
      }

      return Network.readBytesAndCloseStream(Network.download(url));
   }
}
