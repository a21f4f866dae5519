/*
 * Keeps, for up to maxSections section keys, a generation number and a 4096-bit opacity set in
 * fixed arrays, found through an open-addressing hash table with linear probing. A caller starts a
 * generation with beginGeneration, publishes a full bitset for that generation, and can then edit
 * single cells with recordOpacity or copy the bits out with snapshot. A publish carrying any
 * generation other than the latest begun one is refused. Every public method synchronizes on the
 * cache, so the table, slot arrays and free-slot stack change under one lock.
 */
package io.weltenor.client.visibility;

import java.util.Arrays;

public final class SectionVisibilityCache {
    private static final byte EMPTY = 0;
    private static final byte OCCUPIED = 1;
    private static final byte TOMBSTONE = 2;
    /**
     * Each slot owns WORD_COUNT consecutive longs in words, starting at slot * WORD_COUNT.
     */
    private static final int WORD_COUNT = SectionVisibilityResolver.WORD_COUNT;

    private final int maxSections;
    /**
     * The table is the smallest power of two not below 2 * maxSections, so the load stays at or
     * under one half. For example, maxSections 100 gives a table of 256 and a mask of 255.
     */
    private final int tableMask;
    private final long[] hashKeys;
    /**
     * A bucket stores slot + 1, so 0 means no slot; remove writes 0 back.
     */
    private final int[] hashValues;
    private final byte[] hashStates;
    private final long[] sectionKeys;
    private final long[] generations;
    private final long[] words;
    private final boolean[] initialized;
    private final boolean[] occupied;
    /**
     * Holds the unused slot indices as a stack; only the first freeCount entries are valid.
     */
    private final int[] freeSlots;

    private int freeCount;
    private int size;

    public SectionVisibilityCache(int maxSections) {
        this.maxSections = maxSections;
        int table = 1;
        while (table < maxSections * 2) {
            table <<= 1;
        }
        this.tableMask = table - 1;
        this.hashKeys = new long[table];
        this.hashValues = new int[table];
        this.hashStates = new byte[table];
        this.sectionKeys = new long[maxSections];
        this.generations = new long[maxSections];
        this.words = new long[maxSections * WORD_COUNT];
        this.initialized = new boolean[maxSections];
        this.occupied = new boolean[maxSections];
        this.freeSlots = new int[maxSections];
        resetFreeSlots();
    }

    /**
     * Inserts the key if it is absent, in which case the fresh slot starts at generation 0. The
     * generation only ever rises, and the call is silently dropped when no slot is free.
     */
    public synchronized void beginGeneration(long sectionKey, long generation) {
        int slot = findOrInsert(sectionKey);
        if (slot >= 0 && generation > generations[slot]) {
            generations[slot] = generation;
        }
    }

    /**
     * This can create the slot, but bits are written only after a publish has set initialized.
     * Edits to a new or never-published section are therefore dropped.
     */
    public synchronized void recordOpacity(long sectionKey, int localX, int localY, int localZ, boolean opaque) {
        int slot = findOrInsert(sectionKey);
        if (slot < 0 || !initialized[slot]) {
            return;
        }
        SectionVisibilityResolver.setOpaque(words, slot * WORD_COUNT, localX, localY, localZ, opaque);
    }

    /**
     * Copies WORD_COUNT longs into out starting at base. It returns false, leaving out untouched,
     * for an unknown key or one never published.
     */
    public synchronized boolean snapshot(long sectionKey, long[] out, int base) {
        int slot = findSlot(sectionKey);
        if (slot < 0 || !initialized[slot]) {
            return false;
        }
        System.arraycopy(words, slot * WORD_COUNT, out, base, WORD_COUNT);
        return true;
    }

    /**
     * Never inserts a key. A result computed for generation 4 is rejected once beginGeneration has
     * moved the slot to 5, so a stale bitset cannot overwrite a newer one.
     */
    public synchronized boolean publish(long sectionKey, long generation, long[] source, int base) {
        int slot = findSlot(sectionKey);
        if (slot < 0 || generations[slot] != generation) {
            return false;
        }
        System.arraycopy(source, base, words, slot * WORD_COUNT, WORD_COUNT);
        initialized[slot] = true;
        return true;
    }

    /**
     * The bucket becomes a tombstone rather than empty, so probe chains passing through it still
     * reach keys stored further along. The freed slot is pushed back onto the free stack.
     */
    public synchronized void remove(long sectionKey) {
        int hash = findHash(sectionKey);
        if (hash < 0) {
            return;
        }
        int slot = hashValues[hash] - 1;
        hashStates[hash] = TOMBSTONE;
        hashValues[hash] = 0;
        occupied[slot] = false;
        initialized[slot] = false;
        generations[slot] = 0L;
        sectionKeys[slot] = 0L;
        Arrays.fill(words, slot * WORD_COUNT, slot * WORD_COUNT + WORD_COUNT, 0L);
        freeSlots[freeCount++] = slot;
        size--;
    }

    /**
     * Every bucket goes back to EMPTY, tombstones included, and all slots become free again.
     */
    public synchronized void clear() {
        Arrays.fill(hashStates, EMPTY);
        Arrays.fill(hashValues, 0);
        Arrays.fill(occupied, false);
        Arrays.fill(initialized, false);
        Arrays.fill(sectionKeys, 0L);
        Arrays.fill(generations, 0L);
        Arrays.fill(words, 0L);
        size = 0;
        resetFreeSlots();
    }

    public synchronized int size() {
        return size;
    }

    private int findOrInsert(long sectionKey) {
        int existing = findHash(sectionKey);
        if (existing >= 0) {
            return hashValues[existing] - 1;
        }
        // A new key is refused when every slot is in use, even if hash buckets remain.
        if (freeCount == 0 || size >= maxSections) {
            return -1;
        }
        int hash = mix(sectionKey) & tableMask;
        int firstTombstone = -1;
        // Insertion reuses the first tombstone seen, but only after reaching an empty bucket, or
        // probing every bucket, proves the key is absent.
        for (int probe = 0; probe <= tableMask; probe++) {
            byte state = hashStates[hash];
            if (state == TOMBSTONE && firstTombstone < 0) {
                firstTombstone = hash;
            }
            // Since && binds tighter than ||, this inserts either at an empty bucket or, on the
            // last probe, at a tombstone seen earlier.
            if (state == EMPTY || probe == tableMask && firstTombstone >= 0) {
                int destination = firstTombstone >= 0 ? firstTombstone : hash;
                // Pops the top of the free stack.
                int slot = freeSlots[--freeCount];
                hashStates[destination] = OCCUPIED;
                hashKeys[destination] = sectionKey;
                hashValues[destination] = slot + 1;
                occupied[slot] = true;
                sectionKeys[slot] = sectionKey;
                // The slot is reset so that the new key starts at generation 0 with no bits and
                // not initialized, whatever the slot held before.
                generations[slot] = 0L;
                initialized[slot] = false;
                Arrays.fill(words, slot * WORD_COUNT, slot * WORD_COUNT + WORD_COUNT, 0L);
                size++;
                return slot;
            }
            hash = (hash + 1) & tableMask;
        }
        return -1;
    }

    private int findSlot(long sectionKey) {
        int hash = findHash(sectionKey);
        return hash < 0 ? -1 : hashValues[hash] - 1;
    }

    /**
     * Probes linearly from the mixed hash, skipping tombstones. It stops with -1 at an empty
     * bucket or after visiting every bucket.
     */
    private int findHash(long sectionKey) {
        int hash = mix(sectionKey) & tableMask;
        for (int probe = 0; probe <= tableMask; probe++) {
            byte state = hashStates[hash];
            if (state == EMPTY) {
                return -1;
            }
            if (state == OCCUPIED && hashKeys[hash] == sectionKey) {
                return hash;
            }
            hash = (hash + 1) & tableMask;
        }
        return -1;
    }

    private void resetFreeSlots() {
        freeCount = maxSections;
        for (int i = 0; i < maxSections; i++) {
            // The stack is filled in descending order, so pops hand out slot 0 first. With
            // maxSections 3 it holds [2, 1, 0], and the first pop reads index 2, which is slot 0.
            freeSlots[i] = maxSections - i - 1;
        }
    }

    /**
     * Spreads all 64 input bits across the result before the low 32 bits are taken and masked, so
     * keys that differ only in high bits still land in different buckets.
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
