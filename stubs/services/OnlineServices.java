/*
 * Unlike the online services it imitates, translation here knows only a fixed Russian-Vietnamese
 * word list, and any other language pair fails with status 500 and the exception's text. Speech is
 * whatever espeak-ng produces for the requested voice. Each server takes a free loopback port
 * chosen by the system.
 */
package services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-ins for the online translation and speech services, as HTTP servers on a free port of
 * this machine's loopback address. Translation answers from the word list (WordList); speech hands
 * on to espeak-ng and answers its WAV output. Each start returns the server; its base address is
 * what OnlineTranslator ("translator.url") and SpeechLoader ("speech.url") read.
 */
public final class OnlineServices {

    private OnlineServices() {
    }

    public static HttpServer startTranslation() throws IOException {
        return start("/translate_a/single", query -> {
            String text = query.get("q");
            String translation = WordList.translate(text, query.get("sl"), query.get("tl"));
            return new JSONArray().put(new JSONArray().put(new JSONArray().put(translation).put(text)))
                    .toString().getBytes(StandardCharsets.UTF_8);
        });
    }

    public static HttpServer startSpeech() throws IOException {
        return start("/translate_tts", query -> {
            Process espeak = new ProcessBuilder("espeak-ng", "-v", query.get("tl"), "--stdout", query.get("q"))
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream wav = new ByteArrayOutputStream();
            try (InputStream in = espeak.getInputStream()) {
                in.transferTo(wav);
            }
            if (espeak.waitFor() != 0) {
                throw new IOException("espeak-ng exited with " + espeak.exitValue());
            }
            return wav.toByteArray();
        });
    }

    public static String baseUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private interface Answer {
        byte[] answer(Map<String, String> query) throws Exception;
    }

    private static HttpServer start(String path, Answer answer) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, exchange -> {
            try {
                reply(exchange, 200, answer.answer(query(exchange)));
            } catch (Exception e) {
                reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
