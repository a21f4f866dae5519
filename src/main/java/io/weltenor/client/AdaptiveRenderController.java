/*
 * Keeps a pressure score from 0 to 120 from an exponentially smoothed frame time, and turns that
 * score into a per-frame render budget and, when adaptive quality is on, a particle distance. Each
 * frame is reported through recordFrame, and a frame with no world rendered resets both the score
 * and the average. A smoothed time above the severe or strained threshold adds 4 or 2 per frame,
 * and one below both subtracts 1, so pressure climbs faster than it decays.
 */
package io.weltenor.client;

/**
 * Tracks recent frame pressure by comparing a smoothed frame time against
 * strained and severe thresholds.
 */
public final class AdaptiveRenderController {
    private static final long INITIAL_FRAME_NS = 16_666_667L;
    private static final long STRAINED_FRAME_NS = 18_500_000L;
    private static final long SEVERE_FRAME_NS = 26_000_000L;
    /**
     * Shared by every recordFrame overload and read by the budget getters; ranges over 0 to 120.
     */
    private static volatile int pressure;
    /**
     * Exponential moving average of world-frame durations, reset to one 60 FPS frame when no world
     * is rendered.
     */
    private static long smoothedFrameNs = INITIAL_FRAME_NS;

    private AdaptiveRenderController() {
    }

    /**
     * Uses fixed thresholds tuned for a 60 FPS frame; a non-positive duration is ignored and
     * leaves pressure and the average unchanged.
     */
    public static void recordFrame(long durationNs, boolean renderedWorld) {
        if (!renderedWorld) {
            pressure = 0;
            smoothedFrameNs = INITIAL_FRAME_NS;
            return;
        }
        if (durationNs <= 0L) {
            return;
        }
        // Caps a sample at 100 ms, so one stall moves the average from its initial value by at
        // most about 5.2 ms in one step.
        durationNs = Math.min(durationNs, 100_000_000L);
        // Moves the average 1/16 of the way toward the sample: from 16,666,667 ns, a 32,666,667 ns
        // frame adds 1,000,000 ns.
        smoothedFrameNs += (durationNs - smoothedFrameNs) >> 4;
        if (smoothedFrameNs > SEVERE_FRAME_NS) {
            pressure = Math.min(120, pressure + 4);
        } else if (smoothedFrameNs > STRAINED_FRAME_NS) {
            pressure = Math.min(120, pressure + 2);
        } else {
            pressure = Math.max(0, pressure - 1);
        }
    }

    /**
     * Tracks pressure against the frame-limit setting plus a margin; limits
     * outside 1..259 fall back to a 60 FPS target.
     */
    public static void recordFrame(long durationNs, boolean renderedWorld, int frameRateLimit) {
        if (!renderedWorld) {
            recordFrame(durationNs, false);
            return;
        }
        // A 30 FPS limit gives 33,333,333 ns, while 240 gives 4,166,666 ns, which is raised to the
        // 60 FPS frame time, so a high limit never sets a tighter target than 60 FPS.
        long expected = frameRateLimit > 0 && frameRateLimit < 260
                ? Math.max(INITIAL_FRAME_NS, 1_000_000_000L / frameRateLimit)
                : INITIAL_FRAME_NS;
        // For a 60 FPS target, strained is 16,666,667 + 1,851,851 = 18,518,518 ns and severe is
        // 16,666,667 + 9,333,333 = 26,000,000 ns; at 30 FPS they become 37,037,036 and 49,999,999
        // ns.
        long strained = expected + Math.max(1_833_333L, expected / 9L);
        long severe = expected + Math.max(9_333_333L, expected / 2L);
        recordFrame(durationNs, true, strained, severe);
    }

    /**
     * Same update as the fixed-threshold overload, but compares the average against the caller's
     * thresholds.
     */
    private static void recordFrame(long durationNs, boolean renderedWorld, long strained, long severe) {
        if (!renderedWorld) {
            pressure = 0;
            smoothedFrameNs = INITIAL_FRAME_NS;
            return;
        }
        if (durationNs <= 0L) {
            return;
        }
        durationNs = Math.min(durationNs, 100_000_000L);
        smoothedFrameNs += (durationNs - smoothedFrameNs) >> 4;
        if (smoothedFrameNs > severe) {
            pressure = Math.min(120, pressure + 4);
        } else if (smoothedFrameNs > strained) {
            pressure = Math.min(120, pressure + 2);
        } else {
            pressure = Math.max(0, pressure - 1);
        }
    }

    public static int pressure() {
        return pressure;
    }

    /**
     * Steps down at pressure 30 and 80; at +4 per severe frame, pressure reaches 80 from zero
     * after 20 consecutive severe frames.
     */
    public static long renderBudgetNs() {
        int value = pressure;
        if (value >= 80) {
            return 750_000L;
        }
        if (value >= 30) {
            return 1_000_000L;
        }
        return 1_500_000L;
    }

    /**
     * Unlimited unless adaptive quality is enabled; otherwise the particle
     * distance shrinks as pressure rises.
     */
    public static double particleDistanceSquared() {
        if (!AdaptiveQualitySettings.enabled()) {
            return Double.POSITIVE_INFINITY;
        }
        int value = pressure;
        if (value >= 80) {
            return 256.0D;
        }
        if (value >= 30) {
            return 576.0D;
        }
        return 1_024.0D;
    }
}
