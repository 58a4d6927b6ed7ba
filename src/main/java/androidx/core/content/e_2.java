package androidx.core.content;

import compat.ValueListener;

/**
 * Pairs add and remove calls for trim-memory ValueListener callbacks.
 */
public interface e_2 {

    void addOnTrimMemoryListener(ValueListener listener);

    void removeOnTrimMemoryListener(ValueListener listener);
}
