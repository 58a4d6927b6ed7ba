package com.google.mlkit.vision.text;

/**
 * Stand-in for ML Kit's recognised Text (its recognizer is served only as Android native code).
 */
public class Text {

    private final String text;

    Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
