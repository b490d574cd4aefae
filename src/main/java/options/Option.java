package options;

import helpers.Checks;
import java.security.MessageDigest;

/** A keyed option with a default value and an updater for a {@link MessageDigest}. */
public final class Option<T> {

    /**
     * One stateless instance serves every type because it never reads the value.
     */
    private static final Updater<Object> EMPTY_UPDATER =
      new Updater<Object>() {
        @Override
        public void update(byte[] keyBytes, Object ignored, MessageDigest messageDigest) {
          // Do nothing.
        }
      };

    private final T defaultValue;
    private final Updater<T> updater;
    private final String key;
    /**
     * Computed lazily; concurrent first calls may each compute it, and they produce equal arrays.
     */
    private volatile byte[] keyBytes;

    private Option(String key, T defaultValue, Updater<T> updater) {
        this.key = Checks.checkNotEmpty(key);
        this.defaultValue = defaultValue;
        this.updater = Checks.checkNotNull(updater);
    }

    public static <T> Option<T> of(String key, T defaultValue, Updater<T> updater) {
        return new Option<T>(key, defaultValue, updater);
    }

    private static <T> Updater<T> emptyUpdater() {
        // The unchecked cast holds because the shared updater ignores the value.
        return (Updater<T>) EMPTY_UPDATER;
    }

    public static <T> Option<T> ofKey(String key) {
        // The default value is null, and updating the digest with this option does nothing.
        return new Option<T>(key, null, Option.<T>emptyUpdater());
    }

    public static <T> Option<T> withDefault(String key, T defaultValue) {
        return new Option<T>(key, defaultValue, Option.<T>emptyUpdater());
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    private byte[] getKeyBytes() {
        if (keyBytes == null) {
            keyBytes = key.getBytes(DigestKey.CHARSET);
        }
        return keyBytes;
    }

    public void update(T value, MessageDigest md) {
        // The updater decides whether key and value reach the digest at all.
        updater.update(getKeyBytes(), value, md);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Option) {
            Option<?> other = (Option<?>) o;
            return key.equals(other.key);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "Option{" + "key='" + key + '\'' + '}';
    }

    /**
     * Allows optionally updating the given key and value pair and the {@link
     * java.security.MessageDigest} with the given value.
     *
     * @param <T> The type of the value.
     */
    public interface Updater<T> {
        /** This method can choose to do nothing, or update the {@link MessageDigest}. */
        void update(byte[] keyBytes, T value, MessageDigest messageDigest);
    }
}
