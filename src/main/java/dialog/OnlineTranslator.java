package dialog;

import android.util.Log;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Asks the online translation service for a translation. The service's base address is the
 * system property "translator.url", so a run can point it at another server.
 */
public final class OnlineTranslator {

    private OnlineTranslator() {
    }

    /**
     * Returns the translation of text from sourceLang to targetLang ("ru" or "vi"), or "" on any
     * failure. Blocks on the network, so it must not run on the UI thread.
     */
    public static String translate(String text, String sourceLang, String targetLang) {
        try {
            // Only text is URL-encoded; sourceLang and targetLang go in as they are, so they must
            // be plain codes such as "ru".
            String url = System.getProperty("translator.url", "https://translate.googleapis.com")
                    + "/translate_a/single?client=gtx&dt=t&sl=" + sourceLang + "&tl=" + targetLang
                    + "&q=" + URLEncoder.encode(text, "UTF-8");
            // The answer is a JSON array whose first entry lists [translated, original] sentences.
            JSONArray sentences = new JSONArray(new String(get(url), StandardCharsets.UTF_8))
                    .getJSONArray(0);
            StringBuilder translation = new StringBuilder();
            // Sentence translations are joined with no separator added between them.
            for (int i = 0; i < sentences.length(); i++) {
                translation.append(sentences.getJSONArray(i).getString(0));
            }
            return translation.toString();
        } catch (Exception e) {
            // Network errors, non-200 answers and unexpected JSON all end here as "", so callers
            // cannot tell them from an empty translation.
            Log.e("OnlineTranslator", "Translation failed", e);
            return "";
        }
    }

    /**
     * The body of an HTTP GET; an answer other than 200 is an IOException.
     */
    static byte[] get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 10 s to connect and 20 s for each read; a timeout surfaces as an IOException.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int len;
                // read blocks until at least one byte is available and returns -1 at the end, so >
                // 0 stops only at the end of the body.
                while ((len = in.read(buffer)) > 0) {
                    body.write(buffer, 0, len);
                }
                return body.toByteArray();
            }
        } finally {
            // Runs after success and failure alike.
            connection.disconnect();
        }
    }
}
