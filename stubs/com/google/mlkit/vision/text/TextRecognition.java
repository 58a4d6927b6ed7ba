package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

/**
 * Stand-in for ML Kit's text recognition (served only as Android native code): hands out
 * TextRecognizers.
 */
public final class TextRecognition {

    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        // The options are ignored here; ML Kit uses them to pick the recognizer.
        return new TextRecognizer();
    }
}
