package com.veltania.lg.banner;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import javax.annotation.Nonnull;

/**
 * Banner that places an AdMob AdView into the container as soon as it is constructed; start and
 * stop resume and pause the view and tell the listener to show or hide space for it.
 */
public class AdMobBanner implements ISubBanner
{
   @Nonnull
   private final IBannerListener bannerListener;
   @Nonnull
   private final AdView adView;

   public AdMobBanner(@Nonnull final Activity activity,
                      @Nonnull final ViewGroup bannerContainer,
                      final IBannerEnv env,
                      @Nonnull final IBannerListener bannerListener)
   {
      this.bannerListener = bannerListener;

      // env is not annotated but is dereferenced here, so it must not be null.
      final String AD_UNIT_ID = env.getAdMobAppId();

      adView = new AdView(activity);
      adView.setAdSize(AdSize.BANNER);
      adView.setAdUnitId(AD_UNIT_ID);
      bannerContainer.addView(adView);

      AdRequest adRequest = new AdRequest.Builder().build();
      adView.loadAd(adRequest);
   }

   @Override
   public void start() throws BannerException
   {
      adView.resume();
      bannerListener.show();
   }

   @Override
   public void stop() throws BannerException
   {
      adView.pause();
      bannerListener.hide();
   }

   @Override
   public void destroy() throws BannerException
   {
      // The AdView stays in the container, but its loading and timers are released.
      stop();
      adView.destroy();
   }
}
