/*
 * Interface that supplies the app's endpoint URLs, several of them built for a given server id. It
 * also supplies an integer SSL store id.
 */
package com.veltania.lg.app;

public interface IAppUrls {
    public String getDownloadUrl(String serverId);
    public String getUploadUrl();
    public String getVkCheckUrl();
    public String getVkUploadUrl();
    public String getFbCheckUrl();
    public String getFbUploadUrl();
    public String getDailyListUrl();
    public String getImageUrl(String serverId);

    public String getBGetUrl();
    public String getSmsUrl(String serverId);
    public int getSslStoreId();
    public String getOpenAppUrl();
    public String getRegisterUrl();
    public String getLogUrl();
}
