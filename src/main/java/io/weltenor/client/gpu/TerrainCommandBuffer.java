/*
 * Collects packed allocation handles into one growable long array per page for a frame. It tracks
 * per-page counts, a total size, and an int bitmask of the pages that got at least one handle.
 * Both append methods silently drop the invalid handle and out-of-range pages. reset clears only
 * the pages set in the mask and records the largest size seen. Readers walk the pageMask bits,
 * then call pageCount and handleAt for each page.
 */
package io.weltenor.client.gpu;

import java.util.Arrays;

/** Per-page lists of packed allocation handles queued for drawing. */
public final class TerrainCommandBuffer {
    private static final int INITIAL_CAPACITY = 64 * 1024;
    private final long[][] pageHandles;
    private final int[] pageCounts;
    private int size;
    private int highWaterMark;
    private int pageMask;

    public TerrainCommandBuffer(int maxPages) {
        // The cap of 32 keeps every page index inside the int pageMask.
        if (maxPages <= 0 || maxPages > 32) {
            throw new IllegalArgumentException("maxPages must be in [1, 32]");
        }
        this.pageHandles = new long[maxPages][];
        this.pageCounts = new int[maxPages];
        // 64K handles are split across pages, with at least 8192 per page. For example, 4 pages
        // get 16384 each, and 32 pages get 2048, raised to 8192.
        int initialPerPage = Math.max(8 * 1024, (INITIAL_CAPACITY + maxPages - 1) / maxPages);
        for (int page = 0; page < maxPages; page++) {
            pageHandles[page] = new long[initialPerPage];
        }
    }

    public void reset() {
        if (size > highWaterMark) highWaterMark = size;
        int mask = pageMask;
        // Visits only pages used since the last reset: mask &= mask - 1 drops the lowest set bit.
        // Mask 0b1010 clears page 1, then page 3.
        while (mask != 0) {
            int page = Integer.numberOfTrailingZeros(mask);
            mask &= mask - 1;
            pageCounts[page] = 0;
        }
        pageMask = 0;
        size = 0;
    }

    public void append(long handle, int page) {
        if (handle == PagedGpuRegionAllocator.INVALID_HANDLE || page < 0 || page >= pageHandles.length) return;
        appendValid(handle, page);
    }

    public void appendPacked(long handle) {
        // Same decoding as PagedGpuRegionAllocator.pageIndex, so the zero handle gives page -1.
        int page = ((((int) handle) >>> 24) & 0xFF) - 1;
        if (handle == PagedGpuRegionAllocator.INVALID_HANDLE || page < 0 || page >= pageHandles.length) return;
        appendValid(handle, page);
    }

    /** Caller must already have verified a non-sentinel handle with a valid zero-based page. */
    private void appendValid(long handle, int page) {
        int count = pageCounts[page];
        long[] handles = pageHandles[page];
        if (count == handles.length) {
            handles = grow(handles, count + 1);
            pageHandles[page] = handles;
        }
        handles[count] = handle;
        pageCounts[page] = count + 1;
        // The bit is set by a page's first handle since reset.
        if (count == 0) pageMask |= 1 << page;
        size++;
    }

    public int size() { return size; }
    /**
     * Includes the current frame's size, which reset has not recorded yet.
     */
    public int highWaterMark() { return Math.max(highWaterMark, size); }
    public int pageMask() { return pageMask; }
    public int pageCount(int page) { return pageCounts[page]; }
    public long handleAt(int page, int index) { return pageHandles[page][index]; }

    private static long[] grow(long[] source, int required) {
        int capacity = source.length;
        while (capacity < required) {
            // Grows by half, 8192 to 12288. If capacity stops increasing (0 or 1, or int
            // overflow), it jumps straight to required.
            int grown = capacity + (capacity >> 1);
            if (grown <= capacity) { capacity = required; break; }
            capacity = grown;
        }
        return Arrays.copyOf(source, capacity);
    }
}
