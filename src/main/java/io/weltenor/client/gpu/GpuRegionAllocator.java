/*
 * Suballocates byte ranges from a linear address space and hands out 64-bit handles that pack a
 * per-slot generation in the high 32 bits and the slot index plus one in the low 32 bits. Free
 * space is a list of ranges sorted by offset and merged with neighbours on insertion. allocate
 * picks, among the ranges that fit after alignment, the one with the fewest leftover bytes, and
 * free returns the bytes to that list. A slot's generation changes each time it is reused, so old
 * handles for that slot fail validation. The slot count is fixed at construction, while capacity
 * can only grow.
 */
package io.weltenor.client.gpu;

import java.util.Arrays;

public final class GpuRegionAllocator {
    /**
     * allocate never returns zero, because the low half is always slot + 1, which is at least 1.
     */
    public static final long INVALID_HANDLE = 0L;

    private final int maxAllocations;
    private final int[] offsets;
    private final int[] sizes;
    private final int[] generations;
    private final boolean[] used;
    /**
     * Stack of unused slot indices; its top is freeSlots[freeSlotCount - 1].
     */
    private final int[] freeSlots;
    private int freeSlotCount;
    /**
     * Parallel arrays of free ranges sorted by offset; only the first freeRangeCount entries are
     * meaningful.
     */
    private int[] freeOffsets;
    private int[] freeSizes;
    private int freeRangeCount;
    private int capacity;
    private int allocatedBytes;

    public GpuRegionAllocator(int capacity, int maxAllocations) {
        if (capacity < 0 || maxAllocations < 1) {
            throw new IllegalArgumentException("invalid allocator capacity");
        }
        this.capacity = capacity;
        this.maxAllocations = maxAllocations;
        this.offsets = new int[maxAllocations];
        this.sizes = new int[maxAllocations];
        this.generations = new int[maxAllocations];
        this.used = new boolean[maxAllocations];
        this.freeSlots = new int[maxAllocations];
        for (int index = 0; index < maxAllocations; index++) {
            // Filled in reverse so that slot 0 is on top and the first allocations take slots 0,
            // 1, 2 in order.
            freeSlots[index] = maxAllocations - 1 - index;
        }
        this.freeSlotCount = maxAllocations;
        // Starts with between 8 and 64 entries and grows on demand through
        // ensureFreeRangeCapacity.
        this.freeOffsets = new int[Math.max(8, Math.min(64, maxAllocations + 1))];
        this.freeSizes = new int[freeOffsets.length];
        // With zero capacity the free list starts empty, so every allocate fails until grow adds
        // space.
        if (capacity > 0) {
            freeOffsets[0] = 0;
            freeSizes[0] = capacity;
            freeRangeCount = 1;
        }
    }

    public long allocate(int size, int alignment) {
        // Alignment must be a power of two, because align uses -alignment as a mask of its high
        // bits.
        if (size <= 0 || alignment <= 0 || Integer.bitCount(alignment) != 1) {
            throw new IllegalArgumentException("invalid allocation request");
        }
        if (freeSlotCount == 0) {
            return INVALID_HANDLE;
        }

        int selectedRange = -1;
        int selectedOffset = 0;
        int selectedWaste = Integer.MAX_VALUE;
        // Fast path for 32-byte alignment with a size that is a multiple of 32; leading is the
        // padding to the next multiple of 32, so base 40 gives leading 24 and offset 64.
        if (alignment == 32 && (size & 31) == 0) {
            for (int range = 0; range < freeRangeCount; range++) {
                int base = freeOffsets[range];
                int leading = (-base) & 31;
                int available = freeSizes[range];
                if (available < leading || available - leading < size) {
                    continue;
                }
                // Waste counts every leftover byte in the range, padding included; the first range
                // with the least waste wins, and an exact fit ends the scan.
                int waste = available - size;
                if (waste < selectedWaste) {
                    selectedRange = range;
                    selectedOffset = base + leading;
                    selectedWaste = waste;
                    if (waste == 0) {
                        break;
                    }
                }
            }
        } else {
            for (int range = 0; range < freeRangeCount; range++) {
                int aligned = align(freeOffsets[range], alignment);
                // Computed in long so aligned + size cannot overflow; an aligned offset clamped to
                // Integer.MAX_VALUE fails this check for any positive size.
                long end = (long) aligned + size;
                if (end > (long) freeOffsets[range] + freeSizes[range]) {
                    continue;
                }
                int waste = freeSizes[range] - size;
                if (waste < selectedWaste) {
                    selectedRange = range;
                    selectedOffset = aligned;
                    selectedWaste = waste;
                    if (waste == 0) {
                        break;
                    }
                }
            }
        }
        if (selectedRange < 0) {
            return INVALID_HANDLE;
        }

        consumeRange(selectedRange, selectedOffset, size);
        int slot = freeSlots[--freeSlotCount];
        used[slot] = true;
        offsets[slot] = selectedOffset;
        sizes[slot] = size;
        // A fresh slot starts at generation 1 and a wrap from MAX_VALUE goes to 1, so a live
        // generation is never zero.
        generations[slot] = generations[slot] == Integer.MAX_VALUE ? 1 : generations[slot] + 1;
        allocatedBytes += size;
        // Slot 0 on its first use, with generation 1, yields handle 0x0000_0001_0000_0001.
        return ((long) generations[slot] << 32) | (((long) slot + 1L) & 0xFFFF_FFFFL);
    }

    /**
     * Returns false without changing state for a zero, stale or out-of-range handle, so a second
     * free of the same handle is rejected.
     */
    public boolean free(long handle) {
        int slot = slot(handle);
        if (!valid(handle, slot)) {
            return false;
        }
        int offset = offsets[slot];
        int size = sizes[slot];
        used[slot] = false;
        offsets[slot] = 0;
        sizes[slot] = 0;
        allocatedBytes -= size;
        // Pushes the slot back on the stack, so the next allocate reuses the most recently freed
        // slot first.
        freeSlots[freeSlotCount++] = slot;
        // Merges with adjacent free ranges, so the freed bytes can serve larger requests later.
        insertFreeRange(offset, size);
        return true;
    }

    public int offset(long handle) {
        int slot = slot(handle);
        if (!valid(handle, slot)) {
            throw new IllegalArgumentException("stale or invalid GPU allocation handle");
        }
        return offsets[slot];
    }

    public int size(long handle) {
        int slot = slot(handle);
        if (!valid(handle, slot)) {
            throw new IllegalArgumentException("stale or invalid GPU allocation handle");
        }
        return sizes[slot];
    }

    public boolean isValid(long handle) {
        int slot = slot(handle);
        return valid(handle, slot);
    }

    public int slotIndex(long handle) {
        int slot = slot(handle);
        if (!valid(handle, slot)) {
            throw new IllegalArgumentException("stale or invalid GPU allocation handle");
        }
        return slot;
    }

    /**
     * Appends new address space at the end as a free range. Existing handles remain valid.
     */
    public void grow(int newCapacity) {
        if (newCapacity <= capacity) {
            throw new IllegalArgumentException("new capacity must be larger");
        }
        int additionalBytes = newCapacity - capacity;
        // The new tail starts at the old capacity and merges with any free range that ended there.
        insertFreeRange(capacity, additionalBytes);
        capacity = newCapacity;
    }

    public int capacity() {
        return capacity;
    }

    public int allocatedBytes() {
        return allocatedBytes;
    }

    public int freeBytes() {
        // Counts all free bytes, including alignment gaps and fragments; largestFreeRange reports
        // the biggest contiguous one.
        return capacity - allocatedBytes;
    }

    public int largestFreeRange() {
        int largest = 0;
        for (int index = 0; index < freeRangeCount; index++) {
            largest = Math.max(largest, freeSizes[index]);
        }
        return largest;
    }

    public int freeRangeCount() {
        return freeRangeCount;
    }

    public int allocationCount() {
        return maxAllocations - freeSlotCount;
    }

    /**
     * Reads the stored offset for a slot index without checking a handle or the used flag.
     */
    int offsetAtLiveSlot(int slot) {
        return offsets[slot];
    }

    /**
     * Generations are kept, so handles issued before clear fail validation, both now and after
     * their slots are reused.
     */
    public void clear() {
        Arrays.fill(offsets, 0);
        Arrays.fill(sizes, 0);
        Arrays.fill(used, false);
        freeSlotCount = maxAllocations;
        for (int index = 0; index < maxAllocations; index++) {
            freeSlots[index] = maxAllocations - index - 1;
        }
        freeRangeCount = capacity > 0 ? 1 : 0;
        // With zero capacity the range count of 0 hides this entry.
        freeOffsets[0] = 0;
        freeSizes[0] = capacity;
        allocatedBytes = 0;
    }

    private void consumeRange(int range, int alignedOffset, int size) {
        int rangeOffset = freeOffsets[range];
        int rangeSize = freeSizes[range];
        int rangeEnd = rangeOffset + rangeSize;
        int allocationEnd = alignedOffset + size;
        int prefix = alignedOffset - rangeOffset;
        int suffix = rangeEnd - allocationEnd;
        // An allocation in the middle leaves two fragments: the prefix stays at this index and the
        // suffix is inserted after it, so range [0,100) with allocation [32,64) leaves [0,32) and
        // [64,100).
        if (prefix > 0 && suffix > 0) {
            freeOffsets[range] = rangeOffset;
            freeSizes[range] = prefix;
            insertFreeRange(allocationEnd, suffix);
        } else if (prefix > 0) {
            freeSizes[range] = prefix;
        } else if (suffix > 0) {
            freeOffsets[range] = allocationEnd;
            freeSizes[range] = suffix;
        } else {
            removeFreeRange(range);
        }
    }

    /**
     * The binary search finds the first range whose offset is not below the new one, which keeps
     * the arrays sorted by offset.
     */
    private void insertFreeRange(int offset, int size) {
        if (size <= 0) {
            return;
        }
        ensureFreeRangeCapacity(freeRangeCount + 1);
        int low = 0;
        int high = freeRangeCount;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (freeOffsets[middle] < offset) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        int insertion = low;
        if (insertion < freeRangeCount) {
            System.arraycopy(freeOffsets, insertion, freeOffsets, insertion + 1, freeRangeCount - insertion);
            System.arraycopy(freeSizes, insertion, freeSizes, insertion + 1, freeRangeCount - insertion);
        }
        freeOffsets[insertion] = offset;
        freeSizes[insertion] = size;
        freeRangeCount++;
        coalesceAround(insertion);
    }

    /**
     * Merges with the previous range first, then with the next one using the shifted index, so a
     * freed block between two free ranges ends up as one range.
     */
    private void coalesceAround(int index) {
        if (index > 0) {
            int previousEnd = freeOffsets[index - 1] + freeSizes[index - 1];
            if (previousEnd == freeOffsets[index]) {
                freeSizes[index - 1] += freeSizes[index];
                removeFreeRange(index);
                index--;
            }
        }
        if (index + 1 < freeRangeCount) {
            int end = freeOffsets[index] + freeSizes[index];
            if (end == freeOffsets[index + 1]) {
                freeSizes[index] += freeSizes[index + 1];
                removeFreeRange(index + 1);
            }
        }
    }

    private void removeFreeRange(int range) {
        int moved = freeRangeCount - range - 1;
        if (moved > 0) {
            System.arraycopy(freeOffsets, range + 1, freeOffsets, range, moved);
            System.arraycopy(freeSizes, range + 1, freeSizes, range, moved);
        }
        freeRangeCount--;
    }

    private void ensureFreeRangeCapacity(int required) {
        if (required <= freeOffsets.length) {
            return;
        }
        // Grows to about 1.5 times plus one, for example from 8 entries to 13.
        int next = Math.max(required, freeOffsets.length + (freeOffsets.length >> 1) + 1);
        freeOffsets = Arrays.copyOf(freeOffsets, next);
        freeSizes = Arrays.copyOf(freeSizes, next);
    }

    /**
     * A handle passes only if its slot is in range and in use, and its high half equals that
     * slot's current generation.
     */
    private boolean valid(long handle, int slot) {
        return handle != INVALID_HANDLE
                && slot >= 0
                && slot < maxAllocations
                && used[slot]
                && generations[slot] == (int) (handle >>> 32);
    }

    private static int slot(long handle) {
        long encoded = handle & 0xFFFF_FFFFL;
        // A low half of zero, as in INVALID_HANDLE, or one above Integer.MAX_VALUE maps to -1,
        // which valid rejects.
        if (encoded == 0L || encoded > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) encoded - 1;
    }

    private static int align(int value, int alignment) {
        // Rounds up to the next multiple, so value 40 with alignment 16 gives 48; a result beyond
        // int range is clamped.
        long aligned = ((long) value + alignment - 1L) & -alignment;
        if (aligned > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) aligned;
    }
}
