/*
 * Packs terrain vertex meshes into up to 16 fixed-size GPU vertex buffer pages, each with its own
 * vertex array object, and draws them using per-slot index counts and base vertices kept on the
 * CPU. An upload checks the payload's quad counts and gets an allocation from
 * PagedGpuRegionAllocator, preferring a locality page and, for anchored uploads, a page whose
 * anchor is near the section origin. It then shifts positions relative to that anchor, writes the
 * bytes and records metadata in the allocation's slot. Retired handles are queued with a serial,
 * and one GL fence covers all retirements sharing that serial; polling frees queued handles only
 * after their fence has signalled. A draw groups handles by a page bitmask, binds each page's
 * array object and issues either one multi-draw or one draw per patch against the shared
 * sequential QUADS index buffer.
 */
package io.weltenor.client.gpu;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import io.weltenor.client.metrics.WeltenorMetrics;
import io.weltenor.client.scheduler.SectionKey;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Arrays;

/**
 * Regional terrain store backed by large GL_ARRAY_BUFFER pages with CPU draw metadata.
 *
 * <p>Each BLOCK patch's index count and base vertex are packed into one long per allocation slot.
 */
public final class RegionalTerrainGpuStore {
    /**
     * Zero is the sentinel for "no mesh": upload returns it for empty input, and every public
     * method skips it instead of asking the allocator.
     */
    public static final long NO_MESH = 0L;

    private static final int GL_ARRAY_BUFFER = 0x8892;
    private static final int GL_DYNAMIC_DRAW = 0x88E8;
    /**
     * Each page is one 32 MiB buffer, so allocator offsets are byte offsets into it; 16 pages cap
     * the store at 512 MiB of vertices.
     */
    private static final int PAGE_BYTES = 32 * 1024 * 1024;
    /**
     * With 16 pages, draw can keep one bit per page in the low bits of an int mask.
     */
    private static final int MAX_PAGES = 16;
    /**
     * Each page's drawMetadata array has one long per allocator slot, so slot indices must stay
     * below this.
     */
    private static final int MAX_ALLOCATIONS_PER_PAGE = 32768;
    /**
     * Capacity of the fence ring; issueFence throws only if the ring is still full after polling
     * every signalled fence.
     */
    private static final int MAX_FENCES = 4096;
    /**
     * Capacity of the deferred-free ring; enqueueDeferredFree throws only if it is still full
     * after an unbounded poll.
     */
    private static final int MAX_DEFERRED_FREES = 512 * 1024;
    /** Deferred frees serviced per frame. */
    private static final int FRAME_DEFERRED_FREE_BUDGET = 512;
    /** Deferred frees serviced when an upload batch opens. */
    private static final int UPLOAD_DEFERRED_FREE_BUDGET = 256;
    private static final int PATCHES_PER_SECTION = 8;
    /**
     * Starting length of the multi-draw count, base-vertex and pointer buffers;
     * ensureMultiCommandCapacity grows them by half.
     */
    private static final int INITIAL_MULTI_COMMANDS = 65_536;
    /**
     * Largest per-axis distance, in blocks, between a section origin and the anchor of the page it
     * is placed on. For example, with anchor x 0, an origin at x 2048 fits but one at x 2064 does
     * not.
     */
    private static final int PAGE_ANCHOR_RADIUS_BLOCKS = 2048;
    /**
     * When the system property is set, the draw paths validate every handle and throw instead of
     * skipping bad ones.
     */
    private static final boolean DEBUG_GPU = Boolean.getBoolean("weltenor.debugGpu");
    /**
     * Bytes per BLOCK vertex, used as the payload stride, the allocation alignment and the divisor
     * that turns byte offsets into base vertices.
     */
    private static final int BLOCK_VERTEX_STRIDE = DefaultVertexFormat.f_85811_.m_86020_();
    /**
     * Byte offset of the three-float position inside each vertex, found once when the class loads.
     */
    private static final int BLOCK_POSITION_OFFSET = blockPositionOffset();

    private final PagedGpuRegionAllocator allocator = new PagedGpuRegionAllocator(PAGE_BYTES, MAX_PAGES, MAX_ALLOCATIONS_PER_PAGE);
    /**
     * GL buffer names per page; zero means the page has no buffer, either not yet created or
     * deleted by clear.
     */
    private final int[] vertexBufferIds = new int[MAX_PAGES];
    private final int[] arrayObjectIds = new int[MAX_PAGES];
    /**
     * Per page and slot, the packed index count (high 32 bits) and base vertex (low 32 bits); zero
     * means the slot has nothing to draw.
     */
    private final long[][] drawMetadata = new long[MAX_PAGES][];
    /**
     * Largest index count uploaded to the page since it was created or cleared; freeing never
     * lowers it.
     */
    private final int[] pageMaximumIndexCounts = new int[MAX_PAGES];
    /**
     * World block coordinates that anchored uploads on this page are stored relative to; valid
     * only while pageAnchored is set.
     */
    private final int[] pageAnchorX = new int[MAX_PAGES];
    private final int[] pageAnchorY = new int[MAX_PAGES];
    private final int[] pageAnchorZ = new int[MAX_PAGES];
    private final boolean[] pageAnchored = new boolean[MAX_PAGES];
    /**
     * Pages 0 to initializedPages - 1 have GL objects; pages are always created in order, so there
     * are no gaps.
     */
    private int initializedPages;

    /**
     * Ring of GL sync objects in submission order, read at fenceHead and written at fenceTail;
     * fenceSerials holds the serial each fence completes.
     */
    private final long[] fences = new long[MAX_FENCES];
    private final long[] fenceSerials = new long[MAX_FENCES];
    private int fenceHead;
    private int fenceTail;
    private int fenceCount;
    /**
     * Last serial handed out; zero is never issued, so zero can mean "no serial".
     */
    private long submissionSerial;
    /**
     * Highest serial whose fence has signalled; deferred frees at or below it can be released.
     */
    private long completedSerial;
    /**
     * Serial shared by every retirement since the last flush; zero when no fence is owed.
     */
    private long pendingFenceSerial;
    private boolean uploadBatchActive;

    /**
     * Ring of retired handles with their serials, freed in FIFO order by pollFences.
     */
    private final long[] deferredHandles = new long[MAX_DEFERRED_FREES];
    private final long[] deferredSerials = new long[MAX_DEFERRED_FREES];
    private int deferredHead;
    private int deferredTail;
    private int deferredCount;

    /**
     * Native-order scratch buffers that hold the current page's draw commands; entries are written
     * by absolute index.
     */
    private IntBuffer multiCounts;
    private IntBuffer multiBaseVertices;
    private Object multiPointers;
    private int multiCommandCapacity;
    private boolean initialized;
    /**
     * Page whose array object is believed bound for drawing; -1 forces the next draw to rebind it.
     */
    private int boundPage = -1;
    /**
     * Page whose buffer is believed bound to GL_ARRAY_BUFFER for uploads; -1 forces a rebind.
     */
    private int uploadBoundPage = -1;
    /**
     * Largest index count among the commands just prepared; drawPreparedPage sizes the sequential
     * index buffer from it.
     */
    private int preparedMaximumIndexCount;

    /**
     * Only CPU-side buffers are allocated here; GL pages are created later, by prewarmWorldEntry
     * or the first upload that needs them.
     */
    public RegionalTerrainGpuStore() {
        multiCounts = directInts(INITIAL_MULTI_COMMANDS);
        multiBaseVertices = directInts(INITIAL_MULTI_COMMANDS);
        multiPointers = allocateZeroedPointerBuffer(INITIAL_MULTI_COMMANDS);
        multiCommandCapacity = INITIAL_MULTI_COMMANDS;
    }

    public boolean supported() {
        return LwjglBufferBridge.available();
    }

    /**
     * Initializes the store and creates the first GPU page ahead of world entry.
     */
    public void prewarmWorldEntry() {
        RenderSystem.assertOnRenderThread();
        if (!supported()) {
            return;
        }
        // Creating page 0 now moves the first 32 MiB buffer allocation out of the first terrain
        // upload.
        ensureInitialized();
        ensurePageInitialized(0);
    }

    /**
     * Flushes the pending retirement fence and services completed retirements under a bounded per-frame budget.
     */
    public void beginFrameMaintenance() {
        RenderSystem.assertOnRenderThread();
        if (!initialized) {
            return;
        }
        // The previous batch's fence is issued before polling, so its retirements can be freed on
        // a later frame once the fence signals.
        flushPendingFence();
        pollFences(FRAME_DEFERRED_FREE_BUDGET);
    }

    /**
     * Opens an upload batch, first freeing a bounded number of completed retirements.
     */
    public void beginUploadBatch() {
        RenderSystem.assertOnRenderThread();
        // Batches cannot nest; endUploadBatch must close the current batch first.
        if (uploadBatchActive) {
            throw new IllegalStateException("regional terrain upload batch already active");
        }
        // Polling is skipped until the store has been initialized.
        if (initialized) {
            pollFences(UPLOAD_DEFERRED_FREE_BUDGET);
        }
        uploadBatchActive = true;
    }

    /**
     * Resets only the cached upload buffer binding; allocator, fence, and draw metadata state are kept.
     */
    public void beginPatchUpload() {
        RenderSystem.assertOnRenderThread();
        // Forces the next uploadBytes to rebind the page buffer, in case other code has changed
        // the GL_ARRAY_BUFFER binding.
        uploadBoundPage = -1;
    }

    /**
     * Closes the upload scope and converts one rendered batch's retirements into one completion fence.
     */
    public void endUploadBatch() {
        RenderSystem.assertOnRenderThread();
        if (!uploadBatchActive) {
            return;
        }
        uploadBatchActive = false;
        // All retirements made during the batch share one serial, so this issues a single fence
        // for them.
        flushPendingFence();
    }

    /**
     * Unanchored upload: no locality hint, positions are uploaded unchanged and any page may be
     * chosen.
     */
    public long upload(BufferBuilder.RenderedBuffer renderedBuffer) {
        return uploadLegacy(renderedBuffer, NO_MESH);
    }

    public long upload(BufferBuilder.RenderedBuffer renderedBuffer, long localityHandle) {
        return uploadLegacy(renderedBuffer, localityHandle);
    }

    /**
     * Anchored upload: positions are rebased onto the chosen page's anchor, which must lie within
     * PAGE_ANCHOR_RADIUS_BLOCKS of the section origin.
     */
    public long upload(BufferBuilder.RenderedBuffer renderedBuffer, long localityHandle, long sectionKey) {
        return uploadInternal(renderedBuffer, localityHandle, sectionKey, true);
    }

    private long uploadLegacy(BufferBuilder.RenderedBuffer renderedBuffer, long localityHandle) {
        return uploadInternal(renderedBuffer, localityHandle, 0L, false);
    }

    /**
     * Uploads a prepared terrain payload anchored at the given section; the payload is always released.
     */
    public long upload(TerrainMeshPayload payload, long localityHandle, long sectionKey) {
        RenderSystem.assertOnRenderThread();
        // Uploads can bind GL objects, for example while creating a page, so the cached draw
        // binding is dropped before any work.
        invalidateDrawBinding();
        if (payload == null) {
            return NO_MESH;
        }
        try {
            if (payload.empty()) {
                return NO_MESH;
            }
            return uploadRaw(payload.uploadBuffer(), payload.indexCount(), localityHandle, sectionKey, true);
        } finally {
            payload.release();
        }
    }

    private long uploadInternal(BufferBuilder.RenderedBuffer renderedBuffer, long localityHandle, long sectionKey,
            boolean anchoredUpload) {
        RenderSystem.assertOnRenderThread();
        invalidateDrawBinding();
        if (renderedBuffer == null) {
            return NO_MESH;
        }
        try {
            // Only one draw state is accepted: the BLOCK format, QUADS mode, one flag set and
            // another clear. Anything else throws, and the finally block still releases the
            // buffer.
            BufferBuilder.DrawState drawState = renderedBuffer.m_231198_();
            if (drawState.f_85733_() != DefaultVertexFormat.f_85811_
                    || drawState.f_85735_() != VertexFormat.Mode.QUADS
                    || !drawState.f_166800_() || drawState.f_166799_()) {
                throw new IllegalArgumentException("regional terrain received an unsupported draw state");
            }
            // Passes the vertex bytes and the draw state's index count on to the shared upload
            // path.
            return uploadRaw(renderedBuffer.m_231196_(), drawState.f_166797_(), localityHandle, sectionKey, anchoredUpload);
        } finally {
            renderedBuffer.m_231200_();
        }
    }

    private long uploadRaw(ByteBuffer vertices, int indexCount, long localityHandle, long sectionKey,
            boolean anchoredUpload) {
        ensureInitialized();
        // The payload size is taken from position to limit, not from capacity.
        int size = vertices.remaining();
        if (size == 0 || indexCount == 0) {
            return NO_MESH;
        }
        int stride = BLOCK_VERTEX_STRIDE;
        // Each quad is 4 vertices and 6 indices. For example, a payload of 8 × stride bytes is 2
        // quads and must report 12 indices.
        if (size % stride != 0 || indexCount != (size / stride / 4) * 6) {
            throw new IllegalArgumentException("regional terrain BLOCK/QUADS payload has inconsistent counts");
        }

        int pagesBefore = allocator.pageCount();
        // A locality handle is only a hint, and is ignored if it has been freed; -1 means no
        // preferred page.
        int localityPage = localityHandle == NO_MESH || !allocator.isValid(localityHandle)
                ? -1
                : allocator.pageIndex(localityHandle);
        // Section coordinates become block coordinates by shifting left by 4. For example, section
        // x 3 gives block 48, and x -2 gives -32.
        int originX = anchoredUpload ? SectionKey.x(sectionKey) << 4 : 0;
        int originY = anchoredUpload ? SectionKey.y(sectionKey) << 4 : 0;
        int originZ = anchoredUpload ? SectionKey.z(sectionKey) << 4 : 0;

        long handle = anchoredUpload
                ? allocateAnchored(size, stride, localityPage, originX, originY, originZ)
                : allocator.allocate(size, stride, localityPage);
        if (handle == NO_MESH) {
            // Before failing, completed fences are drained and every completed deferred free is
            // released with no budget, and then the allocation is tried once more.
            pollFences(Integer.MAX_VALUE);
            handle = anchoredUpload
                    ? allocateAnchored(size, stride, localityPage, originX, originY, originZ)
                    : allocator.allocate(size, stride, localityPage);
            if (handle == NO_MESH) {
                throw new IllegalStateException("regional terrain GPU pages exhausted");
            }
        }

        int page = allocator.pageIndex(handle);
        // A newly added page gets its GL buffer and array object here, together with any lower
        // pages that are still missing.
        ensurePageInitialized(page);
        if (allocator.pageCount() > pagesBefore) {
            WeltenorMetrics.allocatorGrowth();
        }
        int offset = allocator.offset(handle);
        // The base vertex is offset / stride, so an unaligned offset would draw shifted vertices;
        // the allocation is freed before throwing.
        if (offset % stride != 0) {
            allocator.free(handle);
            throw new IllegalStateException("regional vertex allocation lost BLOCK alignment");
        }
        // If rebasing, uploading or recording fails, the finally block frees the allocation so the
        // slot is not lost without metadata.
        boolean committed = false;
        try {
            if (anchoredUpload) {
                // Stored positions become relative to the page anchor. For example, anchor x 0 and
                // section origin x 48 add 48 to every x; a page newly anchored at this origin
                // gives a zero delta.
                rebaseSectionVertices(vertices, originX - pageAnchorX[page],
                        originY - pageAnchorY[page], originZ - pageAnchorZ[page]);
            }
            uploadBytes(vertices, page, offset);
            WeltenorMetrics.regionalUpload(size);
            int slot = allocator.slotIndexUnchecked(handle);
            // For example, offset 10 × stride gives base vertex 10, packed beneath the index
            // count.
            drawMetadata[page][slot] = packDrawMetadata(indexCount, offset / stride);
            // The page maximum only grows, so command draws can size the index buffer without
            // scanning.
            if (indexCount > pageMaximumIndexCounts[page]) {
                pageMaximumIndexCounts[page] = indexCount;
            }
            committed = true;
            return handle;
        } finally {
            if (!committed) {
                allocator.free(handle);
            }
        }
    }

    public void retire(long handle) {
        RenderSystem.assertOnRenderThread();
        if (handle == NO_MESH || !allocator.isValid(handle)) {
            return;
        }
        // The allocation stays live and drawable until the fence for this serial signals, because
        // already submitted draws may still read its bytes.
        enqueueDeferredFree(handle, retirementSerial());
    }

    /**
     * Retires handles under one shared retirement serial.
     *
     * <p>Valid handles are compacted to the front of the array in place.
     */
    public void retireBatch(long[] handles, int count) {
        RenderSystem.assertOnRenderThread();
        if (count <= 0) {
            return;
        }
        int validCount = 0;
        // Valid handles are compacted to the front, which overwrites the caller's array up to
        // validCount.
        for (int index = 0; index < count; index++) {
            long handle = handles[index];
            if (handle == NO_MESH || !allocator.isValid(handle)) {
                continue;
            }
            handles[validCount++] = handle;
        }
        if (validCount == 0) {
            return;
        }

        // A serial is taken only once at least one handle is valid, so an all-invalid batch does
        // not make a fence owed.
        long serial = retirementSerial();
        for (int index = 0; index < validCount; index++) {
            enqueueDeferredFree(handles[index], serial);
        }
    }

    /**
     * Call this whenever other rendering may have bound another vertex array object, so the next
     * draw rebinds its page.
     */
    public void invalidateDrawBinding() {
        boundPage = -1;
    }

    public boolean valid(long handle) {
        return handle != NO_MESH && allocator.isValid(handle);
    }

    public int draw(long[] handles, int count) {
        RenderSystem.assertOnRenderThread();
        if (count <= 0) {
            return 0;
        }
        ensureInitialized();
        // One bit per page; handles are then drawn page by page in ascending page order.
        int pageMask = 0;
        for (int index = 0; index < count; index++) {
            long handle = handles[index];
            if (handle == NO_MESH) {
                continue;
            }
            if (DEBUG_GPU && !allocator.isValid(handle)) {
                throw new IllegalStateException("stale regional mesh handle reached draw submission");
            }
            int page = allocator.pageIndex(handle);
            // Outside debug mode, handles on pages without GL objects are silently left out.
            if (page >= 0 && page < initializedPages) {
                pageMask |= 1 << page;
            } else if (DEBUG_GPU) {
                throw new IllegalStateException("regional mesh references an unavailable GPU page");
            }
        }

        int totalDrawCalls = 0;
        int totalPatches = 0;
        while (pageMask != 0) {
            // Takes the lowest set bit and clears it. For example, mask 0b1010 draws page 1 and
            // then page 3.
            int page = Integer.numberOfTrailingZeros(pageMask);
            pageMask &= pageMask - 1;
            // The whole handle array is rescanned for each page, keeping only that page's handles.
            int actualCount = preparePageDraw(handles, count, page);
            if (actualCount == 0) {
                continue;
            }
            totalPatches += actualCount;
            totalDrawCalls += drawPreparedPage(page, actualCount);
        }
        if (totalPatches > 0) {
            // The final argument is true when multi-draw merged several patches into fewer calls.
            WeltenorMetrics.regionalDraw(totalPatches, totalDrawCalls, totalDrawCalls < totalPatches);
        }
        return totalDrawCalls;
    }

    public int pageIndex(long handle) {
        return handle == NO_MESH ? -1 : allocator.pageIndex(handle);
    }

    /**
     * Draws a command buffer page by page, setting the chunk offset uniform to each page's anchor
     * relative to the camera.
     */
    public int drawCommands(TerrainCommandBuffer commands, Uniform chunkOffset, double cameraX,
            double cameraY, double cameraZ) {
        RenderSystem.assertOnRenderThread();
        if (commands.size() == 0) {
            return 0;
        }
        ensureInitialized();

        // The command buffer already groups handles by page, so no rescan is needed here.
        int pageMask = commands.pageMask();
        int totalDrawCalls = 0;
        int totalCommands = 0;
        while (pageMask != 0) {
            int page = Integer.numberOfTrailingZeros(pageMask);
            pageMask &= pageMask - 1;
            int expected = commands.pageCount(page);
            // Capacity is ensured first because preparePageCommands writes by absolute index
            // without checking.
            ensureMultiCommandCapacity(expected);
            int actual = preparePageCommands(commands, page);
            if (actual == 0) {
                continue;
            }
            // Command draws use one offset per page, which is only meaningful when the page's
            // vertices are relative to an anchor.
            if (!pageAnchored[page]) {
                throw new IllegalStateException("cross-section terrain command references an unanchored GPU page");
            }
            if (chunkOffset != null) {
                // The offset is the anchor relative to the camera, computed in double before
                // narrowing. For example, anchor x 1024 and camera x 1000.5 give 23.5.
                chunkOffset.m_5889_((float) (pageAnchorX[page] - cameraX),
                        (float) (pageAnchorY[page] - cameraY),
                        (float) (pageAnchorZ[page] - cameraZ));
                chunkOffset.m_85633_();
            }
            totalCommands += actual;
            totalDrawCalls += drawPreparedPage(page, actual);
        }
        if (totalCommands > 0) {
            WeltenorMetrics.regionalDraw(totalCommands, totalDrawCalls, totalDrawCalls < totalCommands);
        }
        return totalDrawCalls;
    }

    public int allocatedBytes() {
        return allocator.allocatedBytes();
    }

    public int freeRangeCount() {
        return allocator.freeRangeCount();
    }

    public int pendingFences() {
        // A serial that is owed but not yet issued counts as one pending fence.
        return fenceCount + (pendingFenceSerial == 0L ? 0 : 1);
    }

    public int pageCount() {
        return allocator.pageCount();
    }

    public void clear() {
        RenderSystem.assertOnRenderThread();
        // Dropping the pending serial and the batch flag lets the store start from scratch after a
        // reset.
        pendingFenceSerial = 0L;
        uploadBatchActive = false;
        // Walks the live part of the fence ring from fenceHead, wrapping past the end, and deletes
        // each sync object.
        for (int index = 0; index < fenceCount; index++) {
            int slot = fenceHead + index;
            if (slot >= fences.length) {
                slot -= fences.length;
            }
            LwjglBufferBridge.deleteSync(fences[slot]);
        }
        fenceHead = 0;
        fenceTail = 0;
        fenceCount = 0;
        // Queued frees are discarded rather than freed one by one, since allocator.clear resets
        // every allocation.
        deferredHead = 0;
        deferredTail = 0;
        deferredCount = 0;
        // Marking every issued serial as complete keeps old serials from blocking;
        // submissionSerial is kept, so new serials still increase.
        completedSerial = submissionSerial;
        allocator.clear();
        Arrays.fill(pageAnchored, false);
        Arrays.fill(pageMaximumIndexCounts, 0);
        invalidateDrawBinding();
        uploadBoundPage = -1;
        // GL buffers and array objects are deleted, and the next upload recreates pages starting
        // from page 0.
        if (initialized) {
            for (int page = 0; page < initializedPages; page++) {
                if (vertexBufferIds[page] != 0) {
                    GlStateManager._glDeleteBuffers(vertexBufferIds[page]);
                    vertexBufferIds[page] = 0;
                }
                if (arrayObjectIds[page] != 0) {
                    GlStateManager._glDeleteVertexArrays(arrayObjectIds[page]);
                    arrayObjectIds[page] = 0;
                }
                drawMetadata[page] = null;
            }
            initializedPages = 0;
            initialized = false;
        }
    }

    /**
     * Collects the index counts and base vertices of the handles that live on one page.
     */
    private int preparePageDraw(long[] handles, int count, int page) {
        // Capacity for count entries, since every handle might be on this page.
        ensureMultiCommandCapacity(count);
        int actualCount = 0;
        int maximumIndexCount = 0;
        multiCounts.clear();
        multiBaseVertices.clear();
        for (int index = 0; index < count; index++) {
            long handle = handles[index];
            if (handle == NO_MESH || allocator.pageIndex(handle) != page) {
                continue;
            }
            if (DEBUG_GPU && !allocator.isValid(handle)) {
                throw new IllegalStateException("stale regional mesh handle reached page preparation");
            }
            int slot = allocator.slotIndexUnchecked(handle);
            long metadata = drawMetadata[page][slot];
            // The high 32 bits hold the index count; zero means the slot was freed or never
            // filled, so the handle is skipped.
            int indexCount = (int) (metadata >>> 32);
            if (indexCount <= 0) {
                continue;
            }
            multiCounts.put(actualCount, indexCount);
            // The low 32 bits hold the base vertex.
            multiBaseVertices.put(actualCount, (int) metadata);
            maximumIndexCount = Math.max(maximumIndexCount, indexCount);
            actualCount++;
        }
        // Only the handles actually kept set the maximum, so the index buffer is sized to this
        // page's largest patch.
        preparedMaximumIndexCount = maximumIndexCount;
        return actualCount;
    }

    private int preparePageCommands(TerrainCommandBuffer commands, int page) {
        multiCounts.clear();
        multiBaseVertices.clear();
        int commandCount = commands.pageCount(page);
        for (int command = 0; command < commandCount; command++) {
            long handle = commands.handleAt(page, command);
            if (DEBUG_GPU && !allocator.isValid(handle)) {
                throw new IllegalStateException("stale regional mesh handle reached cross-section submission");
            }
            if (DEBUG_GPU && allocator.pageIndex(handle) != page) {
                throw new IllegalStateException("terrain command page does not match its packed handle");
            }
            int slot = allocator.slotIndexUnchecked(handle);
            long metadata = drawMetadata[page][slot];
            int indexCount = (int) (metadata >>> 32);
            if (DEBUG_GPU && indexCount <= 0) {
                throw new IllegalStateException("live terrain command lost its draw metadata");
            }
            // Commands are written at their own index, so every command must produce an entry.
            multiCounts.put(command, indexCount);
            multiBaseVertices.put(command, (int) metadata);
        }
        // Uses the page's all-time maximum instead of scanning, which covers every command on the
        // page.
        preparedMaximumIndexCount = pageMaximumIndexCounts[page];
        return commandCount;
    }

    private long allocateAnchored(int size, int alignment, int localityPage,
            int originX, int originY, int originZ) {
        // Tries pages in this order: the locality page, any other compatible page, any empty page
        // after re-anchoring it, then a new page; it returns NO_MESH if all fail.
        if (localityPage >= 0 && localityPage < allocator.pageCount()
                && anchorCompatible(localityPage, originX, originY, originZ)) {
            long handle = allocator.allocateOnPage(localityPage, size, alignment);
            if (handle != NO_MESH) {
                // An empty unanchored page takes this origin as its anchor; an anchored one keeps
                // its own.
                setPageAnchor(localityPage, originX, originY, originZ);
                return handle;
            }
        }
        int pages = allocator.pageCount();
        for (int page = 0; page < pages; page++) {
            if (page == localityPage || !anchorCompatible(page, originX, originY, originZ)) {
                continue;
            }
            long handle = allocator.allocateOnPage(page, size, alignment);
            if (handle != NO_MESH) {
                setPageAnchor(page, originX, originY, originZ);
                return handle;
            }
        }
        // An empty page may keep a stale anchor far away, so it is re-anchored at this origin
        // before allocating.
        for (int page = 0; page < pages; page++) {
            if (allocator.allocationCount(page) == 0) {
                setPageAnchor(page, originX, originY, originZ);
                long handle = allocator.allocateOnPage(page, size, alignment);
                if (handle != NO_MESH) {
                    return handle;
                }
            }
        }
        long handle = allocator.allocateNewPage(size, alignment);
        if (handle != NO_MESH) {
            // A new page is anchored at the origin of its first upload.
            setPageAnchor(allocator.pageIndex(handle), originX, originY, originZ);
        }
        return handle;
    }

    private boolean anchorCompatible(int page, int originX, int originY, int originZ) {
        // An unanchored page accepts anchored uploads only while empty, so pages holding
        // unanchored meshes are never mixed with anchored ones.
        if (!pageAnchored[page]) {
            return allocator.allocationCount(page) == 0;
        }
        // Widening to long keeps the subtraction from overflowing for coordinates far apart.
        return Math.abs((long) originX - pageAnchorX[page]) <= PAGE_ANCHOR_RADIUS_BLOCKS
                && Math.abs((long) originY - pageAnchorY[page]) <= PAGE_ANCHOR_RADIUS_BLOCKS
                && Math.abs((long) originZ - pageAnchorZ[page]) <= PAGE_ANCHOR_RADIUS_BLOCKS;
    }

    private void setPageAnchor(int page, int x, int y, int z) {
        // A page that is anchored and holds allocations keeps its anchor, so existing rebased
        // vertices stay correct.
        if (allocator.allocationCount(page) != 0 && pageAnchored[page]) {
            return;
        }
        pageAnchorX[page] = x;
        pageAnchorY[page] = y;
        pageAnchorZ[page] = z;
        pageAnchored[page] = true;
    }

    /**
     * Shifts section-local vertex positions so they are relative to the page anchor.
     */
    private static void rebaseSectionVertices(ByteBuffer vertices, int dx, int dy, int dz) {
        // A zero delta leaves every position unchanged, so the loop is skipped.
        if ((dx | dy | dz) == 0) {
            return;
        }
        int stride = BLOCK_VERTEX_STRIDE;
        if (stride <= 0 || vertices.remaining() % stride != 0) {
            throw new IllegalStateException("regional BLOCK vertex payload is not stride aligned");
        }
        ByteOrder previousOrder = vertices.order();
        // The buffer is read in native order, matching the layout GL reads; any other order is put
        // back afterwards.
        vertices.order(ByteOrder.nativeOrder());
        int start = vertices.position();
        int end = vertices.limit();
        // Absolute gets and puts leave the buffer position unchanged, so the whole range is still
        // uploaded afterwards.
        for (int base = start; base < end; base += stride) {
            int position = base + BLOCK_POSITION_OFFSET;
            // Adds the integer block delta to each float coordinate; sums stay exact while their
            // magnitude is below 2^24.
            vertices.putFloat(position, vertices.getFloat(position) + dx);
            vertices.putFloat(position + 4, vertices.getFloat(position + 4) + dy);
            vertices.putFloat(position + 8, vertices.getFloat(position + 8) + dz);
        }
        if (previousOrder != ByteOrder.nativeOrder()) {
            vertices.order(previousOrder);
        }
    }

    private static int blockPositionOffset() {
        VertexFormat format = DefaultVertexFormat.f_85811_;
        // The first element that passes the check must span 12 bytes, the three floats rewritten
        // by rebaseSectionVertices; otherwise the class fails to load.
        for (int index = 0; index < format.m_86023_().size(); index++) {
            if (!format.m_86023_().get(index).m_166970_()) {
                continue;
            }
            if (format.m_86023_().get(index).m_86050_() != 12) {
                break;
            }
            return format.getOffset(index);
        }
        throw new IllegalStateException("unexpected BLOCK position layout");
    }

    private void ensureMultiCommandCapacity(int required) {
        if (required <= multiCommandCapacity) {
            return;
        }
        int capacity = multiCommandCapacity;
        while (capacity < required) {
            // Grows by half each step. For example, 65536 becomes 98304 and then 147456 to hold
            // 100000; if the sum overflows, capacity jumps straight to required.
            int grown = capacity + (capacity >> 1);
            capacity = grown <= capacity ? required : grown;
        }
        // The old buffers are replaced and their contents are lost, so growth must happen before
        // commands are written.
        multiCounts = directInts(capacity);
        multiBaseVertices = directInts(capacity);
        multiPointers = allocateZeroedPointerBuffer(capacity);
        multiCommandCapacity = capacity;
        WeltenorMetrics.allocatorGrowth();
    }

    private static Object allocateZeroedPointerBuffer(int capacity) {
        Object pointers = LwjglBufferBridge.allocatePointerBuffer(capacity);
        // A null pointer buffer makes drawPreparedPage fall back to one draw per patch.
        if (pointers == null) {
            return null;
        }
        // Every pointer is a zero index offset: each command reads from the start of the
        // sequential index buffer, and its base vertex selects the mesh.
        for (int index = 0; index < capacity; index++) {
            LwjglBufferBridge.pointerPut(pointers, index, 0L);
        }
        return pointers;
    }

    private int drawPreparedPage(int page, int actualCount) {
        int maximumIndexCount = preparedMaximumIndexCount;
        // Consecutive draws on the same page skip rebinding the array object.
        if (boundPage != page) {
            BufferUploader.m_231208_();
            GlStateManager._glBindVertexArray(arrayObjectIds[page]);
            boundPage = page;
        }
        RenderSystem.AutoStorageIndexBuffer sequential =
                RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
        // The shared QUADS index buffer is resized when it cannot serve maximumIndexCount indices,
        // because every command starts at index 0.
        if (!sequential.m_221944_(maximumIndexCount)) {
            sequential.m_221946_(maximumIndexCount);
        }
        int indexType = sequential.m_157483_().f_166923_;

        // Multi-draw is used only for two or more commands when the entry point and pointer buffer
        // exist, and counts as one draw call.
        if (actualCount > 1 && LwjglBufferBridge.multiDrawAvailable() && multiPointers != null) {
            // Position and limit restrict the buffers to the commands just prepared.
            multiCounts.position(0).limit(actualCount);
            multiBaseVertices.position(0).limit(actualCount);
            LwjglBufferBridge.multiDrawElementsBaseVertex(VertexFormat.Mode.QUADS.f_166946_,
                    multiCounts, indexType, multiPointers, multiBaseVertices);
            return 1;
        }

        // Fallback path: one draw per patch, each starting at index offset 0 and using its own
        // base vertex.
        for (int index = 0; index < actualCount; index++) {
            LwjglBufferBridge.drawElementsBaseVertex(VertexFormat.Mode.QUADS.f_166946_,
                    multiCounts.get(index), indexType, 0L,
                    multiBaseVertices.get(index));
        }
        return actualCount;
    }

    private void ensureInitialized() {
        if (initialized) {
            return;
        }
        if (!supported()) {
            throw new IllegalStateException("OpenGL 3.2 regional terrain entry points are unavailable");
        }
        RenderSystem.assertOnRenderThread();
        initialized = true;
    }

    private void ensurePageInitialized(int page) {
        // Pages are created in index order up to and including page, so initializedPages stays
        // contiguous.
        while (initializedPages <= page) {
            // The counter is bumped before the GL work, so a failure leaves the page counted as
            // created.
            int target = initializedPages++;
            int vertexBuffer = GlStateManager._glGenBuffers();
            int arrayObject = GlStateManager._glGenVertexArrays();
            vertexBufferIds[target] = vertexBuffer;
            arrayObjectIds[target] = arrayObject;
            drawMetadata[target] = new long[MAX_ALLOCATIONS_PER_PAGE];
            pageMaximumIndexCounts[target] = 0;

            GlStateManager._glBindVertexArray(arrayObject);
            GlStateManager._glBindBuffer(GL_ARRAY_BUFFER, vertexBuffer);
            // Reserves the full page size without data; uploads later fill it with sub-data
            // writes.
            GlStateManager._glBufferData(GL_ARRAY_BUFFER, PAGE_BYTES, GL_DYNAMIC_DRAW);
            // Format and index buffer setup run while this page's array object and buffer are
            // bound; both bindings are then reset to 0.
            DefaultVertexFormat.f_85811_.m_166912_();
            RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS)
                    .m_221946_(24576);
            GlStateManager._glBindVertexArray(0);
            GlStateManager._glBindBuffer(GL_ARRAY_BUFFER, 0);
            // The array buffer is now unbound, so the upload binding cache is invalid.
            uploadBoundPage = -1;
        }
        invalidateDrawBinding();
    }

    private void uploadBytes(ByteBuffer vertices, int page, int destinationOffset) {
        if (uploadBoundPage != page) {
            GlStateManager._glBindBuffer(GL_ARRAY_BUFFER, vertexBufferIds[page]);
            uploadBoundPage = page;
        }
        // Writes the buffer's remaining bytes at the given byte offset in the bound page buffer.
        LwjglBufferBridge.bufferSubData(GL_ARRAY_BUFFER, destinationOffset, vertices);
    }

    private long retirementSerial() {
        // Reuses the owed serial, so every retirement until the next flush is covered by one
        // fence.
        if (pendingFenceSerial != 0L) {
            return pendingFenceSerial;
        }
        long serial = nextSerial();
        pendingFenceSerial = serial;
        return serial;
    }

    private void flushPendingFence() {
        if (pendingFenceSerial == 0L) {
            return;
        }
        issueFence(pendingFenceSerial);
        pendingFenceSerial = 0L;
    }

    private void pollFences(int deferredFreeBudget) {
        // Fences are checked in submission order, and polling stops at the first one that has not
        // signalled.
        while (fenceCount > 0) {
            long fence = fences[fenceHead];
            if (!LwjglBufferBridge.fenceSignalled(fence)) {
                break;
            }
            completedSerial = fenceSerials[fenceHead];
            LwjglBufferBridge.deleteSync(fence);
            fenceHead = nextFence(fenceHead);
            fenceCount--;
        }

        // A negative budget frees nothing; Integer.MAX_VALUE frees every completed entry.
        int budget = Math.max(0, deferredFreeBudget);
        for (int freed = 0; freed < budget
                && deferredCount > 0
                && deferredSerials[deferredHead] <= completedSerial;
                freed++) {
            long handle = deferredHandles[deferredHead];
            // Page and slot are decoded before the free, and the metadata is cleared only when the
            // allocator accepts the free.
            int page = allocator.pageIndex(handle);
            int slot = allocator.slotIndexUnchecked(handle);
            if (allocator.free(handle)) {
                drawMetadata[page][slot] = 0L;
            }
            deferredHead = nextDeferred(deferredHead);
            deferredCount--;
        }
    }

    private long nextSerial() {
        long next = submissionSerial + 1L;
        // Wraps past Long.MAX_VALUE to 1, skipping zero and negatives, because zero marks "no
        // pending serial".
        submissionSerial = next > 0L ? next : 1L;
        return submissionSerial;
    }

    private void issueFence(long serial) {
        if (fenceCount == fences.length) {
            // A full ring is drained of signalled fences before giving up.
            pollFences(Integer.MAX_VALUE);
            if (fenceCount == fences.length) {
                throw new IllegalStateException("regional terrain fence queue exhausted");
            }
        }
        fences[fenceTail] = LwjglBufferBridge.fenceSync();
        fenceSerials[fenceTail] = serial;
        fenceTail = nextFence(fenceTail);
        fenceCount++;
    }

    private void enqueueDeferredFree(long handle, long serial) {
        if (deferredCount == deferredHandles.length) {
            pollFences(Integer.MAX_VALUE);
            if (deferredCount == deferredHandles.length) {
                throw new IllegalStateException("regional terrain deferred-free queue exhausted");
            }
        }
        deferredHandles[deferredTail] = handle;
        deferredSerials[deferredTail] = serial;
        deferredTail = nextDeferred(deferredTail);
        deferredCount++;
    }

    private int nextFence(int index) {
        int next = index + 1;
        return next == fences.length ? 0 : next;
    }

    private int nextDeferred(int index) {
        int next = index + 1;
        return next == deferredHandles.length ? 0 : next;
    }

    private static IntBuffer directInts(int count) {
        // Native byte order, so the ints can be handed directly to the GL draw entry points.
        return ByteBuffer.allocateDirect(count * Integer.BYTES).order(ByteOrder.nativeOrder()).asIntBuffer();
    }

    private static long packDrawMetadata(int indexCount, int baseVertex) {
        // Masking keeps a negative base vertex from spilling into the high word. For example, 6
        // indices at base vertex 100 pack to 0x0000000600000064.
        return ((long) indexCount << 32) | ((long) baseVertex & 0xFFFF_FFFFL);
    }
}
