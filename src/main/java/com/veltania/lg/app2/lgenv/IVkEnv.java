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
	public void setVkAccessPref(String token, long userId);
	public void setVkAuthorInfo(String artistName, String photoUrl);
	public void setVkAuthorId(String authorId);
	
	/**
	 * Saves the VK login from the login result extras and returns its user id (-1 when absent).
	 */
	public long handleVkLoginExtras(Bundle extras);
}
