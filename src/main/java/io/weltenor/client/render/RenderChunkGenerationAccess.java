package io.weltenor.client.render;

/**
 * Mixin-implemented generation identity and per-section scheduling state for render
 * chunks.
 */
public interface RenderChunkGenerationAccess {
    long weltenor$currentGeneration();
    long weltenor$sectionKey();
    void weltenor$markVisibleFrame(int frameIndex);
    /**
     * Priority for scheduling this section from the current frame, urgency and distance.
     */
    int weltenor$schedulerPriority(int frame, boolean highPriorityHint, int distanceSquared);
    /**
     * Cached mesh slot index for this section in the given mesh epoch; the setter stores one.
     */
    int weltenor$cachedMeshSlot(int epoch);
    void weltenor$cacheMeshSlot(int epoch, int slot);
    boolean weltenor$translucentVboReady();
    void weltenor$setTranslucentVboReady(boolean ready);
    void weltenor$requestRegionalRecovery();
}
