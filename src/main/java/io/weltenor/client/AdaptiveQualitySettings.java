package io.weltenor.client;

/**
 * Explicit opt-in for load-dependent render degradations. Degradation stays
 * disabled unless the {@code weltenor.adaptiveQuality} system property is set
 * or it is enabled at runtime.
 */
public final class AdaptiveQualitySettings {
    /**
     * Read once at class load; setEnabled can later override the system property in either
     * direction.
     */
    private static volatile boolean enabled = Boolean.getBoolean("weltenor.adaptiveQuality");

    private AdaptiveQualitySettings() {
    }

    public static boolean enabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }
}
