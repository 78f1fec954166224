/*
 * Supplies ad network app ids; WapstartBanner reads the Wapstart id for its request.
 */
package com.veltania.lg.banner;

public interface IBannerEnv {
	public int getWapstartAppId();

	public String getAdMobAppId();
}
