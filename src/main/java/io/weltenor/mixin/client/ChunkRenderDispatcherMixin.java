/*
 * Reworks the chunk render dispatcher's upload queue and rebuild polling. Uploads first go into a
 * bounded 4,096-slot MPSC ring and overflow into the unbounded vanilla queue. The drain method
 * runs them on the calling thread under an adaptive time budget and a count cap, and after each
 * drain it retunes that budget and a moving average of upload time. Before each task poll, queued
 * rebuild tasks are moved from the two vanilla queues into RuntimeSectionScheduler, which is then
 * polled first. Size and idle queries count the ring, the overflow queue and the scheduler.
 */
package io.weltenor.mixin.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexBuffer;

import io.weltenor.client.AdaptiveRenderController;
import io.weltenor.client.WorldEntryController;
import io.weltenor.client.metrics.WeltenorMetrics;
import io.weltenor.client.render.ChunkUploadQueueAccess;
import io.weltenor.client.render.RebuildTaskGenerationAccess;
import io.weltenor.client.scheduler.RuntimeSectionScheduler;
import io.weltenor.client.terrain.RegionalTerrainRuntime;
import io.weltenor.util.BoundedMpscRunnableQueue;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.PriorityBlockingQueue;

import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.client.renderer.chunk.RenderRegionCache;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkRenderDispatcher.class)
public abstract class ChunkRenderDispatcherMixin implements ChunkUploadQueueAccess
{
    @Shadow @Final private Queue<Runnable> f_112675_;
    @Shadow @Final private PriorityBlockingQueue<?> f_194401_;
    @Shadow @Final private Queue<?> f_194402_;
    @Shadow private int f_112677_;

    @Unique private final BoundedMpscRunnableQueue weltenor$uploadQueue = new BoundedMpscRunnableQueue(4_096);
    /**
     * The drain budget starts at 1.5 ms. weltenor$clamp keeps adjustments between 0.75 and 3.5 ms,
     * and it relaxes back toward 1.5 ms when the queue empties.
     */
    @Unique private long weltenor$uploadBudgetNs = 1_500_000L;
    /**
     * Moving average of one upload task's run time, starting at 0.25 ms; the drain divides its
     * budget by this value to get an upload count.
     */
    @Unique private long weltenor$averageUploadNs = 250_000L;

    /**
     * Queues the upload in a bounded MPSC ring (falling back to the vanilla
     * upload queue when full); the ring is drained within a per-frame budget.
     */
    @Overwrite
    public CompletableFuture<Void> m_234450_(final BufferBuilder.RenderedBuffer buffer, final VertexBuffer target)
    {
        // Queue time is measured only when metrics are on; otherwise 0 is stored and never read.
        final long queuedAt = WeltenorMetrics.enabled() ? System.nanoTime() : 0L;
        // The executor is weltenor$enqueueUpload, so this call only queues the task; the work runs
        // later, when the drain polls it.
        return CompletableFuture.runAsync(() ->
        {
            final long start = WeltenorMetrics.enabled() ? System.nanoTime() : 0L;
            long bytes = 0L;
            // The byte count is read from the buffer before uploading, and only when
            // target.m_231230_() is false; otherwise it stays 0.
            if (WeltenorMetrics.enabled() && !target.m_231230_())
                bytes = buffer.m_231196_().remaining();
            // The outer finally records metrics even when the upload throws.
            try
            {
                if (!target.m_231230_())
                {
                    try
                    {
                        // The inner finally calls the static VertexBuffer.m_85931_ after the bind
                        // and upload, even if the upload fails.
                        target.m_85921_();
                        target.m_231221_(buffer);
                    }
                    finally
                    {
                        VertexBuffer.m_85931_();
                    }
                }
                else
                {
                    // When target.m_231230_() is true the buffer is not uploaded, and
                    // buffer.m_231200_() is called on it instead.
                    buffer.m_231200_();
                }
            }
            finally
            {
                if (WeltenorMetrics.enabled())
                {
                    final long end = System.nanoTime();
                    WeltenorMetrics.uploadFinished(bytes, end - start, start - queuedAt);
                }
            }
        }, this::weltenor$enqueueUpload);
    }

    @Override
    public CompletableFuture<Void> weltenor$submitUpload(final Runnable runnable)
    {
        // Lets other code queue arbitrary upload work through the same ring and overflow ordering;
        // the returned future completes when the drain runs the work.
        return CompletableFuture.runAsync(runnable, this::weltenor$enqueueUpload);
    }

    @Unique
    private void weltenor$enqueueUpload(final Runnable task)
    {
        // While overflow tasks wait, a new task queues behind them instead of in the ring, so
        // uploads run in the order they were queued.
        if (this.f_112675_.isEmpty() && this.weltenor$uploadQueue.offer(task))
            return;
        // A full ring (or waiting overflow) is counted as backpressure, and the task moves to the
        // unbounded vanilla queue so it is never dropped.
        WeltenorMetrics.backpressure();
        this.f_112675_.add(task);
    }

    @Unique
    private Runnable weltenor$pollUpload()
    {
        // The ring is drained first. Tasks overflow once the ring is full and keep overflowing
        // while any wait, so every overflow task is newer than the tasks in the ring.
        final Runnable queued = this.weltenor$uploadQueue.poll();
        return queued != null ? queued : this.f_112675_.poll();
    }

    @Unique
    private int weltenor$pendingUploads()
    {
        // approximateSize may be inexact while producers are adding tasks, so every count built on
        // it is an estimate.
        return this.weltenor$uploadQueue.approximateSize() + this.f_112675_.size();
    }

    @Overwrite
    public void m_200431_(final ChunkRenderDispatcher.RenderChunk renderChunk, final RenderRegionCache renderRegionCache)
    {
        // The cast through Object is needed because the mixin class is not a ChunkRenderDispatcher
        // at compile time.
        renderChunk.m_200434_((ChunkRenderDispatcher)(Object)this, renderRegionCache);
    }

    @Overwrite
    public void m_194417_()
    {
        // With nothing pending the method returns before the budget adaptation, so the stored
        // budget stays unchanged.
        final int queued = this.weltenor$pendingUploads();
        if (queued == 0)
            return;

        long budget = this.weltenor$uploadBudgetNs;
        final long frameBudget = AdaptiveRenderController.renderBudgetNs();
        // During world entry the budget is capped by the frame budget and the entry ceiling. With
        // 64 or more pending it is raised to at least 3.5 ms. With fewer than 24 pending and
        // f_112677_ nonzero it is capped by the frame budget. Otherwise it is raised to at least
        // 2.5 ms.
        if (WorldEntryController.active())
        {
            budget = Math.min(budget, Math.min(frameBudget, WorldEntryController.uploadBudgetCeilingNs()));
        }
        else if (queued >= 64)
        {
            budget = Math.max(3_500_000L, budget);
        }
        else if (queued < 24 && this.f_112677_ != 0)
        {
            budget = Math.min(budget, frameBudget);
        }
        else
        {
            budget = Math.max(2_500_000L, budget);
        }

        // The count cap is the budget divided by the average upload time, kept within 1 to 16; for
        // example, a 1.5 ms budget and a 0.25 ms average give 6. The inner Math.max avoids
        // division by zero.
        int maximumUploads = (int)Math.max(1L, Math.min(16L, budget / Math.max(1L, this.weltenor$averageUploadNs)));
        // Outside world entry, a backlog of 64 or more allows at least 8 uploads even when the
        // average is slow; the world-entry cap applied next still bounds this.
        if (queued >= 64 && !WorldEntryController.active())
            maximumUploads = Math.max(8, maximumUploads);
        maximumUploads = Math.min(maximumUploads, WorldEntryController.maximumUploadsPerDrain());

        final long start = System.nanoTime();
        int processed = 0;
        final RegionalTerrainRuntime regional = RegionalTerrainRuntime.instance();
        // beginUploadBatch and endUploadBatch bracket the whole drain, and the finally makes
        // endUploadBatch run even if a task throws.
        regional.beginUploadBatch();
        try
        {
            Runnable task;
            while (processed < maximumUploads && (task = this.weltenor$pollUpload()) != null)
            {
                final long callStart = System.nanoTime();
                task.run();
                final long callEnd = System.nanoTime();
                // Each sample is clamped to between 1 ns and 20 ms so one stall cannot swamp the
                // average. The shift by 3 moves the average one eighth of the way toward the
                // sample: a 250 µs average and a 1,050 µs sample give 350 µs.
                final long measured = Math.max(1L, Math.min(20_000_000L, callEnd - callStart));
                this.weltenor$averageUploadNs += (measured - this.weltenor$averageUploadNs) >> 3;
                ++processed;

                // The time check runs after each task, so the last task may run past the budget or
                // the absolute 8 ms limit.
                final long elapsed = callEnd - start;
                if (elapsed >= 8_000_000L || elapsed >= budget)
                    break;
            }
        }
        finally
        {
            regional.endUploadBatch();
        }

        final long elapsed = System.nanoTime() - start;
        WeltenorMetrics.uploadDrain(elapsed);
        final int remaining = this.weltenor$pendingUploads();
        // An overrun of more than 0.5 ms shrinks the stored budget by a quarter of the excess, at
        // least 0.1 ms; for example, a 2 ms budget and 3 ms elapsed give a 1 ms excess and a new
        // budget of 1.75 ms. A remaining backlog of 24 or more after some progress grows the
        // budget by 0.15 ms. An empty queue moves it one eighth of the way back toward 1.5 ms.
        if (elapsed > budget + 500_000L)
        {
            final long excess = elapsed - budget;
            this.weltenor$uploadBudgetNs = weltenor$clamp(this.weltenor$uploadBudgetNs - Math.max(100_000L, excess >> 2));
        }
        else if (remaining >= 24 && processed > 0)
        {
            this.weltenor$uploadBudgetNs = weltenor$clamp(this.weltenor$uploadBudgetNs + 150_000L);
        }
        else if (remaining == 0)
        {
            this.weltenor$uploadBudgetNs += (1_500_000L - this.weltenor$uploadBudgetNs) >> 3;
        }
    }

    @Unique
    private static long weltenor$clamp(final long value)
    {
        return Math.max(750_000L, Math.min(3_500_000L, value));
    }

    @Overwrite
    public int m_173713_() { return this.weltenor$pendingUploads(); }

    /**
     * Reports idle only when the scheduler and both vanilla rebuild queues are empty and no upload
     * is pending in the ring or the overflow queue.
     */
    @Overwrite
    public boolean m_112732_() { return this.m_173712_() == 0 && this.weltenor$pendingUploads() == 0; }

    /**
     * The scheduler is counted together with both vanilla rebuild queues, because ingestion moves
     * tasks from those queues into it.
     */
    @Overwrite
    public int m_173712_() { return RuntimeSectionScheduler.instance().queuedCount() + this.f_194401_.size() + this.f_194402_.size(); }

    /**
     * Both redirects make pollTask take from the scheduler first and fall back to the original
     * queue only when the scheduler returns null.
     */
    @Redirect(method = "pollTask", at = @At(value = "INVOKE", target = "Ljava/util/concurrent/PriorityBlockingQueue;poll()Ljava/lang/Object;"))
    private Object weltenor$pollHigh(final PriorityBlockingQueue<?> original) { return this.weltenor$pollScheduledOr(original); }

    @Redirect(method = "pollTask", at = @At(value = "INVOKE", target = "Ljava/util/Queue;poll()Ljava/lang/Object;"))
    private Object weltenor$pollLow(final Queue<?> original) { return this.weltenor$pollScheduledOr(original); }

    @Inject(method = "pollTask", at = @At("HEAD"))
    private void weltenor$prepareScheduledPoll(final CallbackInfoReturnable<?> cir)
    {
        /*
         * Move queued rebuild tasks from Minecraft's queues into the section
         * scheduler, bounded by a count and a time budget, before polling.
         */
        final int totalLimit = WorldEntryController.schedulerIngestLimit();
        // One deadline covers both queues, so time spent on the first shortens the second, and the
        // second gets only the count the first left unused.
        final long deadlineNs = System.nanoTime() + WorldEntryController.schedulerIngestBudgetNs();
        int moved = this.weltenor$ingestQueuedRebuilds(this.f_194401_, totalLimit, deadlineNs);
        if (moved < totalLimit && System.nanoTime() < deadlineNs)
            this.weltenor$ingestQueuedRebuilds(this.f_194402_, totalLimit - moved, deadlineNs);
    }

    @Unique
    private Object weltenor$pollScheduledOr(final Queue<?> original)
    {
        final Object scheduled = RuntimeSectionScheduler.instance().poll();
        return scheduled != null ? scheduled : original.poll();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Unique
    private int weltenor$ingestQueuedRebuilds(final Queue source, final int maximumIngests, final long deadlineNs)
    {
        int moved = 0;
        while (moved < maximumIngests && System.nanoTime() < deadlineNs)
        {
            Object peeked = source.peek();
            // Ingestion stops at the first head that is not a RebuildTaskGenerationAccess and
            // leaves it in place.
            if (!(peeked instanceof RebuildTaskGenerationAccess))
                return moved;
            final Object polled = source.poll();
            // The head can change between peek and poll, so the polled object is checked again;
            // anything else is offered back to the source queue.
            if (!(polled instanceof RebuildTaskGenerationAccess accessor))
            {
                if (polled != null)
                    source.offer(polled);
                return moved;
            }
            // When the scheduler refuses a task, the task is offered back to its source queue and
            // ingestion ends.
            if (!RuntimeSectionScheduler.instance().offer(accessor))
            {
                /* Never silently drop unpublished work. */
                source.offer(polled);
                return moved;
            }
            ++moved;
        }
        return moved;
    }

    @Inject(method = "clearBatchQueue", at = @At("HEAD"))
    private void weltenor$clearScheduler(final CallbackInfo ci) { RuntimeSectionScheduler.instance().clear(); }

    @Redirect(method = "getStats", at = @At(value = "INVOKE", target = "Ljava/util/Queue;size()I"))
    private int weltenor$getQueueSize(final Queue<?> queue)
    {
        // The upload queue reports all pending uploads, including the MPSC ring.
        if (queue == this.f_112675_)
            return this.weltenor$pendingUploads();
        return queue.size();
    }
}
