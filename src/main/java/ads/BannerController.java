package ads;

import android.app.Activity;
import android.widget.FrameLayout;

/**
 * The screen's ads, on YandexAdController in demo mode (the ad unit ids are placeholders): the
 * banner in the given container and the interstitial shown when a translation starts.
 */
public class BannerController {

    /**
     * The screen's only ad controller; every lifecycle call below goes to it.
     */
    private final YandexAdController controller;

    public BannerController(Activity activity, FrameLayout container) {
        controller = new YandexAdController(activity, container, true, null, null, () -> { });
        controller.loadBanner();
    }

    /**
     * Shows the interstitial when one is loaded; otherwise nothing happens.
     */
    public void onTranslationStarted() {
        if (controller.isInterstitialAvailable()) {
            controller.showInterstitial();
        }
    }

    /**
     * Pausing only hides the banner, and resume loads it again instead of just showing it.
     */
    public void pause() {
        controller.hideBanner();
    }

    public void resume() {
        controller.loadBanner();
    }

    public void destroy() {
        controller.destroy();
    }

    /**
     * Loads the banner again, since the theme it was drawn for may have changed.
     */
    public void onConfigurationChanged() {
        controller.loadBanner();
    }
}
