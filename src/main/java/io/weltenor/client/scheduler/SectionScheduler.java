/*
 * Tracks build work for up to maxSections section keys in an open-addressed hash table whose slots
 * are parallel arrays, and orders queued slots in a binary min-heap of slot indices. A request
 * stores or raises the key's generation, ORs in dirty bits and queues the slot unless it is
 * already queued or running. Poll moves the best slot from queued to running and snapshots its
 * generation and mask into the caller's SectionJob. Complete must echo that snapshot; a request
 * that arrived while the job ran causes a requeue, so each key is at most once in the heap.
 */
package io.weltenor.client.scheduler;

import java.util.Arrays;

/**
 * Bounded scheduler for section work.
 *
 * <p>The scheduler owns generation numbers, coalescing, and priority ordering.</p>
 */
public final class SectionScheduler {
    /**
     * Bit flags returned by request and requestGeneration; a single call returns one of them.
     */
    public static final int REQUEST_CREATED = 1;
    public static final int REQUEST_COALESCED = 1 << 1;
    public static final int REQUEST_BACKPRESSURE = 1 << 2;
    /**
     * Bit flags returned by complete, where COMPLETE_REQUEUED can be ORed onto STALE, INSTALLED or
     * FAILED.
     */
    public static final int COMPLETE_INSTALLED = 1;
    public static final int COMPLETE_STALE = 1 << 1;
    public static final int COMPLETE_REQUEUED = 1 << 2;
    public static final int COMPLETE_FAILED = 1 << 3;
    public static final int COMPLETE_UNKNOWN = 1 << 4;

    /**
     * Per-slot occupancy states; TOMBSTONE marks a removed key so probe chains passing through
     * that slot still reach keys stored beyond it.
     */
    private static final byte EMPTY = 0;
    private static final byte OCCUPIED = 1;
    private static final byte TOMBSTONE = 2;
    /**
     * Per-slot state bits: QUEUED means the slot is in the heap, RUNNING means a polled job is
     * outstanding, and DIRTY means work arrived since the last poll.
     */
    private static final byte FLAG_QUEUED = 1;
    private static final byte FLAG_RUNNING = 1 << 1;
    private static final byte FLAG_DIRTY = 1 << 2;

    private final int maxSections;
    private final int tableMask;
    private final byte[] occupancy;
    private final long[] keys;
    private final long[] generations;
    /**
     * Per-slot arrays indexed by hash slot; generations holds the newest requested generation and
     * installedGenerations the last one completed with installed true.
     */
    private final long[] installedGenerations;
    private final int[] dirtyMasks;
    private final int[] runningMasks;
    /**
     * Generation captured at poll time; complete compares against it to reject results that do not
     * match the outstanding job.
     */
    private final long[] runningGenerations;
    private final int[] priorities;
    private final long[] requestedAtNs;
    private final long[] sequences;
    private final byte[] flags;
    /**
     * Heap position of each slot, or -1 when not queued, so a queued slot can be resifted or
     * removed without searching the heap.
     */
    private final int[] heapIndices;
    /**
     * Holds slot indices; sized maxSections, which is enough because each stored key occupies at
     * most one heap entry.
     */
    private final int[] heap;

    private int heapSize;
    private int sectionCount;
    /**
     * Insertion counter used as the tie-breaker between equal priorities, so equal-priority work
     * is served first-in first-out.
     */
    private long nextSequence;

    public SectionScheduler(int maxSections) {
        if (maxSections < 16) throw new IllegalArgumentException("maxSections must be >= 16");
        this.maxSections = maxSections;

        int capacity = 1;
        while (capacity < maxSections * 2) capacity <<= 1;

        this.tableMask = capacity - 1;
        this.occupancy = new byte[capacity];
        this.keys = new long[capacity];
        this.generations = new long[capacity];
        this.installedGenerations = new long[capacity];
        this.dirtyMasks = new int[capacity];
        this.runningMasks = new int[capacity];
        this.runningGenerations = new long[capacity];
        this.priorities = new int[capacity];
        this.requestedAtNs = new long[capacity];
        this.sequences = new long[capacity];
        this.flags = new byte[capacity];
        this.heapIndices = new int[capacity];
        Arrays.fill(heapIndices, -1);
        this.heap = new int[maxSections];
    }

    /** Requests a fresh build. The capacity bound counts each section key only once. */
    public int request(long sectionKey, int dirtyMask, int priority, long nowNs) {
        int index = findSlot(sectionKey);
        // A new key starts at generation 1; an existing key gets its stored generation plus one,
        // wrapping back to 1 if the increment overflows.
        long generation = index < 0 ? 1L : nextGeneration(generations[index]);
        return requestGeneration(sectionKey, generation, dirtyMask, priority, nowNs);
    }

    /** Requests a build for a caller-supplied, monotonically increasing generation. */
    public int requestGeneration(long sectionKey, long generation, int dirtyMask, int priority,
            long nowNs) {
        if (generation <= 0L) throw new IllegalArgumentException("generation must be positive");

        int index = findSlot(sectionKey);
        boolean created = false;
        if (index < 0) {
            // The key is new, so it is admitted only while fewer than maxSections keys are stored;
            // otherwise the caller sees REQUEST_BACKPRESSURE and nothing changes.
            if (sectionCount >= maxSections) return REQUEST_BACKPRESSURE;
            index = insertSlot(sectionKey);
            if (index < 0) return REQUEST_BACKPRESSURE;
            created = true;
            sectionCount++;
            installedGenerations[index] = 0L;
            priorities[index] = priority;
        } else if (generation < generations[index]) {
            return REQUEST_COALESCED;
        }

        generations[index] = Math.max(generations[index], generation);
        // Only the low eight bits of the caller's mask are kept, which matches the full mask used
        // in poll.
        dirtyMasks[index] |= dirtyMask & DirtyRegionMask.FULL;
        flags[index] |= FLAG_DIRTY;
        requestedAtNs[index] = nowNs;

        // A new slot has zero flags from initializeSlot, so only an existing queued or running
        // slot counts as coalesced.
        boolean coalesced = !created && (flags[index] & (FLAG_QUEUED | FLAG_RUNNING)) != 0;
        int result = coalesced ? REQUEST_COALESCED : REQUEST_CREATED;

        if ((flags[index] & FLAG_QUEUED) != 0) {
            // Priorities compare unsigned, so a smaller value wins and negative values rank after
            // all non-negative ones; an already queued slot only moves up, never down.
            if (Integer.compareUnsigned(priority, priorities[index]) < 0) {
                priorities[index] = priority;
                siftUp(heapIndices[index]);
            }
            return REQUEST_COALESCED;
        }

        // A running slot is not enqueued again here; the DIRTY flag set above makes completeSlot
        // requeue it once the current job finishes.
        if ((flags[index] & FLAG_RUNNING) != 0) {
            priorities[index] = Integer.compareUnsigned(priority, priorities[index]) < 0
                    ? priority : priorities[index];
            return REQUEST_COALESCED;
        }

        priorities[index] = priority;
        enqueue(index);
        return result;
    }

    /** Claims the highest-priority runnable section. Returns false when no work is queued. */
    public boolean poll(long nowNs, SectionJob reusableOutput) {
        if (heapSize == 0) return false;

        int index = removeRoot();
        // Clears QUEUED and DIRTY and sets RUNNING in one step, so any later request counts as new
        // work for the next round.
        flags[index] = (byte) (flags[index] & ~FLAG_QUEUED & ~FLAG_DIRTY | FLAG_RUNNING);
        int submittedDirty = dirtyMasks[index];
        dirtyMasks[index] = 0;
        // An empty accumulated mask is submitted as a full rebuild.
        runningMasks[index] = submittedDirty == 0 ? DirtyRegionMask.FULL : submittedDirty;
        runningGenerations[index] = generations[index];

        reusableOutput.set(keys[index], runningGenerations[index], runningMasks[index],
                priorities[index], requestedAtNs[index], nowNs);
        return true;
    }

    /**
     * Returns COMPLETE_UNKNOWN unless the key is stored, running, and the job carries the
     * generation captured at poll; nowNs is not read.
     */
    public int complete(SectionJob job, boolean installed, long nowNs) {
        int index = findSlot(job.sectionKey());
        if (index < 0 || (flags[index] & FLAG_RUNNING) == 0
                || runningGenerations[index] != job.generation()) {
            return COMPLETE_UNKNOWN;
        }
        return completeSlot(index, job.generation(), installed);
    }

    public int complete(long sectionKey, long generation, boolean installed, long nowNs) {
        int index = findSlot(sectionKey);
        if (index < 0 || (flags[index] & FLAG_RUNNING) == 0
                || runningGenerations[index] != generation) {
            return COMPLETE_UNKNOWN;
        }
        return completeSlot(index, generation, installed);
    }

    private int completeSlot(int index, long generation, boolean installed) {
        flags[index] &= ~FLAG_RUNNING;
        // Stale means a request raised the generation while the job ran, so its output is not
        // recorded as installed.
        boolean stale = generation != generations[index];
        int submittedMask = runningMasks[index];
        runningMasks[index] = 0;
        runningGenerations[index] = 0L;

        int result = 0;
        if (stale) {
            // A stale job's region bits are merged back into the pending mask so the requeued
            // build still covers them.
            dirtyMasks[index] |= submittedMask;
            flags[index] |= FLAG_DIRTY;
            result |= COMPLETE_STALE;
        } else if (installed) {
            installedGenerations[index] = generation;
            result |= COMPLETE_INSTALLED;
        } else {
            result |= COMPLETE_FAILED;
        }

        // DIRTY is set here either by a request made during the run or by the stale branch above;
        // otherwise the slot goes idle.
        if ((flags[index] & FLAG_DIRTY) != 0) {
            sequences[index] = ++nextSequence;
            enqueue(index);
            result |= COMPLETE_REQUEUED;
        }
        return result;
    }

    public boolean cancelQueued(long sectionKey) {
        int index = findSlot(sectionKey);
        // Only queued work is cancelled; a running job is left in place and still needs complete.
        if (index < 0 || (flags[index] & FLAG_QUEUED) == 0) return false;
        removeHeapIndex(heapIndices[index]);
        flags[index] &= ~(FLAG_QUEUED | FLAG_DIRTY);
        dirtyMasks[index] = 0;
        return true;
    }

    public boolean remove(long sectionKey) {
        int index = findSlot(sectionKey);
        // Queued or running keys cannot be removed, which keeps heap entries and outstanding jobs
        // pointing at live slots.
        if (index < 0 || (flags[index] & (FLAG_QUEUED | FLAG_RUNNING)) != 0) return false;
        // Marks the slot TOMBSTONE rather than EMPTY so findSlot keeps probing past it to later
        // keys in the same chain.
        occupancy[index] = TOMBSTONE;
        flags[index] = 0;
        dirtyMasks[index] = 0;
        runningMasks[index] = 0;
        runningGenerations[index] = 0L;
        heapIndices[index] = -1;
        sectionCount--;
        return true;
    }

    public boolean isCurrent(long sectionKey, long generation) {
        int index = findSlot(sectionKey);
        return index >= 0 && generations[index] == generation;
    }

    public long generation(long sectionKey) {
        int index = findSlot(sectionKey);
        return index < 0 ? 0L : generations[index];
    }

    public long installedGeneration(long sectionKey) {
        int index = findSlot(sectionKey);
        return index < 0 ? 0L : installedGenerations[index];
    }

    public int dirtyMask(long sectionKey) {
        int index = findSlot(sectionKey);
        return index < 0 ? 0 : dirtyMasks[index];
    }

    public boolean queued(long sectionKey) {
        int index = findSlot(sectionKey);
        return index >= 0 && (flags[index] & FLAG_QUEUED) != 0;
    }

    public boolean running(long sectionKey) {
        int index = findSlot(sectionKey);
        return index >= 0 && (flags[index] & FLAG_RUNNING) != 0;
    }

    public int queuedCount() { return heapSize; }

    public int sectionCount() { return sectionCount; }

    public int maxSections() { return maxSections; }

    public void clear() {
        // Only occupancy and bookkeeping are reset; the other per-slot arrays are rewritten by
        // initializeSlot when a slot is reused.
        Arrays.fill(occupancy, EMPTY);
        Arrays.fill(flags, (byte) 0);
        Arrays.fill(dirtyMasks, 0);
        Arrays.fill(runningMasks, 0);
        Arrays.fill(runningGenerations, 0L);
        Arrays.fill(heapIndices, -1);
        heapSize = 0;
        sectionCount = 0;
        nextSequence = 0L;
    }

    private void enqueue(int index) {
        if (heapSize >= heap.length) throw new IllegalStateException("scheduler heap overflow");
        flags[index] |= FLAG_QUEUED;
        sequences[index] = ++nextSequence;
        int position = heapSize++;
        heap[position] = index;
        heapIndices[index] = position;
        siftUp(position);
    }

    private int removeRoot() {
        int index = heap[0];
        removeHeapIndex(0);
        return index;
    }

    private void removeHeapIndex(int position) {
        int index = heap[position];
        int last = --heapSize;
        heapIndices[index] = -1;
        flags[index] &= ~FLAG_QUEUED;
        if (position == last) return;

        int moved = heap[last];
        heap[position] = moved;
        heapIndices[moved] = position;
        // The last element moved into the hole may beat its new parent or lose to its children, so
        // it sifts in whichever direction restores heap order.
        if (position > 0 && less(moved, heap[(position - 1) >>> 1])) siftUp(position);
        else siftDown(position);
    }

    private void siftUp(int position) {
        while (position > 0) {
            int parent = (position - 1) >>> 1;
            if (!less(heap[position], heap[parent])) return;
            swapHeap(position, parent);
            position = parent;
        }
    }

    private void siftDown(int position) {
        while (true) {
            int left = (position << 1) + 1;
            if (left >= heapSize) return;
            int right = left + 1;
            int child = right < heapSize && less(heap[right], heap[left]) ? right : left;
            if (!less(heap[child], heap[position])) return;
            swapHeap(position, child);
            position = child;
        }
    }

    private boolean less(int leftIndex, int rightIndex) {
        // Orders by unsigned priority first, then by older sequence; for example priority 0 sorts
        // before 7, and -1 acts as the largest priority.
        int priority = Integer.compareUnsigned(priorities[leftIndex], priorities[rightIndex]);
        if (priority != 0) return priority < 0;
        return Long.compare(sequences[leftIndex], sequences[rightIndex]) < 0;
    }

    private void swapHeap(int left, int right) {
        int leftIndex = heap[left];
        int rightIndex = heap[right];
        heap[left] = rightIndex;
        heap[right] = leftIndex;
        heapIndices[leftIndex] = right;
        heapIndices[rightIndex] = left;
    }

    private static long nextGeneration(long generation) {
        long next = generation + 1L;
        return next > 0L ? next : 1L;
    }

    private int findSlot(long key) {
        int index = mix(key) & tableMask;
        // Probing stops at the first EMPTY slot, and the step bound stops a full scan of a table
        // that has no EMPTY slot.
        for (int step = 0; step <= tableMask; ++step) {
            byte state = occupancy[index];
            if (state == EMPTY) return -1;
            if (state == OCCUPIED && keys[index] == key) return index;
            index = (index + 1) & tableMask;
        }
        return -1;
    }

    private int insertSlot(long key) {
        int index = mix(key) & tableMask;
        int reusable = -1;
        for (int step = 0; step <= tableMask; ++step) {
            byte state = occupancy[index];
            // Scanning continues past tombstones until EMPTY proves the key absent, then the first
            // tombstone seen is reused to keep probe chains short.
            if (state == EMPTY) return initializeSlot(reusable >= 0 ? reusable : index, key);
            if (state == TOMBSTONE && reusable < 0) reusable = index;
            if (state == OCCUPIED && keys[index] == key) return index;
            index = (index + 1) & tableMask;
        }
        // With no EMPTY slot left, only a tombstone can take the key; if none was seen the table
        // is full and -1 is returned.
        return reusable >= 0 ? initializeSlot(reusable, key) : -1;
    }

    private int initializeSlot(int index, long key) {
        occupancy[index] = OCCUPIED;
        keys[index] = key;
        flags[index] = 0;
        dirtyMasks[index] = 0;
        runningMasks[index] = 0;
        runningGenerations[index] = 0L;
        generations[index] = 0L;
        installedGenerations[index] = 0L;
        priorities[index] = 0;
        requestedAtNs[index] = 0L;
        sequences[index] = 0L;
        heapIndices[index] = -1;
        return index;
    }

    /**
     * Shift-xor-multiply rounds spread every bit of the 64-bit key into the low bits that the
     * table mask keeps.
     */
    private static int mix(long value) {
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        value ^= value >>> 33;
        return (int) value;
    }
}
