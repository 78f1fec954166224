package com.veltania.lg.banner;

/**
 * Lifecycle of one concrete banner view, driven by BannerController. Here start and stop may be
 * called many times, and destroy is called once.
 */
public interface ISubBanner {
	void start() throws BannerException;

	void stop() throws BannerException;

	void destroy() throws BannerException;
}
