/*
 * Banner whose constructor ignores its container, JSON text, environment and listener, and whose
 * start, stop and destroy each return without doing anything.
 */
package com.veltania.lg.banner;

import android.view.ViewGroup;

import javax.annotation.Nonnull;

public class NaxNokiaBanner implements ISubBanner
{
   public NaxNokiaBanner(final ViewGroup bannerContainer, String jsonText, final IBannerEnv env, @Nonnull final IBannerListener bannerListener)
   {
   }

   @Override
   public void start() throws BannerException
   {
   }

   @Override
   public void stop() throws BannerException
   {
   }

   @Override
   public void destroy() throws BannerException
   {
   }
}
