/*
 * Tracks which octant regions of each section are dirty, in an open-addressing table keyed by
 * section key. Linear probing and tombstones work as in the task tables. mark ORs new regions into
 * a section's entry and creates the entry if needed. capture returns the regions and removes the
 * entry; peek reads them without removing.
 */
package io.weltenor.client.scheduler;

import java.util.Arrays;

public final class SectionDirtyTracker {
    private static final byte EMPTY = 0;
    private static final byte OCCUPIED = 1;
    private static final byte TOMBSTONE = 2;
    private final int maxSections;
    private final int tableMask;
    private final long[] keys;
    private final int[] masks;
    private final byte[] occupancy;
    private int sectionCount;

    public SectionDirtyTracker(int maxSections) {
        if (maxSections < 16) {
            throw new IllegalArgumentException("maxSections must be >= 16");
        }
        this.maxSections = maxSections;
        int tableCapacity = 1;
        // With 65536 sections, the table has 131072 slots, so at most half are ever live.
        while (tableCapacity < maxSections * 2) {
            tableCapacity <<= 1;
        }
        tableMask = tableCapacity - 1;
        keys = new long[tableCapacity];
        masks = new int[tableCapacity];
        occupancy = new byte[tableCapacity];
    }

    public boolean mark(long sectionKey, int dirtyMask) {
        // Bits outside the eight octants are dropped. An empty mask changes nothing and counts as
        // success.
        int safeMask = dirtyMask & DirtyRegionMask.FULL;
        if (safeMask == 0) {
            return true;
        }

        int existing = findSlot(sectionKey);
        if (existing >= 0) {
            masks[existing] |= safeMask;
            return true;
        }

        // Returns false once maxSections distinct sections are tracked. The caller's regions are
        // then not recorded.
        if (sectionCount >= maxSections) {
            return false;
        }

        // insertSlot already sets the slot to OCCUPIED, stores the key and zeroes the mask before
        // it is assigned here.
        int slot = insertSlot(sectionKey);
        if (slot < 0) {
            return false;
        }
        masks[slot] = safeMask;
        sectionCount++;
        return true;
    }

    public int capture(long sectionKey) {
        int slot = findSlot(sectionKey);
        if (slot < 0) {
            // An untracked section reports 0 regions.
            return 0;
        }

        int mask = masks[slot] & DirtyRegionMask.FULL;
        masks[slot] = 0;
        // Capture consumes the entry, so a second capture with no mark in between returns 0.
        occupancy[slot] = TOMBSTONE;
        sectionCount--;
        return mask;
    }

    public int peek(long sectionKey) {
        int slot = findSlot(sectionKey);
        return slot < 0 ? 0 : masks[slot] & DirtyRegionMask.FULL;
    }

    public int sectionCount() {
        return sectionCount;
    }

    public void clear() {
        // Keys are not cleared; resetting occupancy to EMPTY hides them.
        Arrays.fill(occupancy, EMPTY);
        Arrays.fill(masks, 0);
        sectionCount = 0;
    }

    private int findSlot(long key) {
        int index = mix(key) & tableMask;
        for (int probes = 0; probes <= tableMask; probes++) {
            byte state = occupancy[index];
            if (state == EMPTY) {
                return -1;
            }
            if (state == OCCUPIED && keys[index] == key) {
                return index;
            }
            index = (index + 1) & tableMask;
        }
        return -1;
    }

    private int insertSlot(long key) {
        int index = mix(key) & tableMask;
        int tombstone = -1;
        for (int probes = 0; probes <= tableMask; probes++) {
            byte state = occupancy[index];
            if (state == EMPTY) {
                // A tombstone found earlier on the chain is reused in preference to the EMPTY
                // slot, which keeps chains short.
                return initializeSlot(tombstone >= 0 ? tombstone : index, key);
            }
            if (state == TOMBSTONE && tombstone < 0) {
                tombstone = index;
            }
            if (state == OCCUPIED && keys[index] == key) {
                return index;
            }
            index = (index + 1) & tableMask;
        }
        // When no EMPTY slot is found after a full pass, the first tombstone seen is used; -1
        // means every slot is live.
        return tombstone >= 0 ? initializeSlot(tombstone, key) : -1;
    }

    private int initializeSlot(int slot, long key) {
        occupancy[slot] = OCCUPIED;
        keys[slot] = key;
        masks[slot] = 0;
        return slot;
    }

    private static int mix(long value) {
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        value ^= value >>> 33;
        return (int) value;
    }
}
