package com.altefen.translator.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import services.OnlineServices;

/**
 * What the tests and the start share: the stand-in servers and waiting for work off the UI thread.
 */
final class TestSupport {

    /**
     * Static so later calls reuse the running servers instead of starting new ones.
     */
    static HttpServer translationServer;

    private TestSupport() {
    }

    /**
     * Starts the stand-in translation and speech servers once and points the app at them.
     */
    static synchronized void startServices() throws IOException {
        // The speech server starts along with the translation server, so also only once.
        if (translationServer == null) {
            translationServer = OnlineServices.startTranslation();
            System.setProperty("speech.url", OnlineServices.baseUrl(OnlineServices.startSpeech()));
        }
        System.setProperty("translator.url", OnlineServices.baseUrl(translationServer));
    }

    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Runs the UI thread's queue until condition holds, for at most 30 seconds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            // Idles before each check because the awaited results are posted to the UI thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                // fail throws, which ends the loop.
                fail("Timed out waiting");
            }
            // Gives background threads time between polls.
            Thread.sleep(20);
        }
    }
}
