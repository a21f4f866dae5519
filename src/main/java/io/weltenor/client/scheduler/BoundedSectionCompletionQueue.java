/*
 * A bounded ring buffer that carries rebuild completions (section key, generation, success flag,
 * timestamp) from any number of producer threads to one consumer. Each slot has a sequence number
 * in an atomic array. A producer may write a slot only when its sequence equals the producer
 * position, and the consumer may read it only when the sequence equals position + 1. Producers
 * claim positions with a compare-and-set on the shared counter. The consumer advances a plain
 * field, so calls to poll must not overlap.
 */
package io.weltenor.client.scheduler;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

public final class BoundedSectionCompletionQueue {
    private final int capacity;
    private final int mask;
    private final AtomicLong producerPosition = new AtomicLong();
    private final AtomicLongArray sequences;
    private final long[] sectionKeys;
    private final long[] generations;
    private final boolean[] successes;
    private final long[] completedAtNs;
    private long consumerPosition;

    public BoundedSectionCompletionQueue(int capacity) {
        // The index is computed as position & mask, so the capacity must be a power of two; for
        // example, 8192 gives a mask of 8191.
        if (capacity < 16 || Integer.bitCount(capacity) != 1) {
            throw new IllegalArgumentException("capacity must be a power of two >= 16");
        }

        this.capacity = capacity;
        mask = capacity - 1;
        sequences = new AtomicLongArray(capacity);
        sectionKeys = new long[capacity];
        generations = new long[capacity];
        successes = new boolean[capacity];
        completedAtNs = new long[capacity];

        for (int index = 0; index < capacity; index++) {
            // Slot i starts with sequence i, which marks it free for the producer that claims
            // position i on the first lap.
            sequences.set(index, index);
        }
    }

    public boolean offer(long sectionKey, long generation, boolean success, long nowNs) {
        while (true) {
            long position = producerPosition.get();
            int index = (int) position & mask;
            long sequence = sequences.get(index);
            // With capacity 16, a producer at position 16 reads slot 0. A sequence of 1 (written
            // but not yet consumed) gives -15, so the queue is full. A sequence of 16 (consumed)
            // gives 0, so the slot is free. A positive value means another producer has already
            // claimed this position, and the loop retries.
            long difference = sequence - position;
            if (difference == 0L) {
                if (producerPosition.compareAndSet(position, position + 1L)) {
                    sectionKeys[index] = sectionKey;
                    generations[index] = generation;
                    successes[index] = success;
                    completedAtNs[index] = nowNs;
                    // The payload fields are written before the sequence is published, so a
                    // consumer that sees position + 1 also sees the whole entry.
                    sequences.lazySet(index, position + 1L);
                    return true;
                }
            } else if (difference < 0L) {
                return false;
            } else {
                Thread.onSpinWait();
            }
        }
    }

    public boolean poll(SectionCompletion target) {
        long position = consumerPosition;
        int index = (int) position & mask;
        long sequence = sequences.get(index);
        // A mismatch means the producer has not yet published this position, so the queue is empty
        // from the consumer's point of view.
        if (sequence - (position + 1L) != 0L) {
            return false;
        }

        target.set(sectionKeys[index], generations[index], successes[index], completedAtNs[index]);
        consumerPosition = position + 1L;
        // Setting the sequence to position + capacity frees the slot for the producer that reaches
        // it one lap later.
        sequences.lazySet(index, position + capacity);
        return true;
    }

    public long approximateSize() {
        // The two positions are read at different moments, so the difference can briefly fall
        // outside [0, capacity]; it is clamped into that range.
        long size = producerPosition.get() - consumerPosition;
        return Math.max(0L, Math.min(capacity, size));
    }
}
