/*
 * Banner with no behaviour: the constructor keeps none of its arguments, start and stop do
 * nothing, and destroy only calls stop.
 */
package com.veltania.lg.banner;

import android.view.ViewGroup;

import javax.annotation.Nonnull;

public class AdToAppBanner implements ISubBanner
{
   public AdToAppBanner(@Nonnull final ViewGroup bannerContainer, @Nonnull final IBannerListener bannerListener)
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
      stop();
   }
}
