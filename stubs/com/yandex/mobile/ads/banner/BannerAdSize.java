package com.yandex.mobile.ads.banner;

import android.content.Context;

/**
 * Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt): a banner's size, the given width and a fixed height, in dp.
 */
public class BannerAdSize {

    final int widthDp;
    final int heightDp;

    private BannerAdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public static BannerAdSize stickySize(Context context, int widthDp) {
        // The height is always 50 dp and the context is unused; Yandex sizes sticky banners to the
        // screen.
        return new BannerAdSize(widthDp, 50);
    }
}
