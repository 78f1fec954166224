package com.veltania.lg.banner;

/**
 * Lifecycle of one concrete banner view, driven by BannerController. Here start and stop may be
 * called many times, and destroy is called once.
 */
public interface ISubBanner {
	void start() throws BannerException;

	void stop() throws BannerException;

	void destroy() throws BannerException;

	/**
	 * Told by a banner that makes room for itself when its space is to be shown or hidden.
	 */
	interface IBannerListener {
		void show();

		void hide();
	}
}
