/*
 * Tracks up to maxSections sections keyed by a long, mapping each key through a linear-probing
 * hash table to a dense slot. Each slot has a generation, patch and layer bitmasks, and a block of
 * 64 handles (8 patches by 8 layers). A build first calls beginGeneration, which inserts the key
 * if needed and raises its generation. replacePatch, markPatchBuilt and updateTranslucentPatchMask
 * then act only for that exact generation, so calls from older builds are ignored. The slot-based
 * collect and append methods emit handles only after all eight patches are marked built. remove
 * tombstones the hash cell and pushes the slot onto a free stack, while clear wipes everything and
 * advances epoch.
 */
package io.weltenor.client.mesh;

import io.weltenor.client.gpu.TerrainCommandBuffer;

import java.util.Arrays;

/** Open-addressed table mapping section keys to per-patch, per-layer mesh handles. */
public final class SectionMeshTable {
    public static final int SOLID = 0, CUTOUT_MIPPED = 1, CUTOUT = 2, TRANSLUCENT = 3, TRIPWIRE = 4, OPAQUE = SOLID;
    public static final int LAYER_COUNT = 8;
    /**
     * NO_HANDLE marks an empty handle cell. STALE_RESULT is negative, and packedCommand must be
     * non-negative, so a stale reply can never be mistaken for a real previous handle.
     */
    public static final long NO_HANDLE = 0L, STALE_RESULT = -1L;
    /**
     * Mask results are always cut to 0..255, so -1 cannot collide with a real mask.
     */
    public static final int STALE_MASK = -1;

    /**
     * A TOMBSTONE keeps probe chains unbroken after remove, so keys stored past the removed cell
     * are still found.
     */
    private static final byte EMPTY = 0, OCCUPIED = 1, TOMBSTONE = 2;
    private static final int PATCHES_PER_SECTION = 8;
    private static final int HANDLES_PER_SECTION = PATCHES_PER_SECTION * LAYER_COUNT;

    private final int maxSections, tableMask;
    private final long[] hashKeys, sectionKeys, generations;
    /**
     * hashValues stores slot + 1, so 0 means the cell maps to no slot.
     */
    private final int[] hashValues, builtPatchMasks, nonEmptyPatchMasks, nonEmptyLayerMasks, translucentPatchMasks, freeSlots;
    private final byte[] hashOccupancy;
    private final long[] handles;
    private final boolean[] slotOccupied;
    private int freeSlotCount, sectionCount, epoch = 1;

    public SectionMeshTable(int maxSections) {
        if (maxSections < 1) throw new IllegalArgumentException("maxSections must be positive");
        // Example: maxSections 5 gives capacity 16, the first power of two at least 10. This keeps
        // the load at or below one half and lets tableMask replace a modulo.
        this.maxSections = maxSections; int capacity = 1; while (capacity < maxSections * 2) capacity <<= 1; tableMask = capacity - 1;
        hashKeys = new long[capacity]; hashValues = new int[capacity]; hashOccupancy = new byte[capacity]; sectionKeys = new long[maxSections]; generations = new long[maxSections];
        builtPatchMasks = new int[maxSections]; nonEmptyPatchMasks = new int[maxSections]; nonEmptyLayerMasks = new int[maxSections]; translucentPatchMasks = new int[maxSections]; handles = new long[maxSections * HANDLES_PER_SECTION]; slotOccupied = new boolean[maxSections]; freeSlots = new int[maxSections]; resetFreeSlots();
    }

    public boolean beginGeneration(long sectionKey, long generation) {
        if (generation <= 0L) throw new IllegalArgumentException("generation must be positive");
        // Returns false when the key is new and no slot is free.
        int slot = findOrInsert(sectionKey); if (slot < 0) return false;
        // An equal generation is accepted without change, and a new slot starts at 0, so any
        // positive first generation passes. Raising the generation leaves handles and masks as
        // they were.
        if (generation < generations[slot]) return false;
        generations[slot] = generation; return true;
    }

    /** Requires the section's current generation; returns STALE_RESULT otherwise. */
    public long replacePatch(long sectionKey, long generation, int patch, int layer, long packedCommand) {
        checkPatch(patch); checkLayer(layer); if (packedCommand < 0L) throw new IllegalArgumentException("GPU handles must be non-negative");
        int slot = findSlot(sectionKey); if (slot < 0 || generations[slot] != generation) return STALE_RESULT;
        // An identical handle returns early, so the masks are not touched.
        int index = handleIndex(slot, patch, layer); long old = handles[index]; if (old == packedCommand) return old;
        handles[index] = packedCommand; int patchBit = 1 << patch, layerBit = 1 << layer;
        // Setting a handle can only add bits, but clearing one may leave other handles in the same
        // patch or layer. Both bits are therefore rescanned instead of simply cleared.
        if (packedCommand != NO_HANDLE) { nonEmptyPatchMasks[slot] |= patchBit; nonEmptyLayerMasks[slot] |= layerBit; }
        else if (old != NO_HANDLE) { refreshNonEmptyBit(slot, patch); refreshNonEmptyLayerBit(slot, layer); }
        // Returns the previous handle, or NO_HANDLE if the cell was empty, so the caller can
        // release it.
        return old;
    }

    public boolean markPatchBuilt(long sectionKey, long generation, int patch) {
        checkPatch(patch); int slot = findSlot(sectionKey);
        if (slot < 0 || generations[slot] != generation) return false;
        // Built bits only accumulate; only remove and clear reset them.
        builtPatchMasks[slot] |= 1 << patch; return true;
    }

    public long handle(long sectionKey, int patch, int layer) {
        checkPatch(patch); checkLayer(layer); int slot = findSlot(sectionKey);
        return slot < 0 ? NO_HANDLE : handles[handleIndex(slot, patch, layer)];
    }

    /** Returns the first non-empty handle in slot order, or NO_HANDLE. */
    public long firstLiveHandle(long sectionKey) {
        int slot = findSlot(sectionKey);
        // A zero patch mask means all 64 cells are empty, so the scan is skipped.
        if (slot < 0 || nonEmptyPatchMasks[slot] == 0) return NO_HANDLE;
        int first = slot * HANDLES_PER_SECTION, end = first + HANDLES_PER_SECTION;
        // Cells are patch-major (patch 0 layers 0 to 7, then patch 1), so this finds the lowest
        // patch, then the lowest layer.
        for (int index = first; index < end; index++) { long handle = handles[index]; if (handle != NO_HANDLE) return handle; }
        return NO_HANDLE;
    }

    public long generation(long sectionKey) {
        int slot = findSlot(sectionKey); return slot < 0 ? 0L : generations[slot];
    }

    public int translucentPatchMask(long sectionKey) {
        int slot = findSlot(sectionKey); return slot < 0 ? 0 : translucentPatchMasks[slot] & 0xff;
    }

    /** Replaces the whole mask on a full observation, otherwise only the committed bits. */
    public int updateTranslucentPatchMask(
        long sectionKey, long generation, int committedPatchMask, int reachableTranslucentPatchMask, boolean completeWorksetScan) {
        int slot = findSlot(sectionKey); if (slot < 0 || generations[slot] != generation) return STALE_MASK;
        int reachable = reachableTranslucentPatchMask & 0xff;
        if (completeWorksetScan) translucentPatchMasks[slot] = reachable;
        else {
            int committed = committedPatchMask & 0xff;
            // Bits outside committed keep their stored value. Example: stored 1010, committed 0011
            // and reachable 0001 give 1000 | 0001 = 1001.
            translucentPatchMasks[slot] = translucentPatchMasks[slot] & ~committed | reachable & committed;
        }
        return translucentPatchMasks[slot] & 0xff;
    }

    public int builtPatchMask(long sectionKey) {
        int slot = findSlot(sectionKey); return slot < 0 ? 0 : builtPatchMasks[slot] & 0xff;
    }

    public boolean fullyBuilt(long sectionKey) { return fullyBuiltSlot(sectionKey) >= 0; }

    public int fullyBuiltSlot(long sectionKey) {
        int slot = findSlot(sectionKey);
        // 0xff means all eight patches are built.
        return slot >= 0 && (builtPatchMasks[slot] & 0xff) == 0xff ? slot : -1;
    }

    public boolean slotMatches(int slot, long sectionKey) {
        // The key check detects a cached slot number that was freed and reused by another section.
        return occupiedSlot(slot) && sectionKeys[slot] == sectionKey;
    }

    public boolean hasLayerAtSlot(int slot, int layer) {
        checkLayer(layer);
        // Besides the layer bit, the section must be fully built.
        return occupiedSlot(slot) && (builtPatchMasks[slot] & 0xff) == 0xff && (nonEmptyLayerMasks[slot] & (1 << layer)) != 0;
    }

    public boolean hasLayerAtSlot(int slot, long sectionKey, int layer) {
        return slotMatches(slot, sectionKey) && hasLayerAtSlot(slot, layer);
    }

    public int collectLayerHandlesAtSlot(int slot, int layer, long[] destination) {
        checkLayer(layer); if (destination.length < PATCHES_PER_SECTION) throw new IllegalArgumentException("target must hold eight patch handles");
        if (!occupiedSlot(slot) || (builtPatchMasks[slot] & 0xff) != 0xff) return 0;
        // SOLID skips the mask shortcut and is always scanned; a section with no solid handles
        // still yields 0 from the loop.
        if (layer != SOLID && (nonEmptyLayerMasks[slot] & (1 << layer)) == 0) return 0;
        int count = 0, index = slot * HANDLES_PER_SECTION + layer;
        // Stepping by LAYER_COUNT visits the same layer in patches 0 to 7, because index = slot*64
        // + patch*8 + layer.
        for (int patch = 0; patch < PATCHES_PER_SECTION; patch++) { long handle = handles[index]; if (handle != NO_HANDLE) destination[count++] = handle; index += LAYER_COUNT; }
        return count;
    }

    public int collectLayerHandlesAtSlot(int slot, long sectionKey, int layer, long[] destination) {
        return slotMatches(slot, sectionKey) ? collectLayerHandlesAtSlot(slot, layer, destination) : 0;
    }

    /** Append live commands in deterministic patch order after the same fully-built gate. */
    public int appendLayerCommandsAtSlot(int slot, long sectionKey, int layer, TerrainCommandBuffer destination) {
        checkLayer(layer);
        if (!slotMatches(slot, sectionKey) || (builtPatchMasks[slot] & 0xff) != 0xff) return 0;
        if (layer != SOLID && (nonEmptyLayerMasks[slot] & (1 << layer)) == 0) return 0;
        int count = 0, index = slot * HANDLES_PER_SECTION + layer;
        // Handles are appended one by one in patch order 0 to 7, skipping empty cells.
        for (int patch = 0; patch < PATCHES_PER_SECTION; patch++) { long handle = handles[index]; if (handle != NO_HANDLE) { destination.appendPacked(handle); count++; } index += LAYER_COUNT; }
        return count;
    }

    public int validPatchMask(long sectionKey) {
        int slot = findSlot(sectionKey); return slot < 0 ? 0 : nonEmptyPatchMasks[slot] & 0xff;
    }

    public int layerPatchMask(long sectionKey, int layer) {
        checkLayer(layer); int slot = findSlot(sectionKey); if (slot < 0) return 0;
        int mask = 0, index = slot * HANDLES_PER_SECTION + layer;
        // Unlike the slot-based collectors, this reads handles directly and ignores built state.
        for (int patch = 0; patch < PATCHES_PER_SECTION; patch++) { if (handles[index] != NO_HANDLE) mask |= 1 << patch; index += LAYER_COUNT; }
        return mask;
    }

    public boolean hasLayer(long sectionKey, int layer) {
        checkLayer(layer); int slot = findSlot(sectionKey); return slot >= 0 && (nonEmptyLayerMasks[slot] & (1 << layer)) != 0;
    }

    /** Copies the layer's live handles into the destination and returns how many were written. */
    public int collectLayerHandles(long sectionKey, int layer, long[] destination) {
        checkLayer(layer); if (destination.length < PATCHES_PER_SECTION) throw new IllegalArgumentException("target must hold eight patch handles");
        // This goes through the slot variant, so it returns 0 until all eight patches are built,
        // unlike hasLayer.
        int slot = findSlot(sectionKey); return slot < 0 ? 0 : collectLayerHandlesAtSlot(slot, layer, destination);
    }

    public int collectAllHandles(long sectionKey, long[] destination) {
        if (destination.length < HANDLES_PER_SECTION) throw new IllegalArgumentException("target is too small");
        int slot = findSlot(sectionKey); if (slot < 0) return 0;
        int count = 0, base = slot * HANDLES_PER_SECTION;
        // Copies in patch-major order, regardless of built state.
        for (int index = 0; index < HANDLES_PER_SECTION; index++) { long handle = handles[base + index]; if (handle != NO_HANDLE) destination[count++] = handle; }
        return count;
    }

    public boolean remove(long sectionKey) {
        int hash = findHashIndex(sectionKey); if (hash < 0) return false;
        // The cell is tombstoned rather than emptied so that probe chains running through it stay
        // intact.
        int slot = hashValues[hash] - 1; hashValues[hash] = 0; hashOccupancy[hash] = TOMBSTONE;
        int base = slot * HANDLES_PER_SECTION; Arrays.fill(handles, base, base + HANDLES_PER_SECTION, NO_HANDLE);
        sectionKeys[slot] = 0L; generations[slot] = 0L; builtPatchMasks[slot] = 0; nonEmptyPatchMasks[slot] = 0; nonEmptyLayerMasks[slot] = 0; translucentPatchMasks[slot] = 0; slotOccupied[slot] = false;
        // The freed slot goes on top of the stack and is the next one handed out.
        freeSlots[freeSlotCount++] = slot; sectionCount--; return true;
    }

    public int sectionCount() { return sectionCount; }
    public int epoch() { return epoch; }

    public void clear() {
        Arrays.fill(hashOccupancy, EMPTY); Arrays.fill(hashValues, 0); Arrays.fill(slotOccupied, false); Arrays.fill(sectionKeys, 0L); Arrays.fill(generations, 0L);
        Arrays.fill(builtPatchMasks, 0); Arrays.fill(nonEmptyPatchMasks, 0); Arrays.fill(nonEmptyLayerMasks, 0); Arrays.fill(translucentPatchMasks, 0); Arrays.fill(handles, NO_HANDLE);
        // When epoch overflows, it restarts at 1 so it never becomes zero or negative.
        sectionCount = 0; resetFreeSlots(); if (++epoch <= 0) epoch = 1;
    }

    private void refreshNonEmptyLayerBit(int slot, int layer) {
        boolean present = false; int index = slot * HANDLES_PER_SECTION + layer;
        for (int patch = 0; patch < PATCHES_PER_SECTION; patch++) { if (handles[index] != NO_HANDLE) { present = true; break; } index += LAYER_COUNT; }
        if (present) nonEmptyLayerMasks[slot] |= 1 << layer; else nonEmptyLayerMasks[slot] &= ~(1 << layer);
    }

    private void refreshNonEmptyBit(int slot, int patch) {
        // Layer SOLID is 0, so this is the patch's base; a patch's eight layers sit side by side.
        int base = handleIndex(slot, patch, SOLID), present = 0;
        for (int layer = 0; layer < LAYER_COUNT; layer++) if (handles[base + layer] != NO_HANDLE) { present = 1; break; }
        if (present != 0) nonEmptyPatchMasks[slot] |= 1 << patch; else nonEmptyPatchMasks[slot] &= ~(1 << patch);
    }

    private int findOrInsert(long key) {
        int hash = findHashIndex(key); if (hash >= 0) return hashValues[hash] - 1;
        // A full table fails fast, before any probing.
        if (sectionCount >= maxSections || freeSlotCount == 0) return -1;
        int index = mix(key) & tableMask, tombstone = -1;
        for (int probe = 0; probe <= tableMask; probe++) {
            // findHashIndex has already shown the key is absent. The first tombstone on the chain
            // is reused to keep chains short.
            byte state = hashOccupancy[index]; if (state == EMPTY) return initializeEntry(tombstone >= 0 ? tombstone : index, key);
            if (state == TOMBSTONE && tombstone < 0) tombstone = index;
            index = (index + 1) & tableMask;
        }
        // If the loop wraps with no EMPTY cell, it falls back to a seen tombstone, or fails if
        // there is none.
        return tombstone >= 0 ? initializeEntry(tombstone, key) : -1;
    }

    private int initializeEntry(int hashIndex, long key) {
        // resetFreeSlots fills the stack in descending order, so the first insert after
        // construction or clear gets slot 0.
        int slot = freeSlots[--freeSlotCount]; hashOccupancy[hashIndex] = OCCUPIED; hashKeys[hashIndex] = key; hashValues[hashIndex] = slot + 1;
        slotOccupied[slot] = true; sectionKeys[slot] = key; generations[slot] = 0L; builtPatchMasks[slot] = 0; nonEmptyPatchMasks[slot] = 0; nonEmptyLayerMasks[slot] = 0; translucentPatchMasks[slot] = 0;
        int base = slot * HANDLES_PER_SECTION; Arrays.fill(handles, base, base + HANDLES_PER_SECTION, NO_HANDLE); sectionCount++; return slot;
    }

    private int findSlot(long key) { int hash = findHashIndex(key); return hash < 0 ? -1 : hashValues[hash] - 1; }

    private int findHashIndex(long key) {
        int index = mix(key) & tableMask;
        for (int probe = 0; probe <= tableMask; probe++) {
            // An EMPTY cell ends the chain; tombstones and other keys are stepped over.
            byte state = hashOccupancy[index]; if (state == EMPTY) return -1;
            if (state == OCCUPIED && hashKeys[index] == key) return index; index = (index + 1) & tableMask;
        }
        return -1;
    }

    private boolean occupiedSlot(int slot) {
        // The bounds check turns an out-of-range cached slot into false instead of an exception.
        return slot >= 0 && slot < maxSections && slotOccupied[slot];
    }

    private void resetFreeSlots() { freeSlotCount = maxSections; for (int slot = 0; slot < maxSections; slot++) freeSlots[slot] = maxSections - slot - 1; }
    private static int handleIndex(int slot, int patch, int layer) { return slot * HANDLES_PER_SECTION + patch * LAYER_COUNT + layer; }
    private static void checkPatch(int patch) { if (patch < 0 || patch >= PATCHES_PER_SECTION) throw new IllegalArgumentException("microregion must be in [0, 7]"); }
    private static void checkLayer(int layer) { if (layer < 0 || layer >= LAYER_COUNT) throw new IllegalArgumentException("layer must be in [0, 7]"); }
    /**
     * Folds all 64 key bits into the 32-bit result, so keys that differ only in high bits still
     * spread across the table.
     */
    private static int mix(long value) { value ^= value >>> 33; value *= 0xff51afd7ed558ccdL; value ^= value >>> 33; value *= 0xc4ceb9fe1a85ec53L; return (int) (value ^ (value >>> 33)); }
}
