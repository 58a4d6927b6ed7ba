package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.model.DownloadConditions;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import services.WordList;

/**
 * Stand-in for ML Kit's on-device translation (not served by the registry). The "model" of a
 * language is the word list (WordList); downloading makes both languages of the pair available
 * to this process, and translating needs both, as with ML Kit's language models.
 */
public class Translator {

    private static final Set<String> DOWNLOADED = ConcurrentHashMap.newKeySet();
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private final TranslatorOptions options;

    Translator(TranslatorOptions options) {
        this.options = options;
    }

    /**
     * DownloadConditions is ignored here; ML Kit waits until they, such as Wi-Fi, are met.
     */
    public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
        return Tasks.call(WORKER, () -> {
            DOWNLOADED.add(options.sourceLanguage);
            DOWNLOADED.add(options.targetLanguage);
            return null;
        });
    }

    public Task<String> translate(String text) {
        return Tasks.call(WORKER, () -> {
            if (!DOWNLOADED.contains(options.sourceLanguage) || !DOWNLOADED.contains(options.targetLanguage)) {
                throw new MlKitException("The translation model is not downloaded", MlKitException.NOT_FOUND);
            }
            return WordList.translate(text, options.sourceLanguage, options.targetLanguage);
        });
    }

    /**
     * Releases the client. The stand-in holds nothing per client, so there is nothing to free.
     */
    public void close() {
    }
}
