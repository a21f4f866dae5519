/*
 * Stores, for each rebuild task, its section key and generation, a dirty mask, the resource
 * generation, creation time and schedule priority, all set by one initializer call.
 */
package io.weltenor.client.render;

/**
 * Mixin-implemented generation and coalesced-dirty state.
 */
public interface RebuildTaskGenerationAccess {
    void weltenor$initializeGeneration(
        long sectionKey,
        long sectionGeneration,
        int dirtyMask,
        long resourceGeneration,
        long createdAtNs,
        int schedulePriority
    );
    long weltenor$sectionKey();
    long weltenor$sectionGeneration();
    int weltenor$dirtyMask();
    void weltenor$mergeDirtyMask(int mask);
    long weltenor$resourceGeneration();
    long weltenor$createdAtNs();
    int weltenor$schedulePriority();
    void weltenor$cancelForScheduler();
}
