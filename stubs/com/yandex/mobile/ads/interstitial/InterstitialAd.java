package com.yandex.mobile.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt): showing it reports it shown and then dismissed.
 */
public class InterstitialAd {

    private InterstitialAdEventListener listener;

    InterstitialAd() {
    }

    public void setAdEventListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        InterstitialAdEventListener shownTo = listener;
        if (shownTo != null) {
            // The ad is shown and dismissed at once; nothing appears on screen.
            new Handler(Looper.getMainLooper()).post(() -> {
                shownTo.onAdShown();
                shownTo.onAdDismissed();
            });
        }
    }
}
