package com.veltania.lg.app2.lgenv;

import android.os.Bundle;

import com.veltania.lg.share.AuthorInfo;
import com.veltania.lg.share.IShareStorage;

/**
 * Environment for the VK integration: storage, app id, token and the cached author data that the
 * login flow writes.
 */
public interface IVkEnv {
	public IShareStorage getDbStorage();
	public String getVkUrl(String slug);
	public String getFacebookUrl(String slug);
	public String getVkAppId();
	public String getVkPhotoUrl();
	public String getVkToken();

	public AuthorInfo getVkAuthorInfo();
	public long getVkUserId();
	public void setVkAccessPref(String key, long value);
	public void setVkAuthorInfo(String key, String value);
	public void setVkAuthorId(String authorId);
	
	/**
	 * Returns a long derived from the login result extras; its meaning is not visible here.
	 */
	public long handleVkLoginExtras(Bundle extras);
}
