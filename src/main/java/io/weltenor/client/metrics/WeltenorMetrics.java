/*
 * Holds the global metrics switch plus counters for dirty events, rebuild requests, job lifecycle
 * and cancellation, meshing, model evaluation, uploads and regional drawing, as well as a
 * frame-time recorder. Each recorder reads the volatile enabled flag first and returns without
 * touching anything when it is false; EngineMetrics reads the same flag through enabled().
 * Counters are LongAdders fed with inputs clamped to zero, apart from LARGEST_UPLOAD, which keeps
 * a maximum. snapshot() gathers everything, including a FrameTimeStatistics snapshot, into one
 * record without a shared lock, and reset() clears it all; neither consults the flag.
 */
package io.weltenor.client.metrics;

import java.util.concurrent.atomic.LongAccumulator;
import java.util.concurrent.atomic.LongAdder;

/** Contention-friendly diagnostic counters for the rendering phases. */
public final class WeltenorMetrics {
    /**
     * The starting state comes from the system property weltenor.metrics, which is read once when
     * the class loads; volatile makes setEnabled visible to all threads without locking.
     */
    private static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("weltenor.metrics", "false"));
    /**
     * Capacity 4096 meets the power-of-two rule; FrameTimeStatistics locks each record, snapshot
     * and reset, so a snapshot may be taken on another thread.
     */
    private static final FrameTimeStatistics FRAMES = new FrameTimeStatistics(4096);

    /**
     * DIRTY_EVENTS counts dirtyEvent calls and DIRTY_REGIONS sums their region counts, e.g. two
     * events with 3 and 5 regions give 2 and 8.
     */
    private static final LongAdder DIRTY_EVENTS = new LongAdder();
    private static final LongAdder DIRTY_REGIONS = new LongAdder();
    private static final LongAdder REBUILD_REQUESTS = new LongAdder();
    private static final LongAdder REQUESTS_COALESCED = new LongAdder();
    private static final LongAdder JOBS_CREATED = new LongAdder();
    private static final LongAdder JOBS_STARTED = new LongAdder();
    /**
     * Job cancellations are split by stage: cancelledBeforeStart adds here with no time cost,
     * while cancelledDuringMeshing adds to the next counter and to OBSOLETE_CPU_NS.
     */
    private static final LongAdder CANCELLED_BEFORE_START = new LongAdder();
    private static final LongAdder CANCELLED_DURING_MESHING = new LongAdder();
    private static final LongAdder FINISHED_DISCARDED = new LongAdder();
    private static final LongAdder STALE_BEFORE_UPLOAD = new LongAdder();
    private static final LongAdder STALE_BEFORE_INSTALL = new LongAdder();
    /**
     * A sum over all started jobs; divide by JOBS_STARTED for the mean wait.
     */
    private static final LongAdder QUEUE_LATENCY_NS = new LongAdder();
    private static final LongAdder COMPLETION_LATENCY_NS = new LongAdder();
    /**
     * Both cancelledDuringMeshing and finishedDiscarded add to this total, so a snapshot cannot
     * split the wasted time by cause.
     */
    private static final LongAdder OBSOLETE_CPU_NS = new LongAdder();
    /**
     * Grows only for completed meshing work, while MESH_TIME_NS, BLOCKS_VISITED and
     * MICROREGIONS_REBUILT grow on every enabled recordMeshingWork call, so time divided by
     * finished meshes also includes incomplete work.
     */
    private static final LongAdder MESHES_FINISHED = new LongAdder();
    private static final LongAdder BLOCKS_VISITED = new LongAdder();
    private static final LongAdder MICROREGIONS_REBUILT = new LongAdder();
    private static final LongAdder MESH_TIME_NS = new LongAdder();
    private static final LongAdder MODELS_EVALUATED = new LongAdder();
    private static final LongAdder QUADS_PRODUCED = new LongAdder();
    private static final LongAdder BYTES_PRODUCED = new LongAdder();
    private static final LongAdder MODEL_CACHE_HITS = new LongAdder();
    private static final LongAdder MODEL_CACHE_MISSES = new LongAdder();
    private static final LongAdder UPLOADS = new LongAdder();
    private static final LongAdder UPLOAD_BYTES = new LongAdder();
    private static final LongAdder UPLOAD_TIME_NS = new LongAdder();
    /**
     * Combines with Long::max from an identity of 0; inputs are clamped to be non-negative, so 0
     * is also the value reported before any upload and after reset.
     */
    private static final LongAccumulator LARGEST_UPLOAD = new LongAccumulator(Long::max, 0L);
    private static final LongAdder UPLOAD_QUEUE_AGE_NS = new LongAdder();
    private static final LongAdder UPLOAD_DRAIN_TIME_NS = new LongAdder();
    private static final LongAdder REGIONAL_RANGES_UPLOADED = new LongAdder();
    private static final LongAdder REGIONAL_BYTES_UPLOADED = new LongAdder();
    /**
     * Only regionalUpload raises this, by one per call, in step with REGIONAL_RANGES_UPLOADED.
     */
    private static final LongAdder GPU_ALLOCATIONS = new LongAdder();
    private static final LongAdder VISIBLE_MESH_PATCHES = new LongAdder();
    private static final LongAdder TERRAIN_DRAW_CALLS = new LongAdder();
    private static final LongAdder MULTI_DRAW_BATCHES = new LongAdder();
    private static final LongAdder BACKPRESSURE_EVENTS = new LongAdder();
    private static final LongAdder ALLOCATOR_GROWTH_EVENTS = new LongAdder();
    /**
     * A count of resourceGenerationChanged calls while enabled, not a value supplied by the
     * caller.
     */
    private static final LongAdder RESOURCE_GENERATION = new LongAdder();

    private WeltenorMetrics() {}

    /** Disabled counters reduce the hot-path cost to one volatile read. */
    public static boolean enabled() { return enabled; }
    /**
     * Changing the flag does not clear counters: turning metrics off freezes the totals, and
     * turning them back on resumes from the same values.
     */
    public static void setEnabled(boolean value) { enabled = value; }

    /**
     * FRAMES.record further drops non-positive durations and caps the rest at one second.
     */
    public static void recordFrame(long durationNs) { if (enabled) FRAMES.record(durationNs); }
    public static void dirtyEvent(int regions) {
        if (!enabled) return;
        DIRTY_EVENTS.increment();
        DIRTY_REGIONS.add(Math.max(0, regions));
    }
    public static void rebuildRequested() { if (enabled) REBUILD_REQUESTS.increment(); }
    public static void requestCoalesced() { if (enabled) REQUESTS_COALESCED.increment(); }
    public static void jobCreated() { if (enabled) JOBS_CREATED.increment(); }
    public static void jobStarted(long queueLatencyNs) {
        if (!enabled) return;
        JOBS_STARTED.increment();
        QUEUE_LATENCY_NS.add(Math.max(0L, queueLatencyNs));
    }
    public static void cancelledBeforeStart() { if (enabled) CANCELLED_BEFORE_START.increment(); }
    /**
     * Time spent on work that was cancelled mid-mesh is added to OBSOLETE_CPU_NS, the same total
     * that finishedDiscarded feeds.
     */
    public static void cancelledDuringMeshing(long obsoleteCpuNs) {
        if (!enabled) return;
        CANCELLED_DURING_MESHING.increment();
        OBSOLETE_CPU_NS.add(Math.max(0L, obsoleteCpuNs));
    }
    public static void finishedDiscarded(long obsoleteCpuNs) {
        if (!enabled) return;
        FINISHED_DISCARDED.increment();
        OBSOLETE_CPU_NS.add(Math.max(0L, obsoleteCpuNs));
    }
    public static void staleBeforeUpload() { if (enabled) STALE_BEFORE_UPLOAD.increment(); }
    public static void staleBeforeInstall() { if (enabled) STALE_BEFORE_INSTALL.increment(); }
    public static void completionLatency(long completionLatencyNs) {
        if (enabled) COMPLETION_LATENCY_NS.add(Math.max(0L, completionLatencyNs));
    }
    /** Meshing work is always recorded; only completed work counts as a finished mesh. */
    public static void recordMeshingWork(long meshTimeNs, int blocksVisited, int microregions,
                                         boolean completed) {
        // With completed false, the time, block and microregion totals still grow but
        // MESHES_FINISHED does not, e.g. a cancelled pass of 2 ms over 500 blocks adds 2_000_000
        // ns and 500 blocks with no finished mesh.
        if (!enabled) return;
        if (completed) MESHES_FINISHED.increment();
        MESH_TIME_NS.add(Math.max(0L, meshTimeNs));
        BLOCKS_VISITED.add(Math.max(0, blocksVisited));
        MICROREGIONS_REBUILT.add(Math.max(0, microregions));
    }
    /**
     * Equivalent to recordMeshingWork with completed set to true.
     */
    public static void meshFinished(long meshTimeNs, int blocksVisited, int microregions) {
        recordMeshingWork(meshTimeNs, blocksVisited, microregions, true);
    }
    /**
     * Each enabled call adds one evaluation and exactly one hit or miss, so hits plus misses match
     * the number of evaluations.
     */
    public static void modelEvaluated(boolean cacheHit) {
        if (!enabled) return;
        MODELS_EVALUATED.increment();
        if (cacheHit) MODEL_CACHE_HITS.increment(); else MODEL_CACHE_MISSES.increment();
    }
    public static void quadsProduced(long quads) { if (enabled) QUADS_PRODUCED.add(Math.max(0L, quads)); }
    public static void bytesProduced(long bytes) { if (enabled) BYTES_PRODUCED.add(Math.max(0L, bytes)); }
    public static void uploadFinished(long bytes, long durationNs, long queueAgeNs) {
        if (!enabled) return;
        // Clamping once gives the byte total and the maximum the same value, e.g. a byte count of
        // -8 adds 0 to both.
        long safeBytes = Math.max(0L, bytes);
        UPLOADS.increment();
        UPLOAD_BYTES.add(safeBytes);
        UPLOAD_TIME_NS.add(Math.max(0L, durationNs));
        // Keeps the largest single upload, e.g. uploads of 4096 and then 1024 bytes leave 4096.
        LARGEST_UPLOAD.accumulate(safeBytes);
        UPLOAD_QUEUE_AGE_NS.add(Math.max(0L, queueAgeNs));
    }
    public static void regionalUpload(long bytes) {
        if (!enabled) return;
        REGIONAL_RANGES_UPLOADED.increment();
        REGIONAL_BYTES_UPLOADED.add(Math.max(0L, bytes));
        GPU_ALLOCATIONS.increment();
    }
    /**
     * multiDraw adds one batch per call however many draw calls are passed, and draw calls and
     * visible patches are summed whether or not it is set.
     */
    public static void regionalDraw(int visiblePatches, int drawCalls, boolean multiDraw) {
        if (!enabled) return;
        VISIBLE_MESH_PATCHES.add(Math.max(0, visiblePatches));
        TERRAIN_DRAW_CALLS.add(Math.max(0, drawCalls));
        if (multiDraw) MULTI_DRAW_BATCHES.increment();
    }
    public static void uploadDrain(long durationNs) { if (enabled) UPLOAD_DRAIN_TIME_NS.add(Math.max(0L, durationNs)); }
    public static void backpressure() { if (enabled) BACKPRESSURE_EVENTS.increment(); }
    public static void allocatorGrowth() { if (enabled) ALLOCATOR_GROWTH_EVENTS.increment(); }
    public static void resourceGenerationChanged() { if (enabled) RESOURCE_GENERATION.increment(); }

    /**
     * FRAMES.snapshot() takes the frame lock while the adder sums are read without one, so the
     * frame and counter fields may come from slightly different moments; arguments must follow the
     * record's component order.
     */
    public static Snapshot snapshot() {
        return new Snapshot(FRAMES.snapshot(), DIRTY_EVENTS.sum(), DIRTY_REGIONS.sum(),
                REBUILD_REQUESTS.sum(), REQUESTS_COALESCED.sum(), JOBS_CREATED.sum(), JOBS_STARTED.sum(),
                CANCELLED_BEFORE_START.sum(), CANCELLED_DURING_MESHING.sum(), FINISHED_DISCARDED.sum(),
                STALE_BEFORE_UPLOAD.sum(), STALE_BEFORE_INSTALL.sum(), QUEUE_LATENCY_NS.sum(),
                COMPLETION_LATENCY_NS.sum(), OBSOLETE_CPU_NS.sum(),
                MESHES_FINISHED.sum(), BLOCKS_VISITED.sum(), MICROREGIONS_REBUILT.sum(), MESH_TIME_NS.sum(),
                MODELS_EVALUATED.sum(), QUADS_PRODUCED.sum(), BYTES_PRODUCED.sum(), MODEL_CACHE_HITS.sum(), MODEL_CACHE_MISSES.sum(),
                UPLOADS.sum(), UPLOAD_BYTES.sum(), UPLOAD_TIME_NS.sum(), LARGEST_UPLOAD.get(),
                UPLOAD_QUEUE_AGE_NS.sum(), UPLOAD_DRAIN_TIME_NS.sum(), REGIONAL_RANGES_UPLOADED.sum(),
                REGIONAL_BYTES_UPLOADED.sum(), GPU_ALLOCATIONS.sum(), VISIBLE_MESH_PATCHES.sum(),
                TERRAIN_DRAW_CALLS.sum(), MULTI_DRAW_BATCHES.sum(),
                BACKPRESSURE_EVENTS.sum(), ALLOCATOR_GROWTH_EVENTS.sum(), RESOURCE_GENERATION.sum());
    }

    /** Clears every subsystem counter. */
    public static void reset() {
        // The frame ring is cleared under its own lock, but the adders are reset one by one, so
        // increments from recorders running at the same time can survive the reset.
        FRAMES.reset();
        for (LongAdder adder : new LongAdder[] {DIRTY_EVENTS, DIRTY_REGIONS, REBUILD_REQUESTS,
                REQUESTS_COALESCED, JOBS_CREATED, JOBS_STARTED, CANCELLED_BEFORE_START,
                CANCELLED_DURING_MESHING, FINISHED_DISCARDED, STALE_BEFORE_UPLOAD, STALE_BEFORE_INSTALL,
                QUEUE_LATENCY_NS, COMPLETION_LATENCY_NS, OBSOLETE_CPU_NS,
                MESHES_FINISHED, BLOCKS_VISITED, MICROREGIONS_REBUILT, MESH_TIME_NS, MODELS_EVALUATED,
                QUADS_PRODUCED, BYTES_PRODUCED, MODEL_CACHE_HITS, MODEL_CACHE_MISSES, UPLOADS,
                UPLOAD_BYTES, UPLOAD_TIME_NS, UPLOAD_QUEUE_AGE_NS, UPLOAD_DRAIN_TIME_NS,
                REGIONAL_RANGES_UPLOADED, REGIONAL_BYTES_UPLOADED, GPU_ALLOCATIONS,
                VISIBLE_MESH_PATCHES, TERRAIN_DRAW_CALLS, MULTI_DRAW_BATCHES,
                BACKPRESSURE_EVENTS, ALLOCATOR_GROWTH_EVENTS, RESOURCE_GENERATION}) adder.reset();
        // LARGEST_UPLOAD is a LongAccumulator rather than a LongAdder, so it needs its own reset,
        // which returns it to its identity of 0.
        LARGEST_UPLOAD.reset();
    }

    /** Immutable view of all counters. */
    public record Snapshot(FrameTimeStatistics.Snapshot frames, long dirtyEvents, long dirtyRegions,
                           long rebuildRequests, long requestsCoalesced, long jobsCreated,
                           long jobsStarted, long cancelledBeforeStart, long cancelledDuringMeshing,
                           long finishedDiscarded, long staleBeforeUpload, long staleBeforeInstall,
                           long queueLatencyNs, long completionLatencyNs, long obsoleteCpuNs,
                           long meshesFinished, long blocksVisited, long microregionsRebuilt,
                           long meshTimeNs, long modelsEvaluated, long quadsProduced,
                           long bytesProduced, long modelCacheHits, long modelCacheMisses,
                           long uploads, long uploadBytes, long uploadTimeNs, long largestUpload,
                           long uploadQueueAgeNs, long uploadDrainTimeNs,
                           long regionalRangesUploaded, long regionalBytesUploaded,
                           long gpuAllocations, long visibleMeshPatches, long terrainDrawCalls,
                           long multiDrawBatches,
                           long backpressureEvents, long allocatorGrowthEvents,
                           long resourceGeneration) {}
}
