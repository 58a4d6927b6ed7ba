package compat;

/**
 * Receives a reported value, such as a new configuration or a trim-memory level.
 */
public interface ValueListener<T> {

    void accept(T value);
}
