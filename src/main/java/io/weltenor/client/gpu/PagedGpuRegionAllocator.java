/*
 * Spreads allocations over up to maxPages equally sized pages, each run by its own
 * GpuRegionAllocator, and hands out one long handle per allocation. A handle keeps the page
 * allocator's upper 32 bits. Its low word holds page + 1 in bits 24–31 above a 24-bit slot, so
 * zero stays the invalid sentinel. allocate tries a locality page first, then every other open
 * page starting at the last successful one, and only then opens a new page. Pages dropped by
 * clear() keep their allocators for reuse, and every accessor decodes the page and forwards a
 * slot-only local handle to it.
 */
package io.weltenor.client.gpu;

/** Packed-handle allocator spread over several fixed-size pages. */
public final class PagedGpuRegionAllocator {
    public static final long INVALID_HANDLE = 0L;
    /**
     * The page field sits in bits 24–31 of the low word, and SLOT_MASK keeps bits 0–23.
     */
    private static final int PAGE_SHIFT = 24;
    private static final int PAGE_MASK = 0xFF;
    private static final int SLOT_MASK = 0x00FF_FFFF;

    private final int pageBytes;
    private final int maxPages;
    private final int maxAllocationsPerPage;
    private final GpuRegionAllocator[] pages;
    private int pageCount;
    /**
     * Page of the most recent successful allocation; the round-robin scan in allocate starts here.
     */
    private int preferredPage;

    public PagedGpuRegionAllocator(int pageBytes, int maxPages, int maxAllocationsPerPage) {
        // page + 1 must fit the 8-bit page field.
        if (pageBytes <= 0 || maxPages <= 0 || maxPages > 254) {
            throw new IllegalArgumentException("invalid page configuration");
        }
        // Slot values must fit the 24-bit field that pack keeps.
        if (maxAllocationsPerPage <= 0 || maxAllocationsPerPage >= SLOT_MASK) {
            throw new IllegalArgumentException("maxAllocationsPerPage exceeds packed handle capacity");
        }
        this.pageBytes = pageBytes;
        this.maxPages = maxPages;
        this.maxAllocationsPerPage = maxAllocationsPerPage;
        this.pages = new GpuRegionAllocator[maxPages];
    }

    public long allocate(int size, int alignment) {
        return allocate(size, alignment, -1);
    }

    /** Allocates only inside an already existing page. */
    public long allocateOnPage(int page, int size, int alignment) {
        // Never opens a page: if the given page is full, this returns INVALID_HANDLE.
        if (size <= 0 || size > pageBytes || page < 0 || page >= pageCount) return INVALID_HANDLE;
        long local = pages[page].allocate(size, alignment);
        if (local == GpuRegionAllocator.INVALID_HANDLE) return INVALID_HANDLE;
        preferredPage = page;
        return pack(page, local);
    }

    /** Opens a fresh page and allocates on it. */
    public long allocateNewPage(int size, int alignment) {
        if (size <= 0 || size > pageBytes || pageCount >= maxPages) return INVALID_HANDLE;
        // pageCount is raised first and lowered again if the fresh page cannot take the request.
        int page = pageCount++;
        GpuRegionAllocator allocator = pages[page];
        // An allocator left in the array from before clear() is cleared and reused rather than
        // created again.
        if (allocator == null) {
            allocator = new GpuRegionAllocator(pageBytes, maxAllocationsPerPage);
            pages[page] = allocator;
        } else {
            allocator.clear();
        }
        long local = allocator.allocate(size, alignment);
        if (local == GpuRegionAllocator.INVALID_HANDLE) { pageCount--; return INVALID_HANDLE; }
        preferredPage = page;
        return pack(page, local);
    }

    public long allocate(int size, int alignment, int localityPage) {
        if (size <= 0 || size > pageBytes) return INVALID_HANDLE;
        if (localityPage >= 0 && localityPage < pageCount) {
            long local = pages[localityPage].allocate(size, alignment);
            if (local != GpuRegionAllocator.INVALID_HANDLE) { preferredPage = localityPage; return pack(localityPage, local); }
        }
        if (pageCount > 0) {
            // Falls back to page 0 when preferredPage is not an open page.
            int start = preferredPage < pageCount ? preferredPage : 0;
            for (int offset = 0; offset < pageCount; offset++) {
                int page = start + offset;
                // Wraps around. With pageCount 4 and start 2, the scan visits pages 2, 3, 0, 1.
                if (page >= pageCount) page -= pageCount;
                // The locality page already failed above, so it is skipped.
                if (page == localityPage) continue;
                long local = pages[page].allocate(size, alignment);
                if (local != GpuRegionAllocator.INVALID_HANDLE) { preferredPage = page; return pack(page, local); }
            }
        }
        // Every open page refused the request and no page is left to open.
        if (pageCount >= maxPages) return INVALID_HANDLE;
        int page = pageCount++;
        GpuRegionAllocator allocator = pages[page];
        if (allocator == null) {
            allocator = new GpuRegionAllocator(pageBytes, maxAllocationsPerPage);
            pages[page] = allocator;
        } else {
            allocator.clear();
        }
        long local = allocator.allocate(size, alignment);
        if (local == GpuRegionAllocator.INVALID_HANDLE) { pageCount--; return INVALID_HANDLE; }
        preferredPage = page;
        return pack(page, local);
    }

    public boolean free(long handle) {
        int page = pageIndex(handle);
        // A handle whose page is not open gives false instead of throwing.
        if (page < 0 || page >= pageCount) return false;
        return pages[page].free(localHandle(handle));
    }

    /** True when the handle names an active page and its slot is still live there. */
    public boolean isValid(long handle) {
        int page = pageIndex(handle);
        return page >= 0 && page < pageCount && pages[page].isValid(localHandle(handle));
    }

    /** Zero-based page encoded in the handle, or -1 for the sentinel handle. */
    public int pageIndex(long handle) {
        // Only the low word matters. A low word of 0x0300_0005 has page field 3, so the index is
        // 2; the zero sentinel gives -1.
        int encoded = (int) handle;
        return ((encoded >>> PAGE_SHIFT) & PAGE_MASK) - 1;
    }

    /** Zero-based live slot index within {@link #pageIndex}. */
    public int slotIndex(long handle) {
        int page = requirePage(handle);
        return pages[page].slotIndex(localHandle(handle));
    }

    public int offset(long handle) {
        int page = requirePage(handle);
        return pages[page].offset(localHandle(handle));
    }

    public int size(long handle) {
        int page = requirePage(handle);
        return pages[page].size(localHandle(handle));
    }

    /** Skips validation; callers must already have checked the handle with {@link #isValid}. */
    public int slotIndexUnchecked(long handle) {
        // Reads the 24-bit slot field and subtracts one, without asking the page allocator.
        return ((int) handle & SLOT_MASK) - 1;
    }

    public int offsetUnchecked(int page, int slot) {
        // Neither page nor slot is range-checked here.
        return pages[page].offsetAtLiveSlot(slot);
    }

    public int pageCount() { return pageCount; }
    public int pageBytes() { return pageBytes; }
    public int maxPages() { return maxPages; }
    public int allocationCount(int page) { return page >= 0 && page < pageCount ? pages[page].allocationCount() : 0; }

    public int allocatedBytes() {
        int total = 0;
        for (int i = 0; i < pageCount; i++) total += pages[i].allocatedBytes();
        return total;
    }

    public int freeRangeCount() {
        int total = 0;
        for (int i = 0; i < pageCount; i++) total += pages[i].freeRangeCount();
        return total;
    }

    public int allocationCount() {
        int total = 0;
        for (int i = 0; i < pageCount; i++) total += pages[i].allocationCount();
        return total;
    }

    public void clear() {
        // Allocators stay in the array; allocate and allocateNewPage clear a reused one again
        // before use.
        for (int i = 0; i < pageCount; i++) pages[i].clear();
        pageCount = 0;
        preferredPage = 0;
    }

    private int requirePage(long handle) {
        int page = pageIndex(handle);
        // Throws on a handle whose page is closed or whose slot is no longer live.
        if (page < 0 || page >= pageCount || !pages[page].isValid(localHandle(handle))) {
            throw new IllegalArgumentException("stale or invalid paged GPU allocation handle");
        }
        return page;
    }

    private static long pack(int page, long localHandle) {
        // Keeps the upper 32 bits and the low 24 slot bits of the page allocator's handle, and
        // maps a zero slot to INVALID_HANDLE. For page 2 and slot 7 the low word becomes (3 << 24)
        // | 7, which is 0x0300_0007.
        long generation = localHandle & ~0xFFFF_FFFFL;
        int localSlot = (int) localHandle & SLOT_MASK;
        if (localSlot == 0) return INVALID_HANDLE;
        long low = ((long) (page + 1)) << PAGE_SHIFT | ((long) localSlot & SLOT_MASK);
        return generation | low;
    }

    private static long localHandle(long packedHandle) {
        // Clears the page field and keeps the upper 32 bits plus the slot, which is the form
        // passed to the page allocator.
        long generation = packedHandle & ~0xFFFF_FFFFL;
        long localSlot = packedHandle & SLOT_MASK;
        return generation | localSlot;
    }
}
