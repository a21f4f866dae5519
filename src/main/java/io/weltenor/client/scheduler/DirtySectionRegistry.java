package io.weltenor.client.scheduler;

import io.weltenor.client.metrics.WeltenorMetrics;

/**
 * Process-wide dirty tracker with room for 65,536 sections.
 */
public final class DirtySectionRegistry {
    private static final SectionDirtyTracker TRACKER = new SectionDirtyTracker(65_536);

    private DirtySectionRegistry() {
    }

    public static void markBlock(int blockX, int blockY, int blockZ) {
        int sectionX = blockX >> 4;
        int sectionY = blockY >> 4;
        int sectionZ = blockZ >> 4;
        int localX = blockX & 15;
        int localY = blockY & 15;
        int localZ = blockZ & 15;
        int mask = DirtyRegionMask.blockWithNeighborHalo(localX, localY, localZ);
        WeltenorMetrics.dirtyEvent(DirtyRegionMask.count(mask));
        // When the tracker is full the mark is dropped and only counted as backpressure.
        if (!TRACKER.mark(SectionKey.pack(sectionX, sectionY, sectionZ), mask)) {
            WeltenorMetrics.backpressure();
        }
    }

    public static int captureSection(int sectionX, int sectionY, int sectionZ) {
        int mask = TRACKER.capture(SectionKey.pack(sectionX, sectionY, sectionZ));
        // A section with no recorded dirt is treated as fully dirty, so an unknown section is
        // always rebuilt in full.
        return mask == 0 ? DirtyRegionMask.FULL : mask;
    }

    public static void clear() {
        TRACKER.clear();
    }
}
