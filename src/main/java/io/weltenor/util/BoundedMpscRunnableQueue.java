package io.weltenor.util;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * A fixed-capacity multiple-producer, single-consumer queue for runnable tasks.
 *
 * <p>The implementation is an array queue in which each slot carries
 * an explicit sequence number.  Producers claim a position through a CAS on the
 * producer counter, write their runnable to the claimed slot, then publish it by
 * incrementing the slot's sequence with a release store.  The single consumer
 * thread reads slots in strict FIFO order and makes each slot reusable by
 * storing the next wrap-around sequence after clearing the runnable.
 *
 * <p>When the queue is full the offering producer discards the new task and
 * returns {@code false}.
 */
public final class BoundedMpscRunnableQueue {

    private final int capacity;
    private final int mask;
    private final Runnable[] entries;
    private final AtomicLongArray sequences;
    private final AtomicLong producerPosition = new AtomicLong();
    private long consumerPosition;

    public BoundedMpscRunnableQueue(int capacity) {
        if (capacity < 16 || Integer.bitCount(capacity) != 1) {
            throw new IllegalArgumentException("capacity must be a power of two >= 16");
        }
        this.capacity = capacity;
        mask = capacity - 1;
        entries = new Runnable[capacity];
        sequences = new AtomicLongArray(capacity);
        for (int index = 0; index < capacity; index++) {
            // Slot i starts at sequence i so the first producer at position i sees a difference of
            // zero.
            sequences.set(index, index);
        }
    }

    /**
     * Offers a task from any thread.
     *
     * @return {@code true} if accepted; {@code false} if the queue was full and discarded
     *         the task
     */
    public boolean offer(Runnable task) {
        if (task == null) {
            throw new NullPointerException("task");
        }
        while (true) {
            long position = producerPosition.get();
            // Masking equals modulo only because capacity is a power of two; with capacity 16,
            // position 37 maps to index 5.
            int index = (int) position & mask;
            long sequence = sequences.get(index);
            // Zero means the slot is free for this position. Negative means the slot still holds
            // an unconsumed task from the previous lap, so the queue is full. Positive means
            // another producer already claimed this position, so the loop rereads the counter.
            long difference = sequence - position;
            if (difference == 0) {
                if (producerPosition.compareAndSet(position, position + 1)) {
                    entries[index] = task;
                    // The release store makes the array element visible before the consumer can
                    // observe the incremented sequence.
                    sequences.lazySet(index, position + 1);
                    return true;
                }
            } else if (difference < 0) {
                return false;
            } else {
                Thread.onSpinWait();
            }
        }
    }

    /** Removes the oldest runnable. Must be called only by the consumer thread. */
    public Runnable poll() {
        long position = consumerPosition;
        int index = (int) position & mask;
        // The acquire load in AtomicLongArray.get pairs with the producer's release store.
        if (sequences.get(index) - (position + 1) != 0) {
            return null;
        }
        Runnable task = entries[index];
        // The reference is cleared before the slot is handed back, so a producer's new task is
        // never overwritten and consumed tasks are not retained.
        entries[index] = null;
        consumerPosition = position + 1;
        // Publishing the next wrap-around sequence transfers slot ownership back to producers.
        sequences.lazySet(index, position + capacity);
        return task;
    }

    /** Approximate instantaneous depth; exact only when producers are quiescent. */
    public int approximateSize() {
        long size = producerPosition.get() - consumerPosition;
        // The two counters are read separately, so the raw difference is clamped into 0..capacity.
        return (int) Math.max(0, Math.min(capacity, size));
    }

    public int capacity() {
        return capacity;
    }
}
