package androidx.core.content;

import compat.ValueListener;

/**
 * Pairs add and remove calls for configuration-change ValueListener callbacks.
 */
public interface d_2 {

    void addOnConfigurationChangedListener(ValueListener listener);

    void removeOnConfigurationChangedListener(ValueListener listener);
}
