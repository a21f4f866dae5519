/*
 * Maps section keys to dense slots through an open-addressing table with linear probing. Per-slot
 * arrays hold the key, the generation and eight patch byte arrays stored at slot * 8 + patch. Free
 * slots are kept on a stack, and every public method is synchronized on the cache. beginGeneration
 * is the only method that creates a slot; appendCombined and publish act only when the given
 * generation equals the slot's.
 */
package io.weltenor.client.terrain;

import io.weltenor.client.gpu.TerrainMeshPayload;

import java.util.Arrays;

/**
 * Cached translucent vertex bytes per section, one array per patch (eight per section).
 *
 * appendCombined merges freshly built dirty patches with the cached clean ones into a single payload,
 * so the translucent buffer is always uploaded as the complete geometry of the section.
 */
public final class SectionTranslucentGeometryCache {
    /**
     * Cell states of the hash table. Removal leaves a TOMBSTONE so that probe chains that run past
     * the removed cell stay reachable.
     */
    private static final byte EMPTY = 0;
    private static final byte OCCUPIED = 1;
    private static final byte TOMBSTONE = 2;
    private static final int PATCHES = 8;
    private final int maxSections;
    private final int tableMask;
    private final long[] hashKeys;
    /**
     * Holds slot + 1, so a value of 0 never names a slot.
     */
    private final int[] hashValues;
    private final byte[] hashStates;
    private final long[] sectionKeys;
    private final long[] generations;
    private final byte[][] patchVertices;
    private final boolean[] occupied;
    /**
     * A stack of unused slot indices, with freeCount as its height.
     */
    private final int[] freeSlots;
    private int freeCount;
    private int size;

    public SectionTranslucentGeometryCache(int maxSections) {
        this.maxSections = maxSections;
        int tableSize = 1;
        // Picks the smallest power of two at least twice maxSections, which keeps the table at
        // most half full. For example, 65,536 sections give 131,072 cells and a mask of 131,071.
        while (tableSize < maxSections * 2) {
            tableSize <<= 1;
        }
        this.tableMask = tableSize - 1;
        this.hashKeys = new long[tableSize];
        this.hashValues = new int[tableSize];
        this.hashStates = new byte[tableSize];
        this.sectionKeys = new long[maxSections];
        this.generations = new long[maxSections];
        this.patchVertices = new byte[maxSections * PATCHES][];
        this.occupied = new boolean[maxSections];
        this.freeSlots = new int[maxSections];
        resetFreeSlots();
    }

    /**
     * Creates the slot if needed and only ever raises its generation. When the cache is full,
     * nothing is recorded and later appends and publishes for this key fail.
     */
    public synchronized void beginGeneration(long sectionKey, long generation) {
        int slot = findOrInsert(sectionKey);
        if (slot >= 0 && generation > generations[slot]) {
            generations[slot] = generation;
        }
    }

    /**
     * Bit p of dirtyMask takes patch p from the fresh arrays and otherwise from the cache;
     * non-empty patches are appended in order 0 to 7. For example, mask 0b101 takes patches 0 and
     * 2 fresh and the other six from the cache. Returns false on a generation mismatch or when
     * nothing was appended.
     */
    public synchronized boolean appendCombined(
            long sectionKey,
            long generation,
            int dirtyMask,
            byte[][] dirtyPatchVertices,
            TerrainMeshPayload target
    ) {
        int slot = findSlot(sectionKey);
        if (slot < 0 || generations[slot] != generation) {
            return false;
        }
        boolean any = false;
        int base = slot * PATCHES;
        for (int patch = 0; patch < PATCHES; patch++) {
            byte[] bytes = (dirtyMask & (1 << patch)) != 0
                    ? dirtyPatchVertices[patch]
                    : patchVertices[base + patch];
            if (bytes != null && bytes.length != 0) {
                target.append(bytes);
                any = true;
            }
        }
        return any;
    }

    /**
     * Stores the caller's arrays by reference for each dirty patch, and a null entry clears that
     * patch. Clean patches keep their cached bytes.
     */
    public synchronized boolean publish(long sectionKey, long generation, int dirtyMask, byte[][] dirtyPatchVertices) {
        int slot = findSlot(sectionKey);
        if (slot < 0 || generations[slot] != generation) {
            return false;
        }
        int base = slot * PATCHES;
        for (int patch = 0; patch < PATCHES; patch++) {
            if ((dirtyMask & (1 << patch)) != 0) {
                patchVertices[base + patch] = dirtyPatchVertices[patch];
            }
        }
        return true;
    }

    /**
     * Sets bit p for each cached patch that holds at least one byte.
     */
    public synchronized int populatedPatchMask(long sectionKey) {
        int slot = findSlot(sectionKey);
        if (slot < 0) {
            return 0;
        }
        int mask = 0;
        int base = slot * PATCHES;
        for (int patch = 0; patch < PATCHES; patch++) {
            byte[] bytes = patchVertices[base + patch];
            if (bytes != null && bytes.length != 0) {
                mask |= 1 << patch;
            }
        }
        return mask;
    }

    /**
     * The cell becomes a tombstone instead of EMPTY, and the slot goes back onto the free stack
     * with its data cleared.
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
        generations[slot] = 0L;
        sectionKeys[slot] = 0L;
        Arrays.fill(patchVertices, slot * PATCHES, slot * PATCHES + PATCHES, null);
        freeSlots[freeCount++] = slot;
        size--;
    }

    public synchronized void clear() {
        Arrays.fill(hashStates, EMPTY);
        Arrays.fill(hashValues, 0);
        Arrays.fill(occupied, false);
        Arrays.fill(sectionKeys, 0L);
        Arrays.fill(generations, 0L);
        Arrays.fill(patchVertices, null);
        size = 0;
        resetFreeSlots();
    }

    public synchronized int size() {
        return size;
    }

    /**
     * An existing key returns its own slot, so duplicates never take a second one. A new key goes
     * into the first tombstone on its probe path if there is one, and otherwise into the empty
     * cell that ended the probe.
     */
    private int findOrInsert(long key) {
        int existing = findHash(key);
        if (existing >= 0) {
            return hashValues[existing] - 1;
        }
        if (freeCount == 0 || size >= maxSections) {
            return -1;
        }
        int index = mix(key) & tableMask;
        int tombstone = -1;
        for (int probes = 0; probes <= tableMask; probes++) {
            byte state = hashStates[index];
            if (state == EMPTY) {
                return insertAt(tombstone >= 0 ? tombstone : index, key);
            }
            if (state == TOMBSTONE && tombstone < 0) {
                tombstone = index;
            }
            index = (index + 1) & tableMask;
        }
        // no empty cell left on the probe path; reuse a tombstone if one was seen
        return tombstone >= 0 ? insertAt(tombstone, key) : -1;
    }

    private int insertAt(int target, long key) {
        // resetFreeSlots fills the stack in reverse, so slots are handed out as 0, 1, 2 and so on,
        // and the most recently freed slot is reused first.
        int slot = freeSlots[--freeCount];
        hashStates[target] = OCCUPIED;
        hashKeys[target] = key;
        hashValues[target] = slot + 1;
        occupied[slot] = true;
        sectionKeys[slot] = key;
        generations[slot] = 0L;
        Arrays.fill(patchVertices, slot * PATCHES, slot * PATCHES + PATCHES, null);
        size++;
        return slot;
    }

    private int findSlot(long key) {
        int hash = findHash(key);
        return hash < 0 ? -1 : hashValues[hash] - 1;
    }

    /**
     * Skips tombstones and stops at the first EMPTY cell. The probe count is capped at the table
     * size, so a table with no EMPTY cell left cannot loop forever.
     */
    private int findHash(long key) {
        int index = mix(key) & tableMask;
        for (int probes = 0; probes <= tableMask; probes++) {
            byte state = hashStates[index];
            if (state == EMPTY) {
                return -1;
            }
            if (state == OCCUPIED && hashKeys[index] == key) {
                return index;
            }
            index = (index + 1) & tableMask;
        }
        return -1;
    }

    private void resetFreeSlots() {
        freeCount = maxSections;
        for (int i = 0; i < maxSections; i++) {
            freeSlots[i] = maxSections - i - 1;
        }
    }

    /**
     * Folds and multiplies so that every key bit affects the low bits kept by tableMask.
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
