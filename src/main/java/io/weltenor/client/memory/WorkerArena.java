/*
 * Hands out offsets into three reusable arrays of bytes, ints and longs, each with its own cursor
 * that only moves forward until reset. Each allocate call validates its arguments and computes the
 * end offset with overflow checks against MAX_ARRAY_SIZE. It then grows the backing array if
 * needed, advances the cursor and returns the start offset. Growth replaces the array, so callers
 * must fetch it again after any allocation. reset rewinds all three cursors but does not shrink or
 * clear the arrays.
 */
package io.weltenor.client.memory;

/** Grow-only arena; capacity is retained and reset by cursor. */
public final class WorkerArena {
    private static final int DEFAULT_BYTES = 1 << 16;
    private static final int DEFAULT_INTS = 1 << 12;
    private static final int DEFAULT_LONGS = 1 << 7;
    /**
     * Upper bound for every end offset, aligned offset and grown capacity in this arena.
     */
    private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

    private byte[] bytes;
    private int[] ints;
    private long[] longs;
    private int byteCursor;
    private int intCursor;
    private int longCursor;
    /**
     * Counts reallocations of all three arrays since construction; reset leaves it unchanged.
     */
    private int growthEvents;

    public WorkerArena() {
        this(DEFAULT_BYTES, DEFAULT_INTS);
    }

    public WorkerArena(int initialBytes, int initialInts) {
        if (initialBytes < 0 || initialInts < 0) throw new IllegalArgumentException("negative arena capacity");
        bytes = new byte[initialBytes];
        ints = new int[initialInts];
        // The long array always starts at DEFAULT_LONGS, whatever the arguments are; zero for the
        // other two is allowed, and their first allocation grows them to at least 16.
        longs = new long[DEFAULT_LONGS];
    }

    public int allocateBytes(int length, int align) {
        // align() rounds with a bit mask, so alignment must be a positive power of two.
        if (length < 0 || align <= 0 || Integer.bitCount(align) != 1) throw new IllegalArgumentException("invalid byte allocation");
        // Example: with byteCursor 5, align 8 and length 4, the offset is 8 and the end is 12,
        // leaving bytes 5 to 7 as padding.
        int offset = align(byteCursor, align); int end = checkedEnd(offset, length); ensureByteCapacity(end); byteCursor = end; return offset;
    }

    public int allocateInts(int length) {
        if (length < 0) throw new IllegalArgumentException("negative int allocation");
        int offset = intCursor; int end = checkedEnd(offset, length); ensureIntCapacity(end); intCursor = end; return offset;
    }

    public int allocateLongs(int length) {
        if (length < 0) throw new IllegalArgumentException("negative long allocation");
        int offset = longCursor; int end = checkedEnd(offset, length); ensureLongCapacity(end); longCursor = end; return offset;
    }

    public long[] longs() { return longs; }
    public int usedLongs() { return longCursor; }
    public int longCapacity() { return longs.length; }

    public byte[] bytes() { return bytes; }
    public int[] ints() { return ints; }
    public int usedBytes() { return byteCursor; }
    public int usedInts() { return intCursor; }
    public int byteCapacity() { return bytes.length; }
    public int intCapacity() { return ints.length; }
    public int growthEvents() { return growthEvents; }

    /**
     * Arrays keep their capacity and their earlier contents, so the next allocations see old data.
     */
    public void reset() { byteCursor = 0; intCursor = 0; longCursor = 0; }

    private void ensureByteCapacity(int required) {
        if (required <= bytes.length) return;
        // The cursor still holds the old end here, so only the live prefix is copied; the new
        // region starts zeroed.
        byte[] next = new byte[grow(bytes.length, required)]; System.arraycopy(bytes, 0, next, 0, byteCursor); bytes = next; growthEvents++;
    }

    private void ensureIntCapacity(int required) {
        if (required <= ints.length) return;
        int[] next = new int[grow(ints.length, required)]; System.arraycopy(ints, 0, next, 0, intCursor); ints = next; growthEvents++;
    }

    private void ensureLongCapacity(int required) {
        if (required <= longs.length) return;
        long[] next = new long[grow(longs.length, required)]; System.arraycopy(longs, 0, next, 0, longCursor); longs = next; growthEvents++;
    }

    private static int grow(int current, int required) {
        // The math is done in long, so a current size near the limit cannot wrap. Example: current
        // 100 and required 120 give 100+50+1 = 151; current 0 gives the floor of 16.
        long grown = Math.max(required, Math.max(16L, current + (current >> 1) + 1L));
        if (grown > MAX_ARRAY_SIZE) {
            // If 1.5x growth overshoots but the request itself fits, capacity is clamped to the
            // maximum instead of failing.
            if (required > MAX_ARRAY_SIZE) throw new OutOfMemoryError("arena allocation exceeds maximum array size");
            return MAX_ARRAY_SIZE;
        }
        return (int) grown;
    }

    private static int checkedEnd(int offset, int length) {
        // Widening to long keeps offset plus length from wrapping negative before the check.
        long end = (long) offset + length; if (end > MAX_ARRAY_SIZE) throw new OutOfMemoryError("arena allocation overflow"); return (int) end;
    }

    private static int align(int offset, int align) {
        // Example: offset 13 with align 8 gives (13+7) & -8 = 16.
        long aligned = ((long) offset + align - 1L) & -(long) align;
        if (aligned > MAX_ARRAY_SIZE) throw new OutOfMemoryError("arena alignment overflow");
        return (int) aligned;
    }
}
