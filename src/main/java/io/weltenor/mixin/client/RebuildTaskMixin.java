package io.weltenor.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;

import io.weltenor.client.gpu.TerrainMeshPayload;
import io.weltenor.client.mesh.SectionMeshTable;
import io.weltenor.client.metrics.EngineMetrics;
import io.weltenor.client.metrics.WeltenorMetrics;
import io.weltenor.client.render.CompiledChunkAccess;
import io.weltenor.client.render.RebuildTaskGenerationAccess;
import io.weltenor.client.render.RenderChunkGenerationAccess;
import io.weltenor.client.render.SectionMeshingContext;
import io.weltenor.client.scheduler.DirtyRegionMask;
import io.weltenor.client.scheduler.ResourceGenerationTracker;
import io.weltenor.client.scheduler.RuntimeSectionScheduler;
import io.weltenor.client.terrain.ChunkTaskResultBridge;
import io.weltenor.client.terrain.RegionalTerrainRuntime;
import io.weltenor.client.terrain.SectionBlockEntityCache;
import io.weltenor.client.terrain.TerrainLayerIds;
import io.weltenor.client.visibility.SectionVisibilityResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ChunkBufferBuilderPack;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.client.renderer.chunk.VisibilitySet;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives each rebuild task the generation state the section scheduler works with, runs the section
 * on the regional path and reports the task's end to the scheduler. The target is nested and not
 * public, so it is named by string.
 */
@Mixin(targets = "net.minecraft.client.renderer.chunk.ChunkRenderDispatcher$RenderChunk$RebuildTask")
public abstract class RebuildTaskMixin implements RebuildTaskGenerationAccess {
    /**
     * Eight regions a section.
     */
    @Unique
    private static final int weltenor$PATCHES = 8;

    /**
     * One meshing context a worker thread; its model caches last for one resource generation.
     */
    @Unique
    private static final ThreadLocal<SectionMeshingContext> weltenor$CONTEXT = ThreadLocal.withInitial(SectionMeshingContext::new);

    @Shadow
    @Final
    ChunkRenderDispatcher.RenderChunk this$1;

    /**
     * The build takes this region and clears the field, and cancelForScheduler clears it too. A
     * null region means no blocks are read.
     */
    @Shadow
    @Nullable
    protected RenderChunkRegion f_112859_;

    @Unique
    private long weltenor$sectionKey;

    @Unique
    private long weltenor$sectionGeneration;

    /**
     * Merged under the scheduler's lock before the task is handed out, and read by the worker that
     * runs it.
     */
    @Unique
    private volatile int weltenor$dirtyMask;

    @Unique
    private long weltenor$resourceGeneration;

    /**
     * Start and completion latencies are both measured from this stamp.
     */
    @Unique
    private long weltenor$createdAtNs;

    @Unique
    private int weltenor$schedulePriority;

    /**
     * The generations stored here are later compared with the chunk's current ones to decide
     * whether the task's results are stale.
     */
    @Override
    public void weltenor$initializeGeneration(long sectionKey, long sectionGeneration, int dirtyMask,
                                              long resourceGeneration, long createdAtNs, int schedulePriority) {
        weltenor$sectionKey = sectionKey;
        weltenor$sectionGeneration = sectionGeneration;
        weltenor$dirtyMask = dirtyMask;
        weltenor$resourceGeneration = resourceGeneration;
        weltenor$createdAtNs = createdAtNs;
        weltenor$schedulePriority = schedulePriority;
    }

    @Override
    public long weltenor$sectionKey() {
        return weltenor$sectionKey;
    }

    @Override
    public long weltenor$sectionGeneration() {
        return weltenor$sectionGeneration;
    }

    @Override
    public int weltenor$dirtyMask() {
        return weltenor$dirtyMask;
    }

    @Override
    public void weltenor$mergeDirtyMask(int mask) {
        // Merges only add bits, so a region once marked dirty stays dirty for this task.
        weltenor$dirtyMask |= mask;
    }

    @Override
    public long weltenor$resourceGeneration() {
        return weltenor$resourceGeneration;
    }

    @Override
    public long weltenor$createdAtNs() {
        return weltenor$createdAtNs;
    }

    @Override
    public int weltenor$schedulePriority() {
        return weltenor$schedulePriority;
    }

    /**
     * Cancels as vanilla's cancel does: the region is dropped, and only the call that sets the flag
     * marks the chunk dirty again, so a task vanilla already cancelled is not rebuilt twice.
     */
    @Override
    public void weltenor$cancelForScheduler() {
        f_112859_ = null;
        // compareAndSet ensures that exactly one canceller marks the chunk dirty, whether it runs
        // here or in vanilla.
        if (((ChunkCompileTaskAccess) this).weltenor$cancellationFlag().compareAndSet(false, true)) {
            this$1.m_112828_(false);
        }
    }

    /**
     * A task cancelled while it waited is counted at its start, and vanilla then returns CANCELLED.
     * With the regional runtime available the task builds and publishes the section itself;
     * otherwise the vanilla body builds the chunk.
     */
    @Inject(method = "doTask", at = @At("HEAD"), cancellable = true)
    private void weltenor$startJob(ChunkBufferBuilderPack pack, CallbackInfoReturnable<CompletableFuture<?>> callbackInfo) {
        // The cancellation check comes before jobStarted, so a task cancelled while waiting is
        // never counted as started.
        if (((ChunkCompileTaskAccess) this).weltenor$cancellationFlag().get()) {
            WeltenorMetrics.cancelledBeforeStart();
            return;
        }
        WeltenorMetrics.jobStarted(System.nanoTime() - weltenor$createdAtNs);
        RegionalTerrainRuntime runtime = RegionalTerrainRuntime.instance();
        // Returning without a value lets the vanilla body run; its future is then reported by the
        // RETURN injection below.
        if (!runtime.available()) {
            return;
        }
        callbackInfo.setReturnValue(weltenor$reportCompletion(weltenor$buildSection(pack, runtime)));
    }

    @Inject(method = "doTask", at = @At("RETURN"), cancellable = true)
    private void weltenor$reportVanillaCompletion(ChunkBufferBuilderPack pack,
                                                  CallbackInfoReturnable<CompletableFuture<?>> callbackInfo) {
        callbackInfo.setReturnValue(weltenor$reportCompletion(callbackInfo.getReturnValue()));
    }

    /**
     * The scheduler hears of every end, cancelled or failed too, so the section stops counting as
     * running once the task's future (uploads included) is done. The returned future completes
     * after the report, so the dispatcher polls again only once the scheduler can see it.
     */
    @Unique
    private CompletableFuture<?> weltenor$reportCompletion(CompletableFuture<?> result) {
        return result.whenComplete((value, error) -> {
            WeltenorMetrics.completionLatency(System.nanoTime() - weltenor$createdAtNs);
            // Only a normal completion with the successful marker counts as success. Cancelled
            // results and exceptions are reported as failures.
            RuntimeSectionScheduler.instance().complete(this, error == null && value == ChunkTaskResultBridge.successful());
        });
    }

    /**
     * Meshes the dirty regions of the section (every region when it is not fully built) into one
     * payload per region and layer, then hands each region to the runtime, the translucent layer
     * to the chunk's own buffer, and installs the compiled chunk once all uploads have run.
     */
    @Unique
    private CompletableFuture<Object> weltenor$buildSection(ChunkBufferBuilderPack pack, RegionalTerrainRuntime runtime) {
        long startNs = System.nanoTime();
        ChunkRenderDispatcher.RenderChunk chunk = this$1;
        ChunkCompileTaskAccess task = (ChunkCompileTaskAccess) this;
        RenderChunkRegion region = f_112859_;
        // The region is copied to a local first, because cancelForScheduler may clear the field
        // while meshing runs.
        f_112859_ = null;
        long sectionKey = weltenor$sectionKey;
        long generation = weltenor$sectionGeneration;
        long resourceGeneration = weltenor$resourceGeneration;
        // Bits outside the eight regions are dropped.
        int dirtyMask = weltenor$dirtyMask & DirtyRegionMask.FULL;
        // This array covers the whole section; the bits for clean regions come from the snapshot.
        long[] opacity = new long[SectionVisibilityResolver.WORD_COUNT];
        // A partial rebuild takes the clean regions' opacity from the published snapshot; without
        // one, every region is rebuilt.
        if (dirtyMask != DirtyRegionMask.FULL && !runtime.snapshotVisibility(sectionKey, opacity, 0)) {
            dirtyMask = DirtyRegionMask.FULL;
        }

        SectionMeshingContext context = weltenor$CONTEXT.get();
        // Every path after beginJob calls endJob before the task leaves meshing: the cancel return
        // and the normal end of the loop.
        context.beginJob(resourceGeneration);
        BlockRenderDispatcher blockRenderer = Minecraft.m_91087_().m_91289_();
        BlockPos origin = chunk.m_112839_();
        // The slot for a region and layer is at patch * LAYER_COUNT + layer.
        TerrainMeshPayload[] payloads = new TerrainMeshPayload[weltenor$PATCHES * SectionMeshTable.LAYER_COUNT];
        byte[][] translucentPatches = new byte[weltenor$PATCHES][];
        List<BlockEntity>[] blockEntities = null;
        List<BlockEntity>[] globalBlockEntities = null;
        int blocksMeshed = 0;
        int regions = 0;
        for (int patch = 0; patch < weltenor$PATCHES; patch++) {
            if ((dirtyMask & (1 << patch)) == 0) {
                continue;
            }
            // Cancellation is checked once before each dirty region, so a cancel made partway
            // through a region takes effect at the next region, or at the check after the loop.
            if (task.weltenor$cancellationFlag().get()) {
                long spentNs = System.nanoTime() - startNs;
                WeltenorMetrics.recordMeshingWork(spentNs, blocksMeshed, regions, false);
                WeltenorMetrics.cancelledDuringMeshing(spentNs);
                // Payloads are pooled and must go back; the translucent payloads of finished
                // regions were already released in the loop.
                weltenor$release(payloads);
                context.endJob();
                return CompletableFuture.completedFuture(ChunkTaskResultBridge.cancelled());
            }
            regions++;
            // Region bits are x + 2y + 4z, each half 8 blocks wide.
            int baseX = (patch & 1) << 3;
            int baseY = (patch >> 1 & 1) << 3;
            int baseZ = (patch >> 2 & 1) << 3;
            for (int cell = 0; region != null && cell < 512; cell++) {
                // The cell bits are x in 0-2, z in 3-5 and y in 6-8. For example, cell 73 (binary
                // 001 001 001) is x 1, y 1, z 1.
                int x = baseX + (cell & 7);
                int y = baseY + (cell >> 6);
                int z = baseZ + (cell >> 3 & 7);
                BlockPos position = context.position.m_122178_(origin.m_123341_() + x, origin.m_123342_() + y, origin.m_123343_() + z);
                BlockState state = region.m_8055_(position);
                // Opacity is recorded for every cell, and block entities are gathered before the
                // shape check, so blocks that are not models still contribute both.
                SectionVisibilityResolver.setOpaque(opacity, 0, x, y, z, state.m_60804_(region, position));
                if (state.m_155947_()) {
                    BlockEntity blockEntity = region.m_7702_(position);
                    BlockEntityRenderer<BlockEntity> renderer = blockEntity == null ? null
                            : Minecraft.m_91087_().m_167982_().m_112265_(blockEntity);
                    // As in vanilla, only block entities with a renderer are kept; those drawn off
                    // screen as well are global.
                    if (renderer != null) {
                        blockEntities = SectionBlockEntityCache.add(blockEntities, patch, blockEntity);
                        if (renderer.m_5932_(blockEntity)) {
                            globalBlockEntities = SectionBlockEntityCache.add(globalBlockEntities, patch, blockEntity);
                        }
                    }
                }
                if (state.m_60799_() != RenderShape.MODEL) {
                    continue;
                }
                blocksMeshed++;
                weltenor$meshBlock(context, blockRenderer, region, state, position, x, y, z, pack, payloads, patch);
            }
            // The translucent layer is kept as bytes per region for the section's own buffer.
            TerrainMeshPayload translucent = payloads[patch * SectionMeshTable.LAYER_COUNT + SectionMeshTable.TRANSLUCENT];
            // The slot is cleared so that submitPatch never sees the translucent payload and the
            // release path never frees it a second time.
            payloads[patch * SectionMeshTable.LAYER_COUNT + SectionMeshTable.TRANSLUCENT] = null;
            if (translucent != null) {
                translucentPatches[patch] = new byte[translucent.byteSize()];
                // The bytes are copied out before release, because the payload returns to the
                // pool.
                translucent.vertexBuffer().get(translucentPatches[patch]);
                translucent.release();
            }
        }
        VisibilitySet visibility = SectionVisibilityResolver.resolve(opacity, 0, context.arena);
        EngineMetrics.visibilityRecalculation();
        context.endJob();
        long meshNs = System.nanoTime() - startNs;
        WeltenorMetrics.meshFinished(meshNs, blocksMeshed, regions);
        long quads = 0L;
        long bytes = 0L;
        for (TerrainMeshPayload payload : payloads) {
            if (payload != null) {
                // Six indices make one quad (two triangles), so 600 indices count as 100 quads.
                quads += payload.indexCount() / 6;
                bytes += payload.byteSize();
            }
        }
        for (byte[] translucent : translucentPatches) {
            if (translucent != null) {
                // A quad is four vertices of 32 bytes.
                quads += translucent.length / 128;
                bytes += translucent.length;
            }
        }
        WeltenorMetrics.quadsProduced(quads);
        WeltenorMetrics.bytesProduced(bytes);

        ChunkRenderDispatcher.CompiledChunk compiled = new ChunkRenderDispatcher.CompiledChunk();
        CompiledChunkAccess compiledAccess = (CompiledChunkAccess) compiled;
        compiledAccess.weltenor$setVisibilitySet(visibility);
        List<BlockEntity> globals = new ArrayList<>();
        // The checks short-circuit in order. A cancel or a stale generation skips every publish,
        // and each publish runs only if the one before it succeeded.
        if (task.weltenor$cancellationFlag().get() || weltenor$stale(generation, resourceGeneration)
                || !runtime.publishVisibility(sectionKey, generation, opacity, 0)
                || !runtime.blockEntities().replaceRegions(sectionKey, generation, dirtyMask, blockEntities, globalBlockEntities)
                || !runtime.blockEntities().appendAll(sectionKey, generation, compiledAccess.weltenor$renderableBlockEntities(), globals)) {
            WeltenorMetrics.finishedDiscarded(meshNs);
            weltenor$release(payloads);
            return CompletableFuture.completedFuture(ChunkTaskResultBridge.cancelled());
        }
        ((RenderChunkAccess) chunk).weltenor$updateGlobalBlockEntities(globals);

        ChunkRenderDispatcher dispatcher = ((RenderChunkTaskAccess) chunk).weltenor$dispatcher();
        // The capacity allows one upload per region plus one for the translucent buffer.
        List<CompletableFuture<?>> uploads = new ArrayList<>(weltenor$PATCHES + 1);
        // The dirty regions' fresh translucent bytes are merged with the cached clean ones, so the
        // section's buffer always receives its whole translucent geometry.
        TerrainMeshPayload combined = TerrainMeshPayload.acquire();
        boolean translucent = runtime.appendTranslucentGeometry(sectionKey, generation, dirtyMask, translucentPatches, combined);
        // Publishing runs whether or not the combined translucent geometry was present.
        runtime.publishTranslucentGeometry(sectionKey, generation, dirtyMask, translucentPatches);
        if (translucent) {
            BufferBuilder builder = pack.m_108839_(RenderType.m_110466_());
            ((RenderChunkAccess) chunk).weltenor$beginLayer(builder);
            builder.putBulkData(combined.vertexBuffer());
            EngineMetrics.translucentRebuild(dirtyMask == DirtyRegionMask.FULL, Integer.bitCount(dirtyMask), combined.byteSize());
            uploads.add(runtime.submitTranslucentUpload(dispatcher, chunk, sectionKey, generation, resourceGeneration, builder.m_231175_())
                    .thenRun(() -> {
                        // The translucent buffer is marked ready only if the chunk is still on
                        // this generation and resource generation when the upload finishes.
                        if (!weltenor$stale(generation, resourceGeneration)) {
                            ((RenderChunkGenerationAccess) chunk).weltenor$setTranslucentVboReady(true);
                        }
                    }));
        }
        // The combined payload is released on every path, with or without translucent geometry.
        combined.release();
        for (int patch = 0; patch < weltenor$PATCHES; patch++) {
            if ((dirtyMask & (1 << patch)) != 0) {
                uploads.add(runtime.submitPatch(dispatcher, sectionKey, generation, resourceGeneration, patch, payloads,
                        patch * SectionMeshTable.LAYER_COUNT));
            }
        }
        // The compiled chunk is installed on the render thread, where the mesh table is written.
        return CompletableFuture.allOf(uploads.toArray(CompletableFuture[]::new)).thenApplyAsync(ignored -> {
            // The check is repeated after the uploads, since the chunk can move to a newer
            // generation or the resources can be reloaded while they run.
            if (task.weltenor$cancellationFlag().get() || weltenor$stale(generation, resourceGeneration)) {
                WeltenorMetrics.finishedDiscarded(meshNs);
                return ChunkTaskResultBridge.cancelled();
            }
            runtime.addOwnedLayers(sectionKey, compiledAccess.weltenor$hasBlocks());
            if (translucent) {
                // The translucent layer is added only after addOwnedLayers has run; it is drawn
                // from the chunk's own buffer.
                compiledAccess.weltenor$hasBlocks().add(RenderType.m_110466_());
            }
            ((RenderChunkTaskAccess) chunk).weltenor$compiled().set(compiled);
            ((RenderChunkAccess) chunk).weltenor$initialCompilationCancelCount().set(0);
            return ChunkTaskResultBridge.successful();
        }, call -> RenderSystem.recordRenderCall(call::run));
    }

    /**
     * Simple models write straight into the region's payloads, offset to the block's place in the
     * section; other models go through vanilla's buffer builder and their vertices are copied in.
     */
    @Unique
    private void weltenor$meshBlock(SectionMeshingContext context, BlockRenderDispatcher blockRenderer, RenderChunkRegion region,
                                    BlockState state, BlockPos position, int x, int y, int z, ChunkBufferBuilderPack pack,
                                    TerrainMeshPayload[] payloads, int patch) {
        // The state id keys both the model cache and the simple-layer mask.
        int stateId = Block.f_49791_.m_7447_(state);
        BakedModel model = context.cachedModel(stateId);
        WeltenorMetrics.modelEvaluated(model != null);
        if (model == null) {
            model = blockRenderer.m_110910_(state);
            context.cacheModel(stateId, model);
        }
        ModelData modelData = ((ChunkCompileTaskAccess) this).weltenor$getModelData(position);
        long seed = state.m_60726_(position);
        ModelBlockRenderer renderer = blockRenderer.m_110937_();
        // A non-zero mask means the model is written directly, once for each set layer bit, at the
        // block's offset in the section.
        int layers = context.simpleLayerMask(stateId, state, model);
        if (layers != 0) {
            for (int layer = 0; layer < SectionMeshTable.LAYER_COUNT; layer++) {
                if ((layers & (1 << layer)) == 0) {
                    continue;
                }
                TerrainMeshPayload payload = weltenor$payload(payloads, patch, layer);
                int before = payload.byteSize();
                context.directVertexConsumer.configure(payload, x, y, z);
                renderer.tesselateBlock(region, model, state, position, context.poseStack, context.directVertexConsumer, true,
                        context.random, seed, OverlayTexture.f_118083_, modelData, TerrainLayerIds.layer(layer));
                EngineMetrics.directModelBlock(payload.byteSize() - before);
            }
            return;
        }
        context.random.m_188584_(seed);
        for (RenderType renderType : model.getRenderTypes(state, context.random, modelData)) {
            BufferBuilder builder = pack.m_108839_(renderType);
            ((RenderChunkAccess) this$1).weltenor$beginLayer(builder);
            context.poseStack.m_85836_();
            context.poseStack.m_252880_(x, y, z);
            renderer.tesselateBlock(region, model, state, position, context.poseStack, builder, true, context.random, seed,
                    OverlayTexture.f_118083_, modelData, renderType);
            context.poseStack.m_85849_();
            BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
            // The vertices land in this region's payload for the layer id of the render type.
            weltenor$payload(payloads, patch, TerrainLayerIds.id(renderType)).append(rendered.m_231196_(), rendered.m_231198_().f_166797_());
            rendered.m_231200_();
            EngineMetrics.bufferBuilderModelBlock();
        }
    }

    /**
     * Stale once the chunk moved on to a newer generation (a block change or a move) or the
     * resources were reloaded.
     */
    @Unique
    private boolean weltenor$stale(long generation, long resourceGeneration) {
        return ((RenderChunkGenerationAccess) this$1).weltenor$currentGeneration() != generation
                || !ResourceGenerationTracker.isCurrent(resourceGeneration);
    }

    @Unique
    private static TerrainMeshPayload weltenor$payload(TerrainMeshPayload[] payloads, int patch, int layer) {
        int index = patch * SectionMeshTable.LAYER_COUNT + layer;
        // Payloads are acquired lazily, so only the region and layer pairs that received geometry
        // hold one.
        if (payloads[index] == null) {
            payloads[index] = TerrainMeshPayload.acquire();
        }
        return payloads[index];
    }

    @Unique
    private static void weltenor$release(TerrainMeshPayload[] payloads) {
        for (int index = 0; index < payloads.length; index++) {
            if (payloads[index] != null) {
                payloads[index].release();
                // The slot is set to null so that a later release call skips this payload.
                payloads[index] = null;
            }
        }
    }
}
