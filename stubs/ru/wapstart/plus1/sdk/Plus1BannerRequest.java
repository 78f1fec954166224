// Stand-in for the Wapstart Plus1 SDK's banner request (the SDK is not on Maven Central): no ad service is asked.
package ru.wapstart.plus1.sdk;

public class Plus1BannerRequest {
    public static Plus1BannerRequest create() {
        return new Plus1BannerRequest();
    }

    public Plus1BannerRequest setApplicationId(int applicationId) {
        return this;
    }
}
