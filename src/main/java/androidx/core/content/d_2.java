package androidx.core.content;

import android.content.res.Configuration;

import androidx.core.util.Consumer;

/**
 * Pairs add and remove calls for configuration-change Consumer callbacks.
 */
public interface d_2 {

    void addOnConfigurationChangedListener(Consumer<Configuration> listener);

    void removeOnConfigurationChangedListener(Consumer<Configuration> listener);
}
