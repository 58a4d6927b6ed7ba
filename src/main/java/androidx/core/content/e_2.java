package androidx.core.content;

import androidx.core.util.Consumer;

/**
 * Pairs add and remove calls for trim-memory Consumer callbacks.
 */
public interface e_2 {

    void addOnTrimMemoryListener(Consumer<Integer> listener);

    void removeOnTrimMemoryListener(Consumer<Integer> listener);
}
