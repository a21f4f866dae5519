/*
 * Coordinates the regional terrain path for the client session through one shared instance that
 * owns the section mesh table, the block-entity, visibility and translucent-geometry caches, the
 * GPU store and one reusable draw command buffer. GPU capability is probed on first use and
 * cached, and the session can be switched off later; most entry points then do nothing or fall
 * back to full rebuilds. Rebuilds start a generation in every cache, fill the caches, and then
 * queue uploads on the dispatcher's upload queue, where publishPatch uploads each regional layer,
 * checks staleness again, installs the new handles and retires the ones they replace. Drawing
 * resets the command buffer, appends commands per slot and layer, and then submits them in one
 * call.
 */
package io.weltenor.client.terrain;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexBuffer;

import io.weltenor.client.gpu.RegionalTerrainGpuStore;
import io.weltenor.client.gpu.TerrainCommandBuffer;
import io.weltenor.client.gpu.TerrainMeshPayload;
import io.weltenor.client.mesh.SectionMeshTable;
import io.weltenor.client.metrics.WeltenorMetrics;
import io.weltenor.client.render.ChunkUploadQueueAccess;
import io.weltenor.client.scheduler.DirtyRegionMask;
import io.weltenor.client.scheduler.ResourceGenerationTracker;
import io.weltenor.client.scheduler.SectionKey;
import io.weltenor.client.visibility.SectionVisibilityCache;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;

public final class RegionalTerrainRuntime {
    private static final RegionalTerrainRuntime INSTANCE = new RegionalTerrainRuntime();
    /**
     * Sets the capacity of the mesh table, the visibility cache and the translucent cache, so all
     * three hold the same number of sections.
     */
    private static final int MAX_SECTIONS = 65_536;

    private final SectionMeshTable meshes = new SectionMeshTable(MAX_SECTIONS);
    private final SectionBlockEntityCache blockEntities = new SectionBlockEntityCache();
    private final SectionVisibilityCache visibility = new SectionVisibilityCache(MAX_SECTIONS);
    private final SectionTranslucentGeometryCache translucentGeometry =
            new SectionTranslucentGeometryCache(MAX_SECTIONS);
    private final RegionalTerrainGpuStore gpu = new RegionalTerrainGpuStore();
    private final TerrainCommandBuffer terrainCommands = new TerrainCommandBuffer(16);
    /**
     * Scratch space for removeSection. It is only written on the render thread, because
     * removeSection re-queues itself there first.
     */
    private final long[] retireScratch = new long[64];
    /**
     * Per-layer handles uploaded by the current publishPatch call. Both arrays are reused between
     * calls, which is only sound because publishPatch asserts the render thread.
     */
    private final long[] publishHandles = new long[SectionMeshTable.LAYER_COUNT];
    private final long[] publishRetireHandles = new long[SectionMeshTable.LAYER_COUNT];
    /**
     * Volatile so that a disableSession call from another thread is seen by the next available()
     * check.
     */
    private volatile boolean sessionDisabled;
    // 0 = not yet probed, 1 = supported, -1 = unsupported
    private byte capabilityState;
    /**
     * Advanced once per frame in beginRenderLayer and wrapped back to 0 so that it never goes
     * negative.
     */
    private int visibilityFrame;

    private RegionalTerrainRuntime() {
    }

    public static RegionalTerrainRuntime instance() {
        return INSTANCE;
    }

    /**
     * Once the session is disabled this always returns false. Otherwise the first call needs both
     * the supported layer set and GPU support, and later calls reuse that cached answer without
     * probing again.
     */
    public boolean available() {
        if (sessionDisabled) {
            return false;
        }
        byte state = capabilityState;
        if (state == 0) {
            state = (byte) (TerrainLayerIds.supportedLayerSet() && gpu.supported() ? 1 : -1);
            capabilityState = state;
        }
        return state > 0;
    }

    public int normalizeDirtyMask(long sectionKey, int dirtyMask) {
        // A zero mask means a full rebuild, and any other mask loses the bits outside FULL. A
        // partial mask survives only while the runtime is available and the section is fully
        // built; otherwise the whole section is rebuilt.
        int normalized = dirtyMask == 0 ? DirtyRegionMask.FULL : dirtyMask & DirtyRegionMask.FULL;
        if (!available() || !meshes.fullyBuilt(sectionKey)) {
            normalized = DirtyRegionMask.FULL;
        }
        return normalized;
    }

    /**
     * Raises the generation in all four stores so that later publishes tagged with an older
     * generation are turned away. Nothing is recorded while the runtime is unavailable.
     */
    public void beginGeneration(long sectionKey, long generation) {
        if (!available()) {
            return;
        }
        meshes.beginGeneration(sectionKey, generation);
        blockEntities.beginGeneration(sectionKey, generation);
        visibility.beginGeneration(sectionKey, generation);
        translucentGeometry.beginGeneration(sectionKey, generation);
    }

    public SectionBlockEntityCache blockEntities() {
        return blockEntities;
    }

    public void recordOpacity(int blockX, int blockY, int blockZ, boolean opaque) {
        // The arithmetic shift keeps negative coordinates in the right section. For example, block
        // (33, -1, 5) falls in section (2, -1, 0) at local position (1, 15, 5).
        long sectionKey = SectionKey.pack(blockX >> 4, blockY >> 4, blockZ >> 4);
        visibility.recordOpacity(sectionKey, blockX & 15, blockY & 15, blockZ & 15, opaque);
    }

    public boolean snapshotVisibility(long sectionKey, long[] target, int targetBase) {
        return visibility.snapshot(sectionKey, target, targetBase);
    }

    public boolean publishVisibility(long sectionKey, long generation, long[] source, int sourceBase) {
        return visibility.publish(sectionKey, generation, source, sourceBase);
    }

    public boolean appendTranslucentGeometry(long sectionKey, long generation, int dirtyMask,
                                             byte[][] dirtyPatchVertices, TerrainMeshPayload target) {
        return translucentGeometry.appendCombined(sectionKey, generation, dirtyMask,
                dirtyPatchVertices, target);
    }

    public boolean publishTranslucentGeometry(long sectionKey, long generation, int dirtyMask,
                                              byte[][] dirtyPatchVertices) {
        return translucentGeometry.publish(sectionKey, generation, dirtyMask, dirtyPatchVertices);
    }

    public CompletableFuture<Void> submitTranslucentUpload(
            ChunkRenderDispatcher dispatcher,
            ChunkRenderDispatcher.RenderChunk renderChunk,
            long sectionKey,
            long sectionGeneration,
            long resourceGeneration,
            BufferBuilder.RenderedBuffer rendered
    ) {
        // The task takes ownership of rendered. Every path either reaches m_231221_ or hands
        // rendered to m_231200_.
        ChunkUploadQueueAccess queue = (ChunkUploadQueueAccess) dispatcher;
        return queue.weltenor$submitUpload(() -> {
            // The check runs again inside the queued task because the resource or section
            // generation can move on between submitting the task and running it.
            if (!available() || !ResourceGenerationTracker.isCurrent(resourceGeneration)
                    || meshes.generation(sectionKey) != sectionGeneration) {
                WeltenorMetrics.staleBeforeUpload();
                rendered.m_231200_();
                return;
            }
            VertexBuffer vertexBuffer = renderChunk.m_112807_(RenderType.m_110466_());
            if (vertexBuffer.m_231230_()) {
                rendered.m_231200_();
                return;
            }
            // The flag is set only after m_85921_ returns. If that call throws, the finally block
            // still passes rendered to m_231200_; once m_231221_ has been reached, it does not.
            boolean uploadCalled = false;
            try {
                vertexBuffer.m_85921_();
                uploadCalled = true;
                vertexBuffer.m_231221_(rendered);
            } finally {
                VertexBuffer.m_85931_();
                if (!uploadCalled) {
                    rendered.m_231200_();
                }
            }
        });
    }

    public void beginRenderLayer(RenderType renderType) {
        // Only the layer returned by m_110451_ triggers this, so the GPU maintenance step and the
        // frame counter advance once per pass over the layers.
        if (renderType == RenderType.m_110451_()) {
            gpu.beginFrameMaintenance();
            int next = visibilityFrame + 1;
            // When visibilityFrame is Integer.MAX_VALUE, next overflows to a negative value and
            // the counter restarts at 0.
            visibilityFrame = next >= 0 ? next : 0;
        }
    }

    /**
     * This only runs on the render thread while the runtime is available; on any other thread the
     * call does nothing.
     */
    public void prewarmWorldEntry() {
        if (available() && RenderSystem.isOnRenderThread()) {
            TerrainMeshPayload.prewarm(64);
            gpu.prewarmWorldEntry();
        }
    }

    public void beginUploadBatch() {
        if (available()) {
            gpu.beginUploadBatch();
        }
    }

    public void endUploadBatch() {
        // The check is gpu.supported() rather than available(), so a batch opened before
        // disableSession is still closed.
        if (gpu.supported()) {
            gpu.endUploadBatch();
        }
    }

    public int visibilityFrame() {
        return visibilityFrame;
    }

    public CompletableFuture<Void> submitPatch(
            ChunkRenderDispatcher dispatcher,
            long sectionKey,
            long sectionGeneration,
            long resourceGeneration,
            int microregion,
            TerrainMeshPayload[] buffers,
            int bufferBase
    ) {
        // Queues publishPatch on the upload queue. The task takes over the LAYER_COUNT payloads
        // from bufferBase onward and clears those array entries.
        ChunkUploadQueueAccess queue = (ChunkUploadQueueAccess) dispatcher;
        return queue.weltenor$submitUpload(() ->
                publishPatch(
                        sectionKey,
                        sectionGeneration,
                        resourceGeneration,
                        microregion,
                        buffers,
                        bufferBase));
    }

    public int meshEpoch() {
        return meshes.epoch();
    }

    public int translucencyPatchMask(long sectionKey) {
        return meshes.translucentPatchMask(sectionKey);
    }

    public int updateTranslucencyPatchMask(long sectionKey, long generation, int dirtyMask,
                                           int observedMask, boolean fullObservation) {
        return meshes.updateTranslucentPatchMask(
                sectionKey,
                generation,
                dirtyMask,
                observedMask,
                fullObservation);
    }

    public int ownedSectionSlot(long sectionKey) {
        // Returns -1 while unavailable. The ownsLayerAtSlot and append methods treat any negative
        // slot as "not owned".
        return available() ? meshes.fullyBuiltSlot(sectionKey) : -1;
    }

    public boolean ownsLayerAtSlot(int slot, long sectionKey, int layer) {
        // A negative slot, a negative layer or a non-regional id is rejected before the table is
        // consulted.
        return slot >= 0 && layer >= 0 && TerrainLayerIds.regionalId(layer)
                && meshes.hasLayerAtSlot(slot, sectionKey, layer);
    }

    public boolean ownsLayerAtSlot(int slot, long sectionKey, RenderType renderType) {
        return ownsLayerAtSlot(slot, sectionKey, TerrainLayerIds.id(renderType));
    }

    public boolean ownsLayer(long sectionKey, RenderType renderType) {
        return ownsLayerAtSlot(ownedSectionSlot(sectionKey), sectionKey, TerrainLayerIds.id(renderType));
    }

    public boolean ownsSection(long sectionKey) {
        return available() && meshes.fullyBuilt(sectionKey);
    }

    public void invalidateDrawBinding() {
        if (available()) {
            gpu.invalidateDrawBinding();
        }
    }

    /**
     * Starts a batch. Commands from appendTerrainCommandsAtSlot build up until the next reset.
     */
    public void beginTerrainCommands() {
        terrainCommands.reset();
    }

    /**
     * Returns the number of commands that the table appended, or 0 when the slot or layer is
     * rejected.
     */
    public int appendTerrainCommandsAtSlot(int slot, long sectionKey, int layer) {
        if (slot < 0 || layer < 0 || !TerrainLayerIds.regionalId(layer)) {
            return 0;
        }
        return meshes.appendLayerCommandsAtSlot(slot, sectionKey, layer, terrainCommands);
    }

    public int submitTerrainCommands(Uniform chunkOffset,
                                     double cameraX, double cameraY, double cameraZ) {
        return gpu.drawCommands(terrainCommands, chunkOffset, cameraX, cameraY, cameraZ);
    }

    public int terrainCommandCount() {
        return terrainCommands.size();
    }

    public int terrainCommandHighWaterMark() {
        return terrainCommands.highWaterMark();
    }

    public int terrainCommandPageCount() {
        // Counts the set bits of the page mask, which is the number of command pages in use.
        return Integer.bitCount(terrainCommands.pageMask());
    }

    public int drawSectionAtSlot(int slot, long sectionKey, int layer, Uniform chunkOffset,
                                 double cameraX, double cameraY, double cameraZ) {
        if (slot < 0 || layer < 0 || !TerrainLayerIds.regionalId(layer)) {
            return 0;
        }
        // This resets the shared buffer, so any commands appended since beginTerrainCommands and
        // not yet submitted are dropped.
        terrainCommands.reset();
        appendTerrainCommandsAtSlot(slot, sectionKey, layer);
        return gpu.drawCommands(terrainCommands, chunkOffset, cameraX, cameraY, cameraZ);
    }

    public void addOwnedLayers(long sectionKey, Set<RenderType> target) {
        if (!meshes.fullyBuilt(sectionKey)) {
            return;
        }
        // The position in the m_110506_() list is used as the layer id, capped at LAYER_COUNT,
        // which matches how publishPatch indexes its layers.
        List<RenderType> layers = RenderType.m_110506_();
        int limit = Math.min(layers.size(), SectionMeshTable.LAYER_COUNT);
        for (int layer = 0; layer < limit; layer++) {
            RenderType renderType = layers.get(layer);
            if (TerrainLayerIds.regional(renderType)
                    && meshes.hasLayer(sectionKey, layer)) {
                target.add(renderType);
            }
        }
    }

    public void removeSection(long sectionKey) {
        // When called off the render thread, the call re-queues itself there and returns at once;
        // the removal then happens later.
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(() -> removeSection(sectionKey));
            return;
        }
        // Handles are collected before meshes.remove, because after the removal the table no
        // longer holds them and they could not be retired.
        int count = meshes.collectAllHandles(sectionKey, retireScratch);
        gpu.retireBatch(retireScratch, count);
        meshes.remove(sectionKey);
        blockEntities.remove(sectionKey);
        visibility.remove(sectionKey);
        translucentGeometry.remove(sectionKey);
    }

    public void clear() {
        // The counter is reset at once on the calling thread, while the cache and GPU clearing may
        // be deferred to the render thread.
        visibilityFrame = 0;
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(this::clearRenderThread);
            return;
        }
        clearRenderThread();
    }

    public void disableSession() {
        sessionDisabled = true;
    }

    private void clearRenderThread() {
        blockEntities.clear();
        visibility.clear();
        translucentGeometry.clear();
        meshes.clear();
        gpu.clear();
    }

    private void publishPatch(
            long sectionKey,
            long sectionGeneration,
            long resourceGeneration,
            int microregion,
            TerrainMeshPayload[] buffers,
            int bufferBase
    ) {
        RenderSystem.assertOnRenderThread();
        if (!available() || !ResourceGenerationTracker.isCurrent(resourceGeneration)
                || meshes.generation(sectionKey) != sectionGeneration) {
            WeltenorMetrics.staleBeforeUpload();
            release(buffers, bufferBase);
            return;
        }
        // Zeroes every slot so that layers never uploaded carry no handle from an earlier call.
        Arrays.fill(publishHandles, 0L);
        int retireCount = 0;
        boolean committed = false;
        // Uploads are placed near the section's first live handle. When the section has none
        // (NO_MESH), the first successful upload in this loop becomes the anchor for the layers
        // after it.
        long localityHandle = meshes.firstLiveHandle(sectionKey);
        gpu.beginPatchUpload();
        try {
            for (int layer = 0; layer < SectionMeshTable.LAYER_COUNT; layer++) {
                RenderType renderType = renderType(layer);
                int bufferIndex = bufferBase + layer;
                TerrainMeshPayload buffer = buffers[bufferIndex];
                // The payload's array entry is cleared before uploading, so it passes to this
                // method. Payloads for non-regional or unmapped layers are released at once.
                buffers[bufferIndex] = null;
                if (renderType == null || !TerrainLayerIds.regional(renderType)) {
                    if (buffer != null) {
                        buffer.release();
                    }
                    continue;
                }
                publishHandles[layer] = gpu.upload(buffer, localityHandle, sectionKey);
                if (localityHandle == RegionalTerrainGpuStore.NO_MESH
                        && publishHandles[layer] != RegionalTerrainGpuStore.NO_MESH) {
                    localityHandle = publishHandles[layer];
                }
            }
            // The generation may have moved on while the uploads ran. Returning here leaves
            // committed false, so the finally block retires every freshly uploaded handle.
            if (meshes.generation(sectionKey) != sectionGeneration
                    || !ResourceGenerationTracker.isCurrent(resourceGeneration)) {
                WeltenorMetrics.staleBeforeInstall();
                return;
            }
            for (int layer = 0; layer < SectionMeshTable.LAYER_COUNT; layer++) {
                RenderType renderType = renderType(layer);
                if (renderType == null || !TerrainLayerIds.regional(renderType)) {
                    continue;
                }
                // replacePatch returns the handle it displaced, NO_HANDLE, or STALE_RESULT.
                long oldHandle = meshes.replacePatch(
                        sectionKey,
                        sectionGeneration,
                        microregion,
                        layer,
                        publishHandles[layer]);
                // The section moved on to a newer generation.
                if (oldHandle == SectionMeshTable.STALE_RESULT) {
                    WeltenorMetrics.staleBeforeInstall();
                    return;
                }
                if (oldHandle != SectionMeshTable.NO_HANDLE) {
                    publishRetireHandles[retireCount++] = oldHandle;
                }
                // Once a handle is installed its entry is zeroed, so the cleanup in finally cannot
                // retire a handle that is now live.
                publishHandles[layer] = 0L;
            }
            // The patch is marked built only after every layer has been installed. The displaced
            // handles are retired only after that.
            meshes.markPatchBuilt(sectionKey, sectionGeneration, microregion);
            gpu.retireBatch(publishRetireHandles, retireCount);
            committed = true;
        } finally {
            // Releases any payloads still held if an exception came before the upload loop had
            // taken them all. It then retires uploads that were never installed and zeroes the
            // array for the next call.
            release(buffers, bufferBase);
            if (!committed) {
                gpu.retireBatch(publishHandles, publishHandles.length);
            }
            Arrays.fill(publishHandles, 0L);
        }
    }

    private static RenderType renderType(int layer) {
        return TerrainLayerIds.layer(layer);
    }

    private static void release(TerrainMeshPayload[] buffers, int bufferBase) {
        // Bounded by the array length, so a buffer array shorter than bufferBase + LAYER_COUNT is
        // handled without an index error.
        int end = Math.min(buffers.length, bufferBase + SectionMeshTable.LAYER_COUNT);
        for (int index = bufferBase; index < end; index++) {
            TerrainMeshPayload buffer = buffers[index];
            buffers[index] = null;
            if (buffer != null) {
                buffer.release();
            }
        }
    }
}
