/*
 * Counts model compilation, direct and buffer-builder model writes, terrain submissions,
 * visibility recalculations and translucent rebuilds in static LongAdders. Every recorder asks
 * WeltenorMetrics.enabled() first and returns without touching any adder when it is false.
 * Negative inputs are clamped to zero with Math.max, so no total ever shrinks between resets.
 * snapshot() reads each adder's sum into an immutable record and reset() zeroes them; neither
 * takes a lock, so a snapshot taken while recorders run may mix counts from slightly different
 * moments.
 */
package io.weltenor.client.metrics;

import java.util.concurrent.atomic.LongAdder;

/** Thread-safe rendering and evaluator counters. */
public final class EngineMetrics {
    /**
     * Every recorder returns early while WeltenorMetrics is disabled, so these adders only grow
     * while metrics are on; reset() and snapshot() ignore the flag.
     */
    private static final LongAdder COMPILED_MODEL_HITS = new LongAdder();
    /**
     * Together with COMPILED_MODEL_HITS this splits the compiledModel calls, so the two sum to the
     * number of compiledModel calls made while metrics were enabled.
     */
    private static final LongAdder COMPILED_MODEL_FALLBACKS = new LongAdder();
    private static final LongAdder DIRECT_MODEL_BLOCKS = new LongAdder();
    /**
     * Grows by bytesWritten on each directModelBlock call; divide by DIRECT_MODEL_BLOCKS for a
     * mean, e.g. 1536 bytes over 3 blocks gives 512 bytes per block.
     */
    private static final LongAdder DIRECT_VERTEX_BYTES = new LongAdder();
    private static final LongAdder BUFFER_BUILDER_MODEL_BLOCKS = new LongAdder();
    private static final LongAdder TERRAIN_SECTIONS_CONSIDERED = new LongAdder();
    private static final LongAdder TERRAIN_SECTIONS_ACCEPTED = new LongAdder();
    private static final LongAdder TERRAIN_COMMANDS = new LongAdder();
    private static final LongAdder TERRAIN_PAGES = new LongAdder();
    /**
     * A running total of nanoseconds across all submissions, not the cost of one; divide by the
     * number of terrainSubmission calls for a mean.
     */
    private static final LongAdder TERRAIN_SUBMISSION_NS = new LongAdder();
    private static final LongAdder VISIBILITY_RECALCULATIONS = new LongAdder();
    /**
     * Partial and full rebuild counts together equal the translucentRebuild calls made while
     * enabled.
     */
    private static final LongAdder TRANSLUCENT_PARTIAL_REBUILDS = new LongAdder();
    private static final LongAdder TRANSLUCENT_FULL_REBUILDS = new LongAdder();
    private static final LongAdder TRANSLUCENT_PATCHES_REBUILT = new LongAdder();
    private static final LongAdder TRANSLUCENT_COMPOSED_BYTES = new LongAdder();

    private EngineMetrics() {}

    /**
     * Each enabled call adds exactly one, to the hit counter when fast is true and to the fallback
     * counter otherwise.
     */
    public static void compiledModel(boolean fast) {
        if (!WeltenorMetrics.enabled()) return;
        if (fast) COMPILED_MODEL_HITS.increment(); else COMPILED_MODEL_FALLBACKS.increment();
    }
    public static void directModelBlock(long bytesWritten) {
        if (!WeltenorMetrics.enabled()) return;
        DIRECT_MODEL_BLOCKS.increment();
        // The block is counted even when the byte count is negative, e.g. bytesWritten -1 adds one
        // block and 0 bytes.
        DIRECT_VERTEX_BYTES.add(Math.max(0L, bytesWritten));
    }
    public static void bufferBuilderModelBlock() { if (WeltenorMetrics.enabled()) BUFFER_BUILDER_MODEL_BLOCKS.increment(); }
    /**
     * Each argument is clamped and added on its own; accepted is not checked against considered,
     * so the totals stay independent.
     */
    public static void terrainSubmission(int considered, int accepted, int commands, int pages, long durationNs) {
        if (!WeltenorMetrics.enabled()) return;
        TERRAIN_SECTIONS_CONSIDERED.add(Math.max(0, considered));
        TERRAIN_SECTIONS_ACCEPTED.add(Math.max(0, accepted));
        TERRAIN_COMMANDS.add(Math.max(0, commands));
        TERRAIN_PAGES.add(Math.max(0, pages));
        TERRAIN_SUBMISSION_NS.add(Math.max(0L, durationNs));
    }
    public static void visibilityRecalculation() { if (WeltenorMetrics.enabled()) VISIBILITY_RECALCULATIONS.increment(); }
    /**
     * The full flag picks which rebuild counter grows, while patches and composedBytes are added
     * in both cases.
     */
    public static void translucentRebuild(boolean full, int patches, long composedBytes) {
        if (!WeltenorMetrics.enabled()) return;
        if (full) TRANSLUCENT_FULL_REBUILDS.increment(); else TRANSLUCENT_PARTIAL_REBUILDS.increment();
        TRANSLUCENT_PATCHES_REBUILT.add(Math.max(0, patches));
        TRANSLUCENT_COMPOSED_BYTES.add(Math.max(0L, composedBytes));
    }

    /**
     * Arguments are matched to the record by position, and every component is a long, so swapping
     * two here would still compile but mislabel the values.
     */
    public static Snapshot snapshot() {
        return new Snapshot(COMPILED_MODEL_HITS.sum(), COMPILED_MODEL_FALLBACKS.sum(),
                DIRECT_MODEL_BLOCKS.sum(), DIRECT_VERTEX_BYTES.sum(), BUFFER_BUILDER_MODEL_BLOCKS.sum(),
                TERRAIN_SECTIONS_CONSIDERED.sum(), TERRAIN_SECTIONS_ACCEPTED.sum(),
                TERRAIN_COMMANDS.sum(), TERRAIN_PAGES.sum(), TERRAIN_SUBMISSION_NS.sum(), VISIBILITY_RECALCULATIONS.sum(),
                TRANSLUCENT_PARTIAL_REBUILDS.sum(), TRANSLUCENT_FULL_REBUILDS.sum(),
                TRANSLUCENT_PATCHES_REBUILT.sum(), TRANSLUCENT_COMPOSED_BYTES.sum());
    }

    public static void reset() {
        // Any adder left out of this array keeps its total across reset().
        for (LongAdder adder : new LongAdder[] {COMPILED_MODEL_HITS, COMPILED_MODEL_FALLBACKS,
                DIRECT_MODEL_BLOCKS, DIRECT_VERTEX_BYTES, BUFFER_BUILDER_MODEL_BLOCKS,
                TERRAIN_SECTIONS_CONSIDERED, TERRAIN_SECTIONS_ACCEPTED, TERRAIN_COMMANDS,
                TERRAIN_PAGES, TERRAIN_SUBMISSION_NS, VISIBILITY_RECALCULATIONS,
                TRANSLUCENT_PARTIAL_REBUILDS,
                TRANSLUCENT_FULL_REBUILDS, TRANSLUCENT_PATCHES_REBUILT, TRANSLUCENT_COMPOSED_BYTES}) {
            adder.reset();
        }
    }

    /**
     * Each component is a cumulative total since the last reset, not a per-frame value.
     */
    public record Snapshot(long compiledModelHits, long compiledModelFallbacks,
                           long directModelBlocks, long directVertexBytes, long bufferBuilderModelBlocks,
                           long terrainSectionsConsidered, long terrainSectionsAccepted,
                           long terrainCommands, long terrainPages, long terrainSubmissionNs,
                           long visibilityRecalculations,
                           long translucentPartialRebuilds, long translucentFullRebuilds,
                           long translucentPatchesRebuilt, long translucentComposedBytes) {}
}
