package dialog;

import android.util.Log;

import java.net.URLEncoder;

/**
 * Loads spoken audio from the online speech service. Its base address is the system property
 * "speech.url", so a run can point it at another server.
 */
public final class SpeechLoader {

    private SpeechLoader() {
    }

    /**
     * Returns the audio of text spoken in locale ("ru" or "vi"), or an empty array on failure.
     * Blocks on the network, so it must not run on the UI thread.
     */
    public static byte[] load(String locale, String text) {
        try {
            // Through OnlineTranslator.get, so a non-200 answer or a timeout also ends in the
            // empty array, which AudioPlayer plays as nothing.
            return OnlineTranslator.get(System.getProperty("speech.url", "https://translate.google.com")
                    + "/translate_tts?ie=UTF-8&client=tw-ob&tl=" + locale
                    + "&q=" + URLEncoder.encode(text, "UTF-8"));
        } catch (Exception e) {
            Log.e("SpeechLoader", "Speech loading failed", e);
            return new byte[0];
        }
    }
}
