/*
 * Specialises the generic upload for VK: supplies the VK upload URL, adds the VK user id and token
 * as HTTP parameters, and uses the VK author info.
 */
package com.veltania.lg.share;

import java.util.Map;

public class VkUploadTask extends UploadTask {

    @Override
    protected String getUploadUrl(IShareEnv shareEnv) {
        return shareEnv.getVkUploadUrl();
    }

    @Override
    protected void putAdditionalParams(Map<String, String> httpParams, IShareEnv shareEnv) {
        httpParams.put("user_id", Long.toString(shareEnv.getVkUserId()));
        httpParams.put("token", shareEnv.getVkToken());
    }

    @Override
    protected AuthorInfo getAuthorInfo(IShareEnv shareEnv) {
        return shareEnv.getVkAuthorInfo();
    }
}
