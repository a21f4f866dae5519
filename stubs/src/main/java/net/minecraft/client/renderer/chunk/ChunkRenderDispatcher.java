/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client.renderer.chunk;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.objects.ObjectArraySet;
import it.unimi.dsi.fastutil.objects.ReferenceArraySet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ChunkBufferBuilderPack;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.model.data.ModelData;

/** Vanilla's mailbox is played by this object's lock: scheduling and the ends of tasks run one at a time. */
public class ChunkRenderDispatcher {
    /** highPriorityTasks. */
    private final PriorityBlockingQueue<RenderChunk.ChunkCompileTask> f_194401_ = new PriorityBlockingQueue<>();
    /** lowPriorityTasks. */
    private final Queue<RenderChunk.ChunkCompileTask> f_194402_ = new LinkedBlockingDeque<>();
    private int highPriorityQuota = 2;
    private final Queue<ChunkBufferBuilderPack> freeBuffers = new ArrayDeque<>();
    /** toUpload. */
    private final Queue<Runnable> f_112675_ = new ConcurrentLinkedQueue<>();
    /** toBatchCount. */
    private volatile int f_112677_;
    private volatile int freeBufferCount;
    private final ChunkBufferBuilderPack fixedBuffers = new ChunkBufferBuilderPack();
    private final Executor executor;
    private ClientLevel level;
    private Vec3 camera = new Vec3(0.0D, 0.0D, 0.0D);

    public ChunkRenderDispatcher(Executor executor, int bufferCount) {
        this.executor = executor;
        for (int i = 0; i < bufferCount; i++) {
            freeBuffers.add(new ChunkBufferBuilderPack());
        }
        freeBufferCount = bufferCount;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
    }

    public void setCamera(Vec3 camera) {
        this.camera = camera;
    }

    public synchronized void schedule(RenderChunk.ChunkCompileTask task) {
        (task.isHighPriority ? f_194401_ : f_194402_).offer(task);
        f_112677_ = f_194401_.size() + f_194402_.size();
        runTask();
    }

    /** Hands one queued task and a free buffer pack to a worker; the pack comes back when the task's future ends. */
    private void runTask() {
        if (freeBuffers.isEmpty()) {
            return;
        }
        RenderChunk.ChunkCompileTask task = pollTask();
        if (task == null) {
            return;
        }
        ChunkBufferBuilderPack pack = freeBuffers.poll();
        f_112677_ = f_194401_.size() + f_194402_.size();
        freeBufferCount = freeBuffers.size();
        CompletableFuture.supplyAsync(() -> task.doTask(pack), executor).thenCompose(result -> result).whenComplete((result, error) -> {
            // A failed task only prints its stack trace here, where vanilla reports a delayed
            // crash. A finished pack goes back unchanged, where vanilla first clears it after a
            // success and discards its builders after a cancel.
            if (error != null) {
                error.printStackTrace();
            } else {
                returnBuffers(pack);
            }
        });
    }

    private synchronized void returnBuffers(ChunkBufferBuilderPack pack) {
        freeBuffers.add(pack);
        freeBufferCount = freeBuffers.size();
        runTask();
    }

    @Nullable
    private RenderChunk.ChunkCompileTask pollTask() {
        if (highPriorityQuota <= 0) {
            RenderChunk.ChunkCompileTask task = f_194402_.poll();
            if (task != null) {
                highPriorityQuota = 2;
                return task;
            }
        }
        RenderChunk.ChunkCompileTask task = f_194401_.poll();
        if (task != null) {
            --highPriorityQuota;
            return task;
        }
        highPriorityQuota = 2;
        return f_194402_.poll();
    }

    public String getStats() {
        return String.format(Locale.ROOT, "pC: %03d, pU: %02d, aB: %02d", f_112677_, f_112675_.size(), freeBufferCount);
    }

    /** getToBatchCount. */
    public int m_173712_() {
        return f_112677_;
    }

    /** getToUpload. */
    public int m_173713_() {
        return f_112675_.size();
    }

    /** rebuildChunkSync. */
    public void m_200431_(RenderChunk renderChunk, RenderRegionCache regionCache) {
        renderChunk.m_200434_(this, regionCache);
    }

    /** uploadAllPendingUploads. */
    public void m_194417_() {
        Runnable upload;
        while ((upload = f_112675_.poll()) != null) {
            upload.run();
        }
    }

    /** uploadChunkLayer. */
    public CompletableFuture<Void> m_234450_(BufferBuilder.RenderedBuffer buffer, VertexBuffer target) {
        return CompletableFuture.runAsync(() -> {
            if (!target.m_231230_()) {
                target.m_85921_();
                target.m_231221_(buffer);
                VertexBuffer.m_85931_();
            }
        }, f_112675_::add);
    }

    private synchronized void clearBatchQueue() {
        for (Queue<RenderChunk.ChunkCompileTask> queue : List.of(f_194401_, f_194402_)) {
            RenderChunk.ChunkCompileTask task;
            while ((task = queue.poll()) != null) {
                task.cancel();
            }
        }
        f_112677_ = 0;
    }

    /** isQueueEmpty. */
    public boolean m_112732_() {
        return f_112677_ == 0 && f_112675_.isEmpty();
    }

    public void blockUntilClear() {
        clearBatchQueue();
    }

    enum ChunkTaskResult {
        SUCCESSFUL, CANCELLED
    }

    public static class CompiledChunk {
        public static final CompiledChunk UNCOMPILED = new CompiledChunk();
        final Set<RenderType> hasBlocks = new ObjectArraySet<>(RenderType.m_110506_().size());
        final List<BlockEntity> renderableBlockEntities = Lists.newArrayList();
        VisibilitySet visibilitySet = new VisibilitySet();
        @Nullable
        BufferBuilder.SortState transparencyState;

        public boolean isEmpty(RenderType renderType) {
            return !hasBlocks.contains(renderType);
        }

        public boolean m_112758_(RenderType renderType) {
            return isEmpty(renderType);
        }
    }

    public class RenderChunk {
        final AtomicReference<CompiledChunk> compiled = new AtomicReference<>(CompiledChunk.UNCOMPILED);
        final AtomicInteger initialCompilationCancelCount = new AtomicInteger(0);
        private final Set<BlockEntity> globalBlockEntities = new HashSet<>();
        private final Map<RenderType, VertexBuffer> buffers = Maps.toMap(RenderType.m_110506_(), type -> new VertexBuffer());
        private BlockPos origin;
        /** dirty. */
        private boolean f_112792_ = true;
        private boolean playerChanged;
        @Nullable
        private RebuildTask lastRebuildTask;

        public RenderChunk(int x, int y, int z) {
            setOrigin(x, y, z);
        }

        public CompiledChunk getCompiledChunk() {
            return compiled.get();
        }

        public CompiledChunk m_112835_() {
            return getCompiledChunk();
        }

        public VertexBuffer getBuffer(RenderType renderType) {
            return buffers.get(renderType);
        }

        public VertexBuffer m_112807_(RenderType renderType) {
            return getBuffer(renderType);
        }

        /** getOrigin. */
        public BlockPos m_112839_() {
            return origin;
        }

        public void setOrigin(int x, int y, int z) {
            reset();
            origin = new BlockPos(x, y, z);
        }

        private void reset() {
            cancelTasks();
            compiled.set(CompiledChunk.UNCOMPILED);
            f_112792_ = true;
        }

        public void releaseBuffers() {
            reset();
            buffers.values().forEach(VertexBuffer::close);
        }

        public void setDirty(boolean playerChanged) {
            boolean wasDirty = f_112792_;
            f_112792_ = true;
            this.playerChanged = playerChanged | (wasDirty && this.playerChanged);
        }

        public void m_112828_(boolean playerChanged) {
            setDirty(playerChanged);
        }

        public void setNotDirty() {
            f_112792_ = false;
            playerChanged = false;
        }

        /** isDirty. */
        public boolean m_112841_() {
            return f_112792_;
        }

        public boolean isDirtyFromPlayer() {
            return f_112792_ && playerChanged;
        }

        private void beginLayer(BufferBuilder builder) {
            builder.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85811_);
        }

        private void updateGlobalBlockEntities(Collection<BlockEntity> blockEntities) {
            synchronized (globalBlockEntities) {
                globalBlockEntities.clear();
                globalBlockEntities.addAll(blockEntities);
            }
        }

        private boolean cancelTasks() {
            if (lastRebuildTask == null) {
                return false;
            }
            lastRebuildTask.cancel();
            lastRebuildTask = null;
            return true;
        }

        public ChunkCompileTask createCompileTask(RenderRegionCache regionCache) {
            boolean cancelled = cancelTasks();
            boolean uncompiled = compiled.get() == CompiledChunk.UNCOMPILED;
            if (uncompiled && cancelled) {
                initialCompilationCancelCount.incrementAndGet();
            }
            double distance = camera.m_82531_(origin.m_123341_() + 8.0D, origin.m_123342_() + 8.0D, origin.m_123343_() + 8.0D);
            lastRebuildTask = new RebuildTask(distance, regionCache.createRegion(level), !uncompiled || initialCompilationCancelCount.get() > 2);
            return lastRebuildTask;
        }

        public void rebuildChunkAsync(ChunkRenderDispatcher dispatcher, RenderRegionCache regionCache) {
            dispatcher.schedule(createCompileTask(regionCache));
        }

        /** compileSync. */
        public void m_200434_(ChunkRenderDispatcher dispatcher, RenderRegionCache regionCache) {
            createCompileTask(regionCache).doTask(fixedBuffers);
        }

        public abstract class ChunkCompileTask implements Comparable<ChunkCompileTask> {
            protected final double distAtCreation;
            protected final AtomicBoolean isCancelled = new AtomicBoolean(false);
            protected final boolean isHighPriority;

            ChunkCompileTask(double distAtCreation, boolean isHighPriority) {
                this.distAtCreation = distAtCreation;
                this.isHighPriority = isHighPriority;
            }

            public abstract CompletableFuture<ChunkTaskResult> doTask(ChunkBufferBuilderPack pack);

            public abstract void cancel();

            /** The stand-in level holds no Forge model data. */
            public ModelData getModelData(BlockPos pos) {
                return ModelData.EMPTY;
            }

            @Override
            public int compareTo(ChunkCompileTask other) {
                return Double.compare(distAtCreation, other.distAtCreation);
            }
        }

        public class RebuildTask extends ChunkCompileTask {
            /** region. */
            @Nullable
            protected RenderChunkRegion f_112859_;

            RebuildTask(double distAtCreation, @Nullable RenderChunkRegion region, boolean isHighPriority) {
                super(distAtCreation, isHighPriority);
                this.f_112859_ = region;
            }

            @Override
            public CompletableFuture<ChunkTaskResult> doTask(ChunkBufferBuilderPack pack) {
                // Vanilla also cancels the task and marks the section dirty when the neighbouring
                // chunks are not all loaded. This stub has no such check.
                if (isCancelled.get()) {
                    return CompletableFuture.completedFuture(ChunkTaskResult.CANCELLED);
                }
                Map<RenderType, BufferBuilder.RenderedBuffer> layers = compile(pack);
                if (isCancelled.get()) {
                    layers.values().forEach(BufferBuilder.RenderedBuffer::m_231200_);
                    return CompletableFuture.completedFuture(ChunkTaskResult.CANCELLED);
                }
                // The compiled chunk records only its layers. Unlike vanilla, it gets no
                // visibility graph, block entities or translucent sort state, so its VisibilitySet
                // stays all false and transparencyState stays null.
                CompiledChunk compiledChunk = new CompiledChunk();
                List<CompletableFuture<Void>> uploads = new ArrayList<>();
                layers.forEach((renderType, buffer) -> {
                    uploads.add(m_234450_(buffer, getBuffer(renderType)));
                    compiledChunk.hasBlocks.add(renderType);
                });
                // An upload error is ignored by this handler, while vanilla reports any error that
                // is not a cancellation as a delayed crash.
                return CompletableFuture.allOf(uploads.toArray(CompletableFuture[]::new)).handle((ignored, error) -> {
                    if (isCancelled.get()) {
                        return ChunkTaskResult.CANCELLED;
                    }
                    compiled.set(compiledChunk);
                    initialCompilationCancelCount.set(0);
                    return ChunkTaskResult.SUCCESSFUL;
                });
            }

            /** Meshes the section's blocks into the pack's builders: one rendered buffer per layer that got any. */
            private Map<RenderType, BufferBuilder.RenderedBuffer> compile(ChunkBufferBuilderPack pack) {
                Map<RenderType, BufferBuilder.RenderedBuffer> layers = new HashMap<>();
                RenderChunkRegion region = f_112859_;
                f_112859_ = null;
                if (region == null) {
                    return layers;
                }
                Set<RenderType> begun = new ReferenceArraySet<>();
                RandomSource random = RandomSource.m_216327_();
                BlockRenderDispatcher blocks = Minecraft.m_91087_().m_91289_();
                PoseStack poseStack = new PoseStack();
                BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
                // Only block models are meshed. Vanilla also renders the fluid at each position,
                // which this loop leaves out.
                for (int index = 0; index < 4096; index++) {
                    int x = index & 15;
                    int y = index >> 8;
                    int z = index >> 4 & 15;
                    pos.m_122178_(origin.m_123341_() + x, origin.m_123342_() + y, origin.m_123343_() + z);
                    BlockState state = region.m_8055_(pos);
                    if (state.m_60799_() != RenderShape.MODEL) {
                        continue;
                    }
                    BakedModel model = blocks.m_110910_(state);
                    random.m_188584_(state.m_60726_(pos));
                    for (RenderType renderType : model.getRenderTypes(state, random, getModelData(pos))) {
                        BufferBuilder builder = pack.m_108839_(renderType);
                        if (begun.add(renderType)) {
                            beginLayer(builder);
                        }
                        poseStack.m_85836_();
                        poseStack.m_252880_(x, y, z);
                        blocks.m_110937_().tesselateBlock(region, model, state, pos, poseStack, builder, true, random,
                                state.m_60726_(pos), OverlayTexture.f_118083_, getModelData(pos), renderType);
                        poseStack.m_85849_();
                    }
                }
                for (RenderType renderType : begun) {
                    layers.put(renderType, pack.m_108839_(renderType).end());
                }
                return layers;
            }

            @Override
            public void cancel() {
                f_112859_ = null;
                if (isCancelled.compareAndSet(false, true)) {
                    setDirty(false);
                }
            }
        }
    }
}
