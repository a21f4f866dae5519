/*
 * Drives real meshing of a two-section level: the tests enter it through setLevel, render frames
 * until rebuilds settle, then read the runtime's private mesh table, GPU store and allocator by
 * reflection through ChunkPipelineTest.field. Vertex data is read back from the GL buffers,
 * shifted by each page's anchor and compared with the corners of expected cubes, while the two
 * metric sets count meshes, regions, uploads and draws. The runtime, scheduler and metrics are
 * shared singletons, so each test starts from the cleared state that reset leaves, and handles are
 * only inspected after settle has let the rebuilds finish.
 */
package io.weltenor.client;

import static io.weltenor.client.ChunkPipelineTest.chunks;
import static io.weltenor.client.ChunkPipelineTest.drainAll;
import static io.weltenor.client.ChunkPipelineTest.field;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import io.weltenor.client.gpu.PagedGpuRegionAllocator;
import io.weltenor.client.gpu.RegionalTerrainGpuStore;
import io.weltenor.client.gpu.TerrainCommandBuffer;
import io.weltenor.client.gpu.TerrainMeshPayload;
import io.weltenor.client.mesh.SectionMeshTable;
import io.weltenor.client.metrics.EngineMetrics;
import io.weltenor.client.metrics.WeltenorMetrics;
import io.weltenor.client.render.RenderChunkGenerationAccess;
import io.weltenor.client.scheduler.RuntimeSectionScheduler;
import io.weltenor.client.scheduler.SectionKey;
import io.weltenor.client.terrain.RegionalTerrainRuntime;
import io.weltenor.client.terrain.SectionBlockEntityCache;
import io.weltenor.client.visibility.SectionVisibilityCache;
import io.weltenor.client.visibility.SectionVisibilityResolver;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;

/** Section meshing, regional drawing, dirty regions and the world entry prewarm on real GL: rebuild tasks mesh sections onto the regional path, which draws them. */
class SectionMeshingTest {
    /**
     * Shared by every test; reset clears it so no handle or owned section survives from an earlier
     * test.
     */
    static final RegionalTerrainRuntime RUNTIME = RegionalTerrainRuntime.instance();
    /**
     * A and B sit side by side along x; the blocks placed at x 16 and beyond fall in B, as the
     * tests below read them.
     */
    static final long A = SectionKey.pack(0, 0, 0);
    static final long B = SectionKey.pack(1, 0, 0);
    Minecraft game;

    @BeforeEach
    void reset() {
        // The level is detached before the scheduler and runtime are cleared, and both metric sets
        // are enabled and zeroed, so every count a test asserts comes from that test alone.
        game = ChunkPipelineTest.game();
        game.setLevel(null);
        RuntimeSectionScheduler.instance().clear();
        RUNTIME.clear();
        WeltenorMetrics.setEnabled(true);
        WeltenorMetrics.reset();
        EngineMetrics.reset();
    }

    /** Two sections: A has stone at (1, 1, 1) and stained glass in its regions 0 and 1; B has stone in its region 4 and a fence in 3. */
    ClientLevel level() {
        ClientLevel level = new ClientLevel(game.levelRenderer, 2, 1, 1);
        level.m_46597_(new BlockPos(1, 1, 1), Blocks.STONE.m_49966_());
        level.m_46597_(new BlockPos(3, 3, 3), Blocks.STAINED_GLASS.m_49966_());
        level.m_46597_(new BlockPos(12, 3, 3), Blocks.STAINED_GLASS.m_49966_());
        level.m_46597_(new BlockPos(20, 5, 9), Blocks.STONE.m_49966_());
        level.m_46597_(new BlockPos(28, 12, 3), Blocks.FENCE.m_49966_());
        return level;
    }

    ClientLevel enter() {
        ClientLevel level = level();
        game.setLevel(level);
        // setLevel starts the world entry ramp, which caps uploads per frame; leaving it at once
        // lets the first build run unthrottled.
        WorldEntryController.leaveWorld();
        settle();
        return level;
    }

    /** Renders frames until no rebuild is queued, running or waiting for its uploads. */
    void settle() {
        // At most 5000 frames with a millisecond's pause each, so a stuck pipeline fails after a
        // few seconds rather than hanging.
        for (int frame = 0; frame < 5000; frame++) {
            game.runTick(true);
            // Both conditions are needed: the dispatcher's m_112732_ check alone would pass while
            // a scheduled rebuild is still running.
            if (game.chunkRenderDispatcher.m_112732_() && RuntimeSectionScheduler.instance().runningCount() == 0) {
                return;
            }
            // The pause gives the worker threads time to finish between frames.
            LockSupport.parkNanos(1_000_000L);
        }
        fail("the rebuilds did not settle");
    }

    static SectionMeshTable meshes() throws ReflectiveOperationException {
        return (SectionMeshTable) field(RUNTIME, "meshes");
    }

    static RegionalTerrainGpuStore gpu() throws ReflectiveOperationException {
        return (RegionalTerrainGpuStore) field(RUNTIME, "gpu");
    }

    static PagedGpuRegionAllocator allocator() throws ReflectiveOperationException {
        return (PagedGpuRegionAllocator) field(gpu(), "allocator");
    }

    /** The world positions of a handle's vertices: read back from its GPU page, plus the page's anchor. */
    static List<List<Integer>> positions(long handle) throws ReflectiveOperationException {
        PagedGpuRegionAllocator allocator = allocator();
        // A handle names a page and a byte range within it; only that range of the page's vertex
        // buffer is read.
        int page = allocator.pageIndex(handle);
        ByteBuffer bytes = BufferUtils.createByteBuffer(allocator.size(handle));
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, ((int[]) field(gpu(), "vertexBufferIds"))[page]);
        GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, allocator.offset(handle), bytes);
        // Unbinding keeps this readback from leaving GL state that later draws would pick up.
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        List<List<Integer>> positions = new ArrayList<>();
        // Each vertex takes 32 bytes, so a lone cube's 24 vertices make 768 bytes.
        for (int vertex = 0; vertex < bytes.capacity() / 32; vertex++) {
            List<Integer> position = new ArrayList<>();
            for (String axis : List.of("X", "Y", "Z")) {
                // position.size() times 4 steps through the first three floats: X at byte 0, Y at
                // 4, Z at 8 of the vertex.
                float local = bytes.getFloat(vertex * 32 + position.size() * 4);
                // Block corners lie on whole numbers, so a fractional local coordinate would mean
                // the layout was read wrongly.
                assertEquals(Math.round(local), local);
                position.add(Math.round(local) + ((int[]) field(gpu(), "pageAnchor" + axis))[page]);
            }
            positions.add(position);
        }
        // Sorting by text on both sides makes the comparison ignore quad and vertex order.
        positions.sort(Comparator.comparing(Object::toString));
        return positions;
    }

    /** A lone cube's six faces: each of its eight corners three times. */
    static List<List<Integer>> cube(int x, int y, int z) {
        List<List<Integer>> corners = new ArrayList<>();
        // Bits 0, 1 and 2 of the counter pick the x, y and z offset and higher bits are ignored,
        // so 24 counts visit the eight corners three times each: 5 and 13 both give (x + 1, y, z +
        // 1).
        for (int corner = 0; corner < 24; corner++) {
            corners.add(List.of(x + (corner & 1), y + (corner >> 1 & 1), z + (corner >> 2 & 1)));
        }
        corners.sort(Comparator.comparing(Object::toString));
        return corners;
    }

    static long[] handles(long section) throws ReflectiveOperationException {
        // Sixty-four slots: index / 8 is the region and index % 8 the layer, so slot SOLID is
        // region 0's solid layer and slots 8 to 63 are regions 1 to 7.
        long[] handles = new long[64];
        for (int index = 0; index < 64; index++) {
            handles[index] = meshes().handle(section, index / 8, index % 8);
        }
        return handles;
    }

    @Test
    void everySectionIsOwnedAndItsGpuVerticesAreItsBlocksRelativeToThePageAnchor() throws ReflectiveOperationException {
        enter();
        assertTrue(RUNTIME.ownsSection(A) && RUNTIME.ownsSection(B));
        // The stone at (1, 1, 1) has only air around it, so all six faces survive.
        assertEquals(cube(1, 1, 1), positions(meshes().handle(A, 0, SectionMeshTable.SOLID)));
        assertEquals(cube(20, 5, 9), positions(meshes().handle(B, 4, SectionMeshTable.SOLID)));
        WeltenorMetrics.Snapshot metrics = WeltenorMetrics.snapshot();
        // A full build meshes all eight regions of both sections; the stone and fence regions reach the GPU pages.
        assertEquals(List.of(2L, 16L, 3L), List.of(metrics.meshesFinished(), metrics.microregionsRebuilt(), metrics.regionalRangesUploaded()));
        // Five: the count of blocks that level() places.
        assertEquals(5L, metrics.blocksVisited());
        // The fence's multipart model goes through vanilla's buffer builder: its box's six faces.
        EngineMetrics.Snapshot engine = EngineMetrics.snapshot();
        assertEquals(List.of(4L, 1L), List.of(engine.directModelBlocks(), engine.bufferBuilderModelBlocks()));
        // Six quads of four 32-byte vertices, 128 bytes each.
        assertEquals(6 * 128, allocator().size(meshes().handle(B, 3, SectionMeshTable.SOLID)));
    }

    @Test
    void regionalLayersDrawFromTheGpuPagesAndTranslucentSectionsFromTheirOwnBuffer() throws ReflectiveOperationException {
        enter();
        ChunkRenderDispatcher.RenderChunk a = chunks(game).get(0);
        assertTrue(((RenderChunkGenerationAccess) a).weltenor$translucentVboReady());
        assertFalse(a.getCompiledChunk().isEmpty(RenderType.m_110466_()));
        assertFalse(a.getCompiledChunk().isEmpty(RenderType.m_110451_()));
        // Zeroed so that only the single frame below is counted.
        WeltenorMetrics.reset();
        int draws = VertexBuffer.draws;
        game.runTick(true);
        // The sections' three solid patches share a page: one multi-draw call for all of them.
        WeltenorMetrics.Snapshot metrics = WeltenorMetrics.snapshot();
        assertEquals(List.of(3L, 1L, 1L), List.of(metrics.visibleMeshPatches(), metrics.terrainDrawCalls(), metrics.multiDrawBatches()));
        // Exactly one VertexBuffer draw occurs in the frame, apart from the multi-draw call that
        // the metrics count.
        assertEquals(draws + 1, VertexBuffer.draws);
    }

    @Test
    void anAnchoredUploadAnchorsTheEmptiedPageOfAnUnanchoredUploadAndDraws() throws ReflectiveOperationException {
        RegionalTerrainGpuStore gpu = gpu();
        // A plain buffer of 128 bytes, uploaded with no section anchor, claims space in the first
        // page.
        long unanchored = gpu.upload(new BufferBuilder.RenderedBuffer(ByteBuffer.allocateDirect(128),
                new BufferBuilder.DrawState(DefaultVertexFormat.f_85811_, 6, VertexFormat.Mode.QUADS, false, true)));
        gpu.retire(unanchored);
        // Retiring is deferred; up to 100 maintenance passes are run until the handle is no longer
        // valid.
        for (int frame = 0; frame < 100 && gpu.valid(unanchored); frame++) {
            // Waiting for GL to finish lets the maintenance pass reclaim the range in that frame.
            GL11.glFinish();
            gpu.beginFrameMaintenance();
        }
        TerrainMeshPayload payload = TerrainMeshPayload.acquire();
        for (int corner = 0; corner < 4; corner++) {
            // corner & 1 and corner >> 1 give the four corners of a unit square at z = 0, which
            // addQuad then closes as one quad.
            payload.writeBlockVertex(corner & 1, corner >> 1, 0, 255, 255, 255, 255, 0, 0, 0, 0, 0, 127);
        }
        payload.addQuad();
        long handle = gpu.upload(payload, RegionalTerrainGpuStore.NO_MESH, SectionKey.pack(200, 0, 0));
        // The emptied page 0 is taken again, now anchored for the section at x 200.
        assertEquals(0, gpu.pageIndex(handle));
        TerrainCommandBuffer commands = new TerrainCommandBuffer(16);
        commands.appendPacked(handle);
        // The single appended handle yields one draw command.
        assertEquals(1, gpu.drawCommands(commands, null, 0, 0, 0));
    }

    @Test
    void blockEntitiesStoredWhileAnotherRebuildEmptiesTheSectionAreKept() throws Exception {
        SectionBlockEntityCache cache = new SectionBlockEntityCache();
        BlockEntity chest = new BlockEntity();
        // The chest goes into region 0 with all eight region bits set in the mask, creating the
        // section's entry.
        cache.replaceRegions(A, 1, 0xff, SectionBlockEntityCache.add(null, 0, chest), null);
        Object entry = ((Map<?, ?>) field(cache, "sections")).get(A);
        // The second store writes region 1 only, matching its 0x02 mask, and must wait for the
        // entry's lock.
        Thread rebuild = new Thread(() -> cache.replaceRegions(A, 3, 0x02, SectionBlockEntityCache.add(null, 1, chest), null));
        // Holding the entry's monitor makes the rebuild thread block on the entry it has already
        // looked up, while the empty rebuild below drops that entry from the map.
        synchronized (entry) {
            rebuild.start();
            // Spin until the thread is BLOCKED on the monitor, so it is known to hold the old
            // entry.
            while (rebuild.getState() != Thread.State.BLOCKED) {
                Thread.onSpinWait();
            }
            // Meanwhile a rebuild that found no block entities empties the section, which drops its entry.
            cache.replaceRegions(A, 2, 0xff, null, null);
        }
        // Joined after the monitor is released, so its store has completed before the check.
        rebuild.join();
        List<BlockEntity> normal = new ArrayList<>();
        assertTrue(cache.appendAll(A, 3, normal, new ArrayList<>()));
        // The chest stored through the dropped entry is still found.
        assertEquals(List.of(chest), normal);
    }

    @Test
    void visibilityCachesNewSectionsOnceEveryBucketHasHeldARemovedOne() {
        SectionVisibilityCache cache = new SectionVisibilityCache(1);
        // Sections 1 to 8 each open a generation and are removed, so every bucket has held a
        // removed entry before A arrives.
        for (long section = 1; section <= 8; section++) {
            cache.beginGeneration(section, 1);
            cache.remove(section);
        }
        cache.beginGeneration(A, 1);
        // An all-zero visibility set of WORD_COUNT words is accepted for A's open generation.
        assertTrue(cache.publish(A, 1, new long[SectionVisibilityResolver.WORD_COUNT], 0));
    }

    @Test
    void enteringALevelPrewarmsTheGpuStoreAndStartsTheRamp() throws ReflectiveOperationException {
        // setLevel alone, with no enter(), leaves the ramp active for the checks below.
        game.setLevel(new ClientLevel(game.levelRenderer, 1, 1, 1));
        assertTrue(WorldEntryController.active());
        int page = ((int[]) field(gpu(), "vertexBufferIds"))[0];
        assertTrue(GL15.glIsBuffer(page));
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, page);
        // The prewarmed first page holds 32 << 20 bytes, 33,554,432, yet the allocator reports
        // none in use: storage exists but no range has been handed out.
        assertEquals(32 << 20, GL15.glGetBufferParameteri(GL15.GL_ARRAY_BUFFER, GL15.GL_BUFFER_SIZE));
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        assertEquals(0, gpu().allocatedBytes());
        game.setLevel(null);
        // Clearing the level ends the ramp.
        assertFalse(WorldEntryController.active());
    }

    @Test
    void aBlockChangeRebuildsOnlyItsRegionAndTheOthersKeepTheirHandles() throws ReflectiveOperationException {
        ClientLevel level = enter();
        long[] before = handles(A);
        WeltenorMetrics.reset();
        // (2, 1, 1) and its one-block halo lie in region 0 alone. Changed by the player, the chunk is
        // built at once on the render thread (rebuildChunkSync) and installed within the frame.
        level.m_46597_(new BlockPos(2, 1, 1), Blocks.DIRT.m_49966_());
        level.m_7260_(new BlockPos(2, 1, 1), Blocks.DIRT.m_49966_(), Blocks.DIRT.m_49966_(), 8);
        game.runTick(true);
        assertEquals(List.of(1L, 1L), List.of(WeltenorMetrics.snapshot().meshesFinished(), WeltenorMetrics.snapshot().microregionsRebuilt()));
        long[] after = handles(A);
        // Region 0's solid mesh was uploaded anew under a fresh handle.
        assertNotEquals(before[SectionMeshTable.SOLID], after[SectionMeshTable.SOLID]);
        // Slots from 8 on cover regions 1 to 7 in all layers, none of which the change reached.
        for (int index = 8; index < 64; index++) {
            assertEquals(before[index], after[index], "region " + index / 8 + ", layer " + index % 8);
        }
        // Stone at (1, 1, 1) and dirt at (2, 1, 1) touch, so each loses one face: 5 + 5 = 10
        // quads, four vertices each.
        assertEquals(10, positions(after[SectionMeshTable.SOLID]).size() / 4);
    }

    @Test
    void anEdgeChangeAlsoRebuildsTheNeighboursTouchingRegionBesideItsOwnChange() throws ReflectiveOperationException {
        ClientLevel level = enter();
        // Stone on both sides of the A-B boundary, at x 15 in A and x 16 in B, so the faces they
        // share are hidden.
        level.m_46597_(new BlockPos(16, 8, 5), Blocks.STONE.m_49966_());
        level.m_46597_(new BlockPos(15, 8, 5), Blocks.STONE.m_49966_());
        settle();
        // Each frame changes A's edge block beside B's (16, 8, 5), in B's region 2, and a block in B's region 7.
        level.m_46597_(new BlockPos(15, 8, 5), Blocks.AIR.m_49966_());
        level.m_46597_(new BlockPos(28, 12, 12), Blocks.STONE.m_49966_());
        settle();
        // With A's neighbour gone, B's block shows all six faces again, though B's own change was
        // in another region.
        assertEquals(cube(16, 8, 5), positions(meshes().handle(B, 2, SectionMeshTable.SOLID)));
        level.m_46597_(new BlockPos(15, 8, 5), Blocks.STONE.m_49966_());
        level.m_46597_(new BlockPos(28, 12, 12), Blocks.AIR.m_49966_());
        settle();
        // The restored neighbour hides the west face again: five quads.
        assertEquals(5, positions(meshes().handle(B, 2, SectionMeshTable.SOLID)).size() / 4);
    }

    @Test
    void movingARenderChunkDropsItsOldSectionsHandles() throws ReflectiveOperationException {
        enter();
        // Taken before the move, to watch the GPU range go away afterwards.
        long handle = meshes().handle(B, 4, SectionMeshTable.SOLID);
        // Origin 48 puts the chunk at section x 3, the key checked at the end.
        chunks(game).get(1).setOrigin(48, 0, 0);
        assertFalse(RUNTIME.ownsSection(B));
        // Ownership and the handle are dropped at once, while the GPU range itself is freed over
        // the following frames.
        assertEquals(0L, meshes().handle(B, 4, SectionMeshTable.SOLID));
        settle();
        for (int frame = 0; frame < 100 && gpu().valid(handle); frame++) {
            game.runTick(true);
        }
        assertFalse(gpu().valid(handle));
        assertTrue(RUNTIME.ownsSection(SectionKey.pack(3, 0, 0)));
    }

    @Test
    void staleResultsAreDiscardedBeforeUploadAndBeforeInstall() throws ReflectiveOperationException {
        List<Runnable> work = new ArrayList<>();
        // Tasks go into the list instead of running, so the test decides when meshing runs.
        ChunkRenderDispatcher dispatcher = new ChunkRenderDispatcher(work::add, 1);
        dispatcher.setLevel(level());
        ChunkRenderDispatcher.RenderChunk chunk = dispatcher.new RenderChunk(0, 0, 0);
        chunk.rebuildChunkAsync(dispatcher, new RenderRegionCache());
        chunk.setNotDirty();
        // Runs the meshing task; its results are then still waiting to be uploaded and installed.
        work.remove(0).run();
        // A block change after meshing: the eight regions and the translucent buffer are refused at upload.
        chunk.setDirty(false);
        drainAll(dispatcher);
        assertEquals(List.of(9L, 1L), List.of(WeltenorMetrics.snapshot().staleBeforeUpload(), WeltenorMetrics.snapshot().finishedDiscarded()));
        assertSame(ChunkRenderDispatcher.CompiledChunk.UNCOMPILED, chunk.getCompiledChunk());
        // None of the refused results took GPU space.
        assertEquals(0, gpu().allocatedBytes());
        // The next build goes stale after its first uploads (at most three, the world entry limit): it is not installed.
        chunk.rebuildChunkAsync(dispatcher, new RenderRegionCache());
        chunk.setNotDirty();
        work.remove(0).run();
        // The ramp limits this drain to a few uploads, leaving the rest pending when the chunk is
        // dirtied below.
        WorldEntryController.enterWorld();
        int uploaded = ChunkPipelineTest.drain(dispatcher);
        assertTrue(uploaded > 0 && uploaded <= 3);
        WorldEntryController.leaveWorld();
        chunk.setDirty(false);
        drainAll(dispatcher);
        assertEquals(2L, WeltenorMetrics.snapshot().finishedDiscarded());
        assertSame(ChunkRenderDispatcher.CompiledChunk.UNCOMPILED, chunk.getCompiledChunk());
        // The discarded build left section A unowned.
        assertFalse(RUNTIME.ownsSection(A));
    }

    @Test
    void translucentRebuildsMergeFreshDirtyRegionsWithCachedCleanOnes() throws ReflectiveOperationException {
        ClientLevel level = enter();
        // Two lone glass cubes: six quads of 128 bytes each.
        EngineMetrics.Snapshot full = EngineMetrics.snapshot();
        assertEquals(List.of(1L, 0L, 1536L), List.of(full.translucentFullRebuilds(), full.translucentPartialRebuilds(), full.translucentComposedBytes()));
        EngineMetrics.reset();
        // Removing one of the two glass cubes touches only its region; the other region's
        // translucent data is reused from the cache.
        level.m_46597_(new BlockPos(3, 3, 3), Blocks.AIR.m_49966_());
        settle();
        EngineMetrics.Snapshot partial = EngineMetrics.snapshot();
        // One cube remains: 6 quads of 128 bytes, 768 bytes, rebuilt from one patch.
        assertEquals(List.of(0L, 1L, 1L, 768L), List.of(partial.translucentFullRebuilds(), partial.translucentPartialRebuilds(),
                partial.translucentPatchesRebuilt(), partial.translucentComposedBytes()));
        // Six indices per quad: 6 quads give 36.
        assertEquals(36, field(chunks(game).get(0).getBuffer(RenderType.m_110466_()), "indexCount"));
    }
}
