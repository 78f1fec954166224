// Stand-in for Google Mobile Ads' AdRequest (the SDK is not on Maven Central): an empty request built by its Builder.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
