/*
 * Keeps the most recent capacity frame durations in a ring buffer next to lifetime counters, and
 * turns them into percentile snapshots. record, snapshot and reset synchronize on the instance, so
 * the cursor, sample count and counters always change together. snapshot copies the retained
 * samples, sorts the copy and reads nearest-rank percentiles from it. frameCount, worstFrameNs and
 * the over-threshold counts cover every accepted frame since the last reset, while the percentiles
 * cover only the retained window.
 */
package io.weltenor.client.metrics;

import java.util.Arrays;

/** Frame sample recorder with bounded exact percentile snapshots. */
public final class FrameTimeStatistics {
    private static final long FRAME_16_67_NS = 16_666_667L;
    private static final long FRAME_33_33_NS = 33_333_333L;
    private static final long FRAME_50_NS = 50_000_000L;
    private final long[] samples;
    private int cursor;
    private int sampleCount;
    private long frameCount, worstFrameNs, over16Count, over33Count, over50Count;

    public FrameTimeStatistics(int capacity) {
        // A power of two lets record() wrap the cursor with a mask, e.g. with capacity 64 the
        // index after 63 is (63+1)&63 = 0; zero and negative capacities fail the size check.
        if (capacity < 64 || Integer.bitCount(capacity) != 1) throw new IllegalArgumentException("capacity must be a power of two >= 64");
        samples = new long[capacity];
    }

    /** Records one wall-clock frame duration in nanoseconds. */
    public synchronized void record(long durationNs) {
        // Zero or negative durations are dropped entirely and do not count toward frameCount.
        if (durationNs <= 0L) return;
        // A 2.5 s hitch is stored as 1_000_000_000, so neither worstFrameNs nor any percentile
        // exceeds one second.
        long clamped = Math.min(durationNs, 1_000_000_000L);
        samples[cursor] = clamped;
        cursor = (cursor + 1) & (samples.length - 1);
        // Once the ring is full, sampleCount stays at capacity and each new write replaces the
        // oldest sample.
        if (sampleCount < samples.length) sampleCount++;
        frameCount++;
        worstFrameNs = Math.max(worstFrameNs, clamped);
        // The comparisons are strict, so a frame of exactly 16_666_667 ns does not count as over.
        if (clamped > FRAME_16_67_NS) over16Count++;
        if (clamped > FRAME_33_33_NS) over33Count++;
        if (clamped > FRAME_50_NS) over50Count++;
    }

    public synchronized Snapshot snapshot() {
        // With no samples since the last reset, every field of the snapshot is zero, frameCount
        // included, because record() raises sampleCount and frameCount together.
        if (sampleCount == 0) return new Snapshot(frameCount, 0, 0, 0, 0, 0, worstFrameNs, over16Count, over33Count, over50Count);
        long[] ordered = new long[sampleCount];
        // Before the ring wraps, the valid samples sit in indices 0 to sampleCount-1.
        if (sampleCount < samples.length) System.arraycopy(samples, 0, ordered, 0, sampleCount);
        else {
            // After wrapping, the cursor marks the oldest sample, e.g. capacity 64 and cursor 10
            // copy indices 10..63 first, then 0..9.
            int tail = samples.length - cursor;
            System.arraycopy(samples, cursor, ordered, 0, tail);
            System.arraycopy(samples, 0, ordered, tail, cursor);
        }
        // A fresh copy is sorted, so record() can keep writing into the ring once the lock is
        // released.
        Arrays.sort(ordered);
        return new Snapshot(frameCount, sampleCount, percentile(ordered, 0.50D), percentile(ordered, 0.95D),
                percentile(ordered, 0.99D), percentile(ordered, 0.999D), worstFrameNs,
                over16Count, over33Count, over50Count);
    }

    public synchronized void reset() {
        Arrays.fill(samples, 0L);
        cursor = sampleCount = 0;
        frameCount = worstFrameNs = over16Count = over33Count = over50Count = 0L;
    }

    private static long percentile(long[] ordered, double fraction) {
        // Nearest rank: with 4096 samples, p95 gives ceil(3891.2) - 1 = 3891; with 10 samples,
        // p99.9 gives ceil(9.99) - 1 = 9, the largest sample.
        int index = (int) Math.ceil(fraction * ordered.length) - 1;
        return ordered[Math.max(0, Math.min(index, ordered.length - 1))];
    }

    /** Percentiles are nearest-rank from the retained ring buffer. */
    public record Snapshot(long frameCount, int sampleCount, long p50Ns, long p95Ns, long p99Ns,
                           long p999Ns, long worstFrameNs, long over16Count, long over33Count,
                           long over50Count) {}
}
