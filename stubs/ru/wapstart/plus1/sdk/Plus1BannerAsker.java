// Stand-in for the Wapstart Plus1 SDK's banner asker (the SDK is not on Maven Central): asks no ad service;
// start shows the placeholder view, stop hides it.
package ru.wapstart.plus1.sdk;

import android.view.View;

public class Plus1BannerAsker {
    private final Plus1BannerView view;

    public Plus1BannerAsker(Plus1BannerRequest request, Plus1BannerView view) {
        this.view = view;
    }

    public Plus1BannerAsker disableAutoDetectLocation(boolean disable) {
        return this;
    }

    public Plus1BannerAsker disableDispatchIMEI(boolean disable) {
        return this;
    }

    public Plus1BannerAsker setTimeout(int timeout) {
        return this;
    }

    public void start() {
        view.setVisibility(View.VISIBLE);
    }

    public void stop() {
        view.setVisibility(View.GONE);
    }
}
