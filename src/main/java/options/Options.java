/*
 * Holds option values keyed by Option in an indexed map. get falls back to the option's default,
 * and updateDigest walks the entries by index so that each option's updater writes to the digest
 * in the map's order. Because Option equality is by key alone, setting an option with the same key
 * replaces the earlier value.
 */
package options;

import collections.IndexedMap;
import helpers.IndexedArrayMap;
import java.security.MessageDigest;

public final class Options implements DigestKey {
    private final IndexedMap<Option<?>, Object> values = new IndexedArrayMap<>();

    @SuppressWarnings("unchecked")
    private static <T> void updateOption(
            Option<T> key, Object value, MessageDigest messageDigest) {
        // The cast is unchecked; values stored through set carry the option's own type.
        key.update((T) value, messageDigest);
    }

    public <T> T get(Option<T> option) {
        // Tests containsKey rather than comparing the value with null, so an explicitly set null
        // is returned instead of the default.
        return values.containsKey(option) ? (T) values.get(option) : option.getDefaultValue();
    }

    /**
     * Consumes all <Key, Option, Message Digest> triplets in order by passing them to {@link
     * Option.Updater#update(byte[], Object, MessageDigest)} and emitting the resulting bytes to the
     * given {@link MessageDigest}.
     */
    @Override
    public void updateDigest(MessageDigest messageDigest) {
        // Digest input follows the index order of the map, so the same entries stored in a
        // different order can produce different bytes.
        for (int i = 0; i < values.size(); i++) {
            Option<?> option = values.keyAt(i);
            Object value = values.valueAt(i);

            updateOption(option, value, messageDigest);
        }
    }

    public void putAll(Options options) {
        values.copyFrom(options.values);
    }

    public <T> Options set(Option<T> option, T value) {
        values.put(option, value);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Options) {
            Options other = (Options) o;
            return values.equals(other.values);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "Options{" + "values=" + values + '}';
    }
}
