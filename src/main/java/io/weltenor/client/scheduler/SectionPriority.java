/*
 * Builds an int priority with the visibility class (0–3) in the top two bits and the squared
 * section distance, clamped to 30 bits, in the rest. distanceSquared computes that distance from
 * section coordinates relative to the camera section.
 */
package io.weltenor.client.scheduler;

public final class SectionPriority {
    public static final int VISIBLE_NOW = 0;
    public static final int VISIBLE_SOON = 1;
    public static final int PREFETCH = 2;
    public static final int STABLE_HIDDEN = 3;

    private static final int DISTANCE_MASK = (1 << 30) - 1;

    private SectionPriority() {
    }

    public static int encode(int visibilityClass, int distanceSquared) {
        if (visibilityClass < 0 || visibilityClass > 3) {
            throw new IllegalArgumentException("invalid visibility class");
        }
        // Negative distances become 0, and anything above 2^30 - 1 becomes that cap, so the
        // distance never spills into the class bits.
        int distance = Math.max(0, Math.min(DISTANCE_MASK, distanceSquared));
        return (visibilityClass << 30) | distance;
    }

    public static int distanceSquared(
        int sectionX,
        int sectionY,
        int sectionZ,
        int cameraSectionX,
        int cameraSectionY,
        int cameraSectionZ
    ) {
        // Widening to long keeps large coordinate differences from overflowing. For example,
        // section (3, 1, -2) with the camera at (0, 0, 0) gives 9 + 1 + 4 = 14.
        long x = (long) sectionX - cameraSectionX;
        long y = (long) sectionY - cameraSectionY;
        long z = (long) sectionZ - cameraSectionZ;
        long squared = x * x + y * y + z * z;
        // The result is clamped to the 30-bit distance field before narrowing to int.
        return (int) Math.min(DISTANCE_MASK, squared);
    }
}
