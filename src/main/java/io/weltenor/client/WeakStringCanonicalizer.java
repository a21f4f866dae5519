package io.weltenor.client;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Weak-value string interner with value-equality lookups. Entries are dropped
 * once no other object references the canonical string.
 */
public final class WeakStringCanonicalizer {
    /**
     * Weak keys drop an entry once its key string is unreachable, and the weak value keeps the map
     * from holding its own key alive.
     */
    private static final WeakHashMap<String, WeakReference<String>> VALUES = new WeakHashMap<>();

    private WeakStringCanonicalizer() {
    }

    public static synchronized String canonicalize(String value) {
        WeakReference<String> reference = VALUES.get(value);
        // A cleared reference counts as a miss, and the new value replaces the stale entry.
        String canonical = reference == null ? null : reference.get();
        if (canonical != null) {
            return canonical;
        }
        VALUES.put(value, new WeakReference<>(value));
        return value;
    }
}
