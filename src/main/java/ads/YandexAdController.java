/*
 * Runs one sticky banner and one interstitial ad for an activity, using the Yandex Mobile Ads SDK.
 * The constructor starts loading the interstitial at once. Its load listener stores the ad and
 * sets interstitialReady, which is the shared state that loadBanner and showInterstitial read.
 * loadBanner creates the banner view on its first call only, sizes it to the container, attaches
 * it and requests an ad. showInterstitial ends every path in finishFlow: dismissal, show failure,
 * an exception, or no ready ad. finishFlow does nothing here unless a subclass overrides it.
 * destroy releases the banner and the loader and clears the interstitial.
 */
package ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;

public class YandexAdController {

    private final Activity activity;
    private final ViewGroup container;
    private final boolean demoMode;
    private final Runnable onLoaded;
    private final Runnable onFailed;

    private BannerAdView bannerView;
    private InterstitialAdLoader interstitialLoader;
    private InterstitialAd interstitialAd;
    /**
     * Set true only by the interstitial load callback. It is cleared on load failure, right after
     * show, and by resetInterstitial.
     */
    private boolean interstitialReady = false;

    /**
     * The interstitial request starts here, so its load callback can fire at any point after
     * construction. onInterstitialLoaded runs when that callback fires.
     */
    public YandexAdController(Activity activity, ViewGroup container, boolean demoMode, 
                           Runnable onLoaded, Runnable onFailed, Runnable onInterstitialLoaded) {
        this.activity = activity;
        this.container = container;
        this.demoMode = demoMode;
        // Null callbacks become no-op lambdas, so later code can run them without checking for
        // null.
        this.onLoaded = onLoaded != null ? onLoaded : () -> {};
        this.onFailed = onFailed != null ? onFailed : () -> {};
        
        // Initialize interstitial loader
        interstitialLoader = new InterstitialAdLoader(activity);
        interstitialLoader.setAdLoadListener(new InterstitialAdLoadListener() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The qualified this is needed because the callback parameter shadows the field of
                // the same name.
                YandexAdController.this.interstitialAd = interstitialAd;
                interstitialReady = true;
                Log.d("YandexAds", "Interstitial ad loaded successfully");
                onInterstitialLoaded.run();
            }

            @Override
            public void onAdFailedToLoad(AdRequestError adRequestError) {
                interstitialReady = false;
                Log.e("YandexAds", "Failed to load interstitial ad: " + adRequestError.getDescription());
            }
        });
        interstitialLoader.loadAd(new AdRequestConfiguration.Builder(
                demoMode ? "demo-interstitial-yandex" : "YOUR_INTERSTITIAL_AD_UNIT_ID").build());
    }

    /**
     * A null container fails at once through onFailed, without creating a view. Any exception
     * during creation or the request also ends in onFailed rather than propagating.
     */
    public void loadBanner() {
        if (container == null) {
            onFailed.run();
            return;
        }

        try {
            // Only the first call builds and attaches the view. Later calls show the existing view
            // again and request a fresh ad into it.
            if (bannerView == null) {
                bannerView = new BannerAdView(activity);
                bannerView.setAdSize(getBannerSize());
                bannerView.setAdUnitId(getAdUnitId());
                
                bannerView.setBannerAdEventListener(new BannerAdEventListener() {
                    @Override
                    public void onAdLoaded() {
                        bannerView.setVisibility(View.VISIBLE);
                        Log.d("YandexAds", "Banner ad loaded successfully");
                        onLoaded.run();
                        
                        // If no interstitial is ready, finish the flow
                        if (!interstitialReady) {
                            // When an interstitial is ready, finishing is left to
                            // showInterstitial's dismissal or failure paths.
                            finishFlow();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(AdRequestError adRequestError) {
                        // The view is hidden but stays attached and cached, so the next loadBanner
                        // call reuses it.
                        bannerView.setVisibility(View.GONE);
                        Log.e("YandexAds", "Failed to load banner ad: " + adRequestError.getDescription());
                        onFailed.run();
                    }

                    @Override
                    public void onAdClicked() {
                        Log.d("YandexAds", "Banner ad clicked");
                    }

                    @Override
                    public void onLeftApplication() {
                        Log.d("YandexAds", "Left application from banner ad");
                    }

                    @Override
                    public void onReturnedToApplication() {
                        Log.d("YandexAds", "Returned to application from banner ad");
                    }

                    @Override
                    public void onImpression(ImpressionData impressionData) {
                        Log.d("YandexAds", "Banner ad impression recorded");
                    }
                });

                // This is reached once per view because of the null check. Adding the same view to
                // a second parent would throw.
                container.addView(bannerView);
            } else {
                bannerView.setVisibility(View.VISIBLE);
            }

            // Create an ad request
            AdRequest adRequest = new AdRequest.Builder().build();
            
            // Load the ad
            bannerView.loadAd(adRequest);
            
        } catch (Exception e) {
            Log.e("YandexAds", "Error loading banner ad: " + e.getMessage());
            onFailed.run();
        }
    }

    /**
     * Hides the view only; it is not destroyed, and a later loadBanner makes it visible again.
     */
    public void hideBanner() {
        if (bannerView != null) {
            bannerView.setVisibility(View.GONE);
            Log.d("YandexAds", "Banner hidden");
        }
    }

    public boolean isInterstitialAvailable() {
        return interstitialReady;
    }

    public void showInterstitial() {
        // Both conditions must hold. After a show the flag is already false while interstitialAd
        // may still be set until resetInterstitial runs.
        if (interstitialReady && interstitialAd != null) {
            try {
                // The listener is attached before show so that show-time events, including
                // failure, reach it.
                interstitialAd.setAdEventListener(new InterstitialAdEventListener() {
                    @Override
                    public void onAdShown() {
                        Log.d("YandexAds", "Interstitial ad shown");
                    }

                    @Override
                    public void onAdFailedToShow(AdError adError) {
                        Log.e("YandexAds", "Interstitial ad failed to show: " + adError.getDescription());
                        resetInterstitial();
                        finishFlow();
                    }

                    @Override
                    public void onAdDismissed() {
                        Log.d("YandexAds", "Interstitial ad dismissed");
                        resetInterstitial();
                        finishFlow();
                    }

                    @Override
                    public void onAdClicked() {
                        Log.d("YandexAds", "Interstitial ad clicked");
                    }

                    @Override
                    public void onAdImpression(ImpressionData impressionData) {
                        Log.d("YandexAds", "Interstitial ad impression recorded");
                    }
                });

                interstitialAd.show(activity);
                // Cleared right after show, so a second call before dismissal takes the else
                // branch and finishes at once. Nothing here requests another interstitial, so
                // availability stays false afterwards.
                interstitialReady = false;
            } catch (Exception e) {
                Log.e("YandexAds", "Error showing interstitial ad: " + e.getMessage());
                resetInterstitial();
                finishFlow();
            }
        } else {
            finishFlow();
        }
    }

    /**
     * The loader's listener is removed so that a load still in flight cannot store an ad after
     * teardown.
     */
    public void destroy() {
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
        
        if (interstitialLoader != null) {
            interstitialLoader.setAdLoadListener(null);
            interstitialLoader = null;
        }
        
        resetInterstitial();
    }

    // No-op by default
    public void finishFlow() {
    }

    /**
     * Delegates to finishFlow, so a subclass override of finishFlow covers this entry point too.
     */
    public void finish() {
        finishFlow();
    }

    /**
     * Detaches the ad's listener before dropping the reference, and always clears the ready flag,
     * even when no ad is stored.
     */
    private void resetInterstitial() {
        if (interstitialAd != null) {
            interstitialAd.setAdEventListener(null);
            interstitialAd = null;
        }
        interstitialReady = false;
    }

    private BannerAdSize getBannerSize() {
        // getWidth returns 0 before layout, so the screen width is used instead.
        int width = container != null ? container.getWidth() : 0;
        if (width == 0) {
            width = activity.getResources().getDisplayMetrics().widthPixels;
        }

        // Divides by a float density, then rounds. For example, 1080 px at density 2.75 gives
        // 392.7, which rounds to 393 dp.
        int widthDp = Math.round(width / activity.getResources().getDisplayMetrics().density);
        return BannerAdSize.stickySize(activity, widthDp);
    }

    private String getAdUnitId() {
        // Use the demo ID in demo mode, the real ID otherwise
        if (demoMode) {
            return "demo-banner-yandex";
        } else {
            return "YOUR_BANNER_AD_UNIT_ID"; // Production Banner Ad Unit ID
        }
    }
}
