package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for ML Kit's Latin-script text recognizer (served only as Android native code): hands
 * the picture on to Debian's tesseract (Vietnamese and English data) off the UI thread.
 */
public class TextRecognizer {

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    TextRecognizer() {
    }

    /**
     * Completes with the recognised text, or fails with tesseract's error.
     */
    public Task<Text> process(InputImage image) {
        // Runs tesseract instead of ML Kit's model, on one shared worker thread, so recognitions
        // queue one after another.
        return Tasks.call(WORKER, () -> {
            File picture = File.createTempFile("recognize", ".img");
            try {
                Files.write(picture.toPath(), image.getBytes());
                Process tesseract = new ProcessBuilder("tesseract", picture.getPath(), "stdout", "-l", "vie+eng")
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = tesseract.getInputStream()) {
                    in.transferTo(out);
                }
                if (tesseract.waitFor() != 0) {
                    throw new IOException("tesseract could not read the image (exit " + tesseract.exitValue() + ")");
                }
                return new Text(out.toString(StandardCharsets.UTF_8).trim());
            } finally {
                picture.delete();
            }
        });
    }

    /**
     * Releases the client. The stand-in holds nothing per client, so there is nothing to free.
     */
    public void close() {
    }
}
