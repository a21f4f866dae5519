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
     * Priority for scheduling this section from distance, urgency and the current frame.
     */
    int weltenor$schedulerPriority(int sectionDistance, boolean urgent, int frameIndex);
    /**
     * Per-layer cached mesh slot index for this section; the setter stores one.
     */
    int weltenor$cachedMeshSlot(int layerId);
    void weltenor$cacheMeshSlot(int layerId, int slotIndex);
    boolean weltenor$translucentVboReady();
    void weltenor$setTranslucentVboReady(boolean ready);
    void weltenor$requestRegionalRecovery();
}
