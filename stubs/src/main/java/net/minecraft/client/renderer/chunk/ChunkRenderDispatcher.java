/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client.renderer.chunk;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.objects.ObjectArraySet;

import java.util.Collection;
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

import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.model.data.ModelData;

public class ChunkRenderDispatcher {
    /** highPriorityTasks. */
    private final PriorityBlockingQueue<RenderChunk.ChunkCompileTask> f_194401_ = new PriorityBlockingQueue<>();
    /** lowPriorityTasks. */
    private final Queue<RenderChunk.ChunkCompileTask> f_194402_ = new LinkedBlockingDeque<>();
    private int highPriorityQuota = 2;
    /** toUpload. */
    private final Queue<Runnable> f_112675_ = new ConcurrentLinkedQueue<>();
    /** toBatchCount. */
    private volatile int f_112677_;
    private final Executor executor;
    private Vec3 camera = new Vec3(0.0D, 0.0D, 0.0D);

    public ChunkRenderDispatcher(Executor executor) {
        this.executor = executor;
    }

    public void setCamera(Vec3 camera) {
        this.camera = camera;
    }

    public void schedule(RenderChunk.ChunkCompileTask task) {
        if (task.isHighPriority) {
            f_194401_.offer(task);
        } else {
            f_194402_.offer(task);
        }
        f_112677_ = f_194401_.size() + f_194402_.size();
        runTask();
    }

    /** Hands the queued compile tasks to the worker threads. */
    public void runTask() {
        RenderChunk.ChunkCompileTask task;
        while ((task = pollTask()) != null) {
            f_112677_ = f_194401_.size() + f_194402_.size();
            CompletableFuture.supplyAsync(task::doTask, executor).thenCompose(result -> result);
        }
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
        return String.format(Locale.ROOT, "pC: %03d, pU: %02d", f_112677_, f_112675_.size());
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

    private void clearBatchQueue() {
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
        private BlockPos origin = new BlockPos(0, 0, 0);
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
            cancelTasks();
            compiled.set(CompiledChunk.UNCOMPILED);
            f_112792_ = true;
            origin = new BlockPos(x, y, z);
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
            lastRebuildTask = new RebuildTask(distance, !uncompiled || initialCompilationCancelCount.get() > 2);
            return lastRebuildTask;
        }

        public void rebuildChunkAsync(ChunkRenderDispatcher dispatcher, RenderRegionCache regionCache) {
            dispatcher.schedule(createCompileTask(regionCache));
        }

        /** compileSync. */
        public void m_200434_(ChunkRenderDispatcher dispatcher, RenderRegionCache regionCache) {
            createCompileTask(regionCache).doTask();
        }

        public abstract class ChunkCompileTask implements Comparable<ChunkCompileTask> {
            protected final double distAtCreation;
            protected final AtomicBoolean isCancelled = new AtomicBoolean(false);
            protected final boolean isHighPriority;

            ChunkCompileTask(double distAtCreation, boolean isHighPriority) {
                this.distAtCreation = distAtCreation;
                this.isHighPriority = isHighPriority;
            }

            public abstract CompletableFuture<ChunkTaskResult> doTask();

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
            RebuildTask(double distAtCreation, boolean isHighPriority) {
                super(distAtCreation, isHighPriority);
            }

            @Override
            public CompletableFuture<ChunkTaskResult> doTask() {
                if (isCancelled.get()) {
                    return CompletableFuture.completedFuture(ChunkTaskResult.CANCELLED);
                }
                compiled.set(new CompiledChunk());
                initialCompilationCancelCount.set(0);
                return CompletableFuture.completedFuture(ChunkTaskResult.SUCCESSFUL);
            }

            @Override
            public void cancel() {
                if (isCancelled.compareAndSet(false, true)) {
                    setDirty(false);
                }
            }
        }
    }
}
