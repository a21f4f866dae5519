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
        // The block's one-block halo reaches into the neighbouring sections when it lies on a
        // section edge. Each section it touches is marked with the regions the halo covers there,
        // so a partial rebuild of a neighbour still includes the faces next to the block.
        int regions = 0;
        for (int sectionX = (blockX - 1) >> 4; sectionX <= (blockX + 1) >> 4; sectionX++) {
            for (int sectionY = (blockY - 1) >> 4; sectionY <= (blockY + 1) >> 4; sectionY++) {
                for (int sectionZ = (blockZ - 1) >> 4; sectionZ <= (blockZ + 1) >> 4; sectionZ++) {
                    int mask = DirtyRegionMask.blockWithNeighborHalo(local(blockX, sectionX),
                            local(blockY, sectionY), local(blockZ, sectionZ));
                    regions += DirtyRegionMask.count(mask);
                    // When the tracker is full the mark is dropped and only counted as backpressure.
                    if (!TRACKER.mark(SectionKey.pack(sectionX, sectionY, sectionZ), mask)) {
                        WeltenorMetrics.backpressure();
                    }
                }
            }
        }
        WeltenorMetrics.dirtyEvent(regions);
    }

    /** The block's coordinate within the section, clamped to its nearest edge for a neighbour. */
    private static int local(int block, int section) {
        return Math.max(0, Math.min(15, block - (section << 4)));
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
