package com.yandex.mobile.ads.common;

/**
 * Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt): why an ad did not load.
 */
public class AdRequestError {

    private final String description;

    public AdRequestError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
