/*
 * Counts rendered frames after world entry and maps that count to per-drain limits and time
 * budgets in three stages: strict below 24 frames, balanced below 96, and a ramp until 180, after
 * which the controller switches itself off and each getter returns its steady value. enterWorld
 * resets the count and activates, leaveWorld deactivates, and recordRenderedFrame advances only
 * while active. Every getter reads renderedFrames once into a local, so one call uses one stage.
 */
package io.weltenor.client;

/**
 * Temporarily lowers per-frame work budgets immediately after a client player enters a world.
 *
 * <p>Budgets ramp up in stages over the first rendered frames, after which the controller
 * deactivates and the regular limits apply.</p>
 */
public final class WorldEntryController {
    private static final int STRICT_FRAMES = 24;
    private static final int BALANCED_FRAMES = 96;
    private static final int RAMP_FRAMES = 180;
    private static volatile boolean active;
    private static volatile int renderedFrames;

    private WorldEntryController() {
    }

    public static void enterWorld() {
        // Resets the count before setting active, so stage getters start from the strict stage.
        renderedFrames = 0;
        active = true;
    }

    public static void leaveWorld() {
        active = false;
        renderedFrames = 0;
    }

    public static void recordRenderedFrame() {
        if (!active) {
            return;
        }
        int next = renderedFrames + 1;
        renderedFrames = next;
        // At frame 180 the controller deactivates; later calls return early, and the count stays
        // at 180 until the next enterWorld or leaveWorld.
        if (next >= RAMP_FRAMES) {
            active = false;
        }
    }

    public static boolean active() {
        return active;
    }

    public static int renderedFrames() {
        return renderedFrames;
    }

    /**
     * Frame 10 gives 1 ms, frame 50 gives 1.5 ms, frame 150 gives 2 ms, and when inactive there is
     * no ceiling (Long.MAX_VALUE).
     */
    public static long uploadBudgetCeilingNs() {
        int frames = renderedFrames;
        if (!active || frames >= RAMP_FRAMES) {
            return Long.MAX_VALUE;
        }
        if (frames < STRICT_FRAMES) {
            return 1_000_000L;
        }
        if (frames < BALANCED_FRAMES) {
            return 1_500_000L;
        }
        return 2_000_000L;
    }

    /**
     * Bounds the number of terrain uploads consumed by each render drain, in
     * addition to any wall-clock budget.
     */
    public static int maximumUploadsPerDrain() {
        int frames = renderedFrames;
        if (!active || frames >= RAMP_FRAMES) {
            return Integer.MAX_VALUE;
        }
        if (frames < STRICT_FRAMES) {
            return 3;
        }
        if (frames < BALANCED_FRAMES) {
            return 6;
        }
        return 8;
    }

    /**
     * Limits the number of chunk completions processed per drain.
     */
    public static int maximumCompletionsPerDrain() {
        int frames = renderedFrames;
        if (!active || frames >= RAMP_FRAMES) {
            // Unlike the upload limits, the steady value here is a finite 64 rather than
            // unbounded.
            return 64;
        }
        if (frames < STRICT_FRAMES) {
            return 24;
        }
        if (frames < BALANCED_FRAMES) {
            return 40;
        }
        return 56;
    }

    public static long completionBudgetNs() {
        int frames = renderedFrames;
        if (!active || frames >= RAMP_FRAMES) {
            return 350_000L;
        }
        if (frames < STRICT_FRAMES) {
            return 150_000L;
        }
        if (frames < BALANCED_FRAMES) {
            return 250_000L;
        }
        return 325_000L;
    }

    /**
     * The ramp stage already equals the steady value of 16, so only the first 96 frames are
     * restricted; the ingest budget below follows the same pattern.
     */
    public static int schedulerIngestLimit() {
        int frames = renderedFrames;
        if (!active || frames >= RAMP_FRAMES) {
            return 16;
        }
        if (frames < STRICT_FRAMES) {
            return 8;
        }
        if (frames < BALANCED_FRAMES) {
            return 12;
        }
        return 16;
    }

    public static long schedulerIngestBudgetNs() {
        int frames = renderedFrames;
        if (!active || frames >= RAMP_FRAMES) {
            return 100_000L;
        }
        if (frames < STRICT_FRAMES) {
            return 60_000L;
        }
        if (frames < BALANCED_FRAMES) {
            return 80_000L;
        }
        return 100_000L;
    }
}
