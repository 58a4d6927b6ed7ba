package com.google.mlkit.nl.translate;

/**
 * Stand-in for ML Kit's on-device translation (not served by the registry): hands out Translators.
 */
public final class Translation {

    private Translation() {
    }

    public static Translator getClient(TranslatorOptions options) {
        return new Translator(options);
    }
}
