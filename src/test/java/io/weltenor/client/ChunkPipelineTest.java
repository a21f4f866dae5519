/*
 * Tests drive a ChunkRenderDispatcher whose worker executor only appends jobs to the work list, so
 * each test decides when a rebuild runs by taking a job out and calling run. Uploads are queued
 * through upload or weltenor$submitUpload and run on the test's own thread by drain and drainAll.
 * The scheduler singleton, the regional terrain runtime, the world-entry state and the metrics are
 * process-wide, so reset clears them before every test and no sections, generations or counters
 * carry over. Casts to the Access interfaces reach the mod's state on vanilla objects, and field
 * reads private fields by name through reflection.
 */
package io.weltenor.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import io.weltenor.client.metrics.WeltenorMetrics;
import io.weltenor.client.render.ChunkUploadQueueAccess;
import io.weltenor.client.render.RebuildTaskGenerationAccess;
import io.weltenor.client.render.RenderChunkGenerationAccess;
import io.weltenor.client.scheduler.DirtySectionRegistry;
import io.weltenor.client.scheduler.RuntimeSectionScheduler;
import io.weltenor.client.scheduler.SectionKey;
import io.weltenor.client.terrain.RegionalTerrainRuntime;
import io.weltenor.mixin.client.ChunkCompileTaskAccess;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ChunkBufferBuilderPack;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Uploads, rebuild scheduling, dirty blocks and renderer reset through the stand-in's chunk pipeline, with the mod's mixins applied by the loader agent. */
class ChunkPipelineTest {
    /**
     * One shared scheduler instance for every test, which is why reset must clear it before each
     * one.
     */
    static final RuntimeSectionScheduler SCHEDULER = RuntimeSectionScheduler.instance();
    /**
     * Holds every job the dispatcher hands to its executor, in submission order; tests run them
     * with remove(0).run(), and JUnit builds a fresh list for each test method.
     */
    final List<Runnable> work = new ArrayList<>();

    /** The running stand-in game (its thread is the render thread), with block models baked. */
    static Minecraft game() {
        // Reuses the game returned by m_91087_ when one exists, so all tests share one game, and
        // builds a 16 by 16 one only when it returns null.
        Minecraft game = Minecraft.m_91087_() != null ? Minecraft.m_91087_() : new Minecraft(16, 16);
        // Reloads only when stone has no model, so repeated calls stay cheap and do not replace
        // models a test already holds.
        if (game.m_91289_().m_110910_(Blocks.STONE.m_49966_()) == null) {
            game.reloadResources();
        }
        return game;
    }

    static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField searches only the runtime class itself, not its superclasses, so the
        // field must be declared there; otherwise NoSuchFieldException is thrown.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static RebuildTaskGenerationAccess task(ChunkRenderDispatcher.RenderChunk chunk) {
        // Every call builds a new compile task with its own region cache; the cast holds only
        // because the mod's mixin makes the task implement RebuildTaskGenerationAccess.
        return (RebuildTaskGenerationAccess) chunk.createCompileTask(new RenderRegionCache());
    }

    static boolean cancelled(Object task) {
        // Reads the flag that a compile task's cancellation sets, through the mixin accessor.
        return ((ChunkCompileTaskAccess) task).weltenor$cancellationFlag().get();
    }

    /** A dispatcher with one buffer pack whose worker jobs wait in this test's list. */
    ChunkRenderDispatcher dispatcher() {
        // The executor is work::add, so no rebuild job runs until a test runs it; with a single
        // buffer pack only one rebuild can hold a pack at a time.
        ChunkRenderDispatcher dispatcher = new ChunkRenderDispatcher(work::add, 1);
        dispatcher.setLevel(new ClientLevel(game().levelRenderer, 1, 1, 1));
        return dispatcher;
    }

    static CompletableFuture<Void> upload(ChunkRenderDispatcher dispatcher, int indexCount, VertexBuffer target) {
        // The buffer is empty; only the draw state's index count matters, because the tests pass a
        // sequence number there and read it back when the upload runs.
        return dispatcher.m_234450_(new BufferBuilder.RenderedBuffer(ByteBuffer.allocateDirect(0),
                new BufferBuilder.DrawState(DefaultVertexFormat.f_85811_, indexCount, VertexFormat.Mode.QUADS, false, true)), target);
    }

    static void drainAll(ChunkRenderDispatcher dispatcher) {
        // Each m_194417_ call runs one budgeted batch, so several passes may be needed; the loop
        // ends only once the m_173713_ count reaches zero.
        while (dispatcher.m_173713_() > 0) {
            dispatcher.m_194417_();
        }
    }

    /** One drain; returns how many queued uploads it ran. */
    static int drain(ChunkRenderDispatcher dispatcher) {
        int before = dispatcher.m_173713_();
        dispatcher.m_194417_();
        // The difference in the m_173713_ count across one m_194417_ call is taken as the number
        // that batch ran.
        return before - dispatcher.m_173713_();
    }

    @BeforeEach
    void reset() {
        game();
        // Leaving the world turns off the world-entry limit of 3 uploads per drain, so drains use
        // the regular budget unless a test enters the world itself.
        WorldEntryController.leaveWorld();
        SCHEDULER.clear();
        RegionalTerrainRuntime.instance().clear();
        WeltenorMetrics.setEnabled(true);
        // Enabled first and then reset, so every counter starts at zero for the test.
        WeltenorMetrics.reset();
    }

    @Test
    void uploadsQueueInTheRingOverflowWithoutLossAndRunInOrder() {
        ChunkRenderDispatcher dispatcher = dispatcher();
        List<Integer> uploaded = new ArrayList<>();
        VertexBuffer target = new VertexBuffer() {
            @Override
            public void m_231221_(BufferBuilder.RenderedBuffer buffer) {
                uploaded.add(buffer.m_231198_().f_166797_());
                super.m_231221_(buffer);
            }
        };
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        // 4100 uploads, each carrying its own index in the index count: 4096 fill the ring and 4
        // overflow.
        for (int upload = 0; upload < 4100; upload++) {
            futures.add(upload(dispatcher, upload, target));
        }
        // 4096 fit in the ring; the 4 past it overflow to vanilla's queue and count as backpressure.
        assertEquals(4100, dispatcher.m_173713_());
        assertTrue(dispatcher.getStats().contains("pU: 4100"), dispatcher.getStats());
        // m_112732_ stays false while any upload waits and becomes true once all have run.
        assertFalse(dispatcher.m_112732_());
        assertEquals(4, WeltenorMetrics.snapshot().backpressureEvents());
        // A single drain never runs more than 16 uploads.
        assertTrue(drain(dispatcher) <= 16);
        // One newer upload of the same buffer, queued while older ones still wait in the overflow.
        futures.add(upload(dispatcher, 4100, target));
        while (dispatcher.m_173713_() > 0) {
            assertTrue(drain(dispatcher) <= 16);
        }
        assertTrue(futures.stream().allMatch(CompletableFuture::isDone));
        assertTrue(dispatcher.m_112732_());
        assertEquals(4101, uploaded.size());
        // Finds the first position whose recorded index differs from it; -1 means all 4101 ran in
        // queued order, so the overflowed uploads ran before the one queued after them.
        int misplaced = IntStream.range(0, 4101).filter(upload -> uploaded.get(upload) != upload).findFirst().orElse(-1);
        // Math.max keeps uploaded.get from receiving -1, because the message is built even when
        // the assertion passes.
        assertEquals(-1, misplaced, "the upload run at " + misplaced + " was queued as " + uploaded.get(Math.max(0, misplaced)));
        assertEquals(4101, WeltenorMetrics.snapshot().uploads());
    }

    @Test
    void drainRunsOneSlowUploadThenFollowsTheAverageAndTheWorldEntryLimit() {
        ChunkRenderDispatcher dispatcher = dispatcher();
        ChunkUploadQueueAccess queue = (ChunkUploadQueueAccess) dispatcher;
        // Busy-waits 12 ms on System.nanoTime, so this single upload overruns the 8 ms stop.
        queue.weltenor$submitUpload(() -> {
            long end = System.nanoTime() + 12_000_000L;
            while (System.nanoTime() < end) {
                Thread.onSpinWait();
            }
        });
        // 100 uploads in all; after the first drain 99 remain, which is at least 64, so the count
        // of 8 applies.
        for (int upload = 0; upload < 99; upload++) {
            queue.weltenor$submitUpload(() -> { });
        }
        // The 12 ms upload passes the 8 ms stop alone and lifts the average to about 1.7 ms, so the
        // budget's count falls to 2, raised to 8 while 64 or more wait; as the average sinks the
        // count rises again, to at most 16.
        assertEquals(1, drain(dispatcher));
        assertEquals(8, drain(dispatcher));
        assertEquals(8, drain(dispatcher));
        // 99 - 8 - 8 leaves 83 queued, still at least 64, and the lower average now allows more
        // than 8.
        int next = drain(dispatcher);
        assertTrue(next > 8 && next <= 16, "drained " + next);
        // At least 83 - 16 = 67 remain, so the 3 drained here is the world-entry limit, not the
        // queue running dry.
        WorldEntryController.enterWorld();
        assertEquals(3, drain(dispatcher));
    }

    @Test
    void queuedRebuildsMoveIntoTheSchedulerAndRunMostUrgentThenNearestFirst() {
        ChunkRenderDispatcher dispatcher = dispatcher();
        // Distances for rebuild order are taken from this camera at the origin.
        dispatcher.setCamera(new Vec3(0.0D, 0.0D, 0.0D));
        ChunkRenderDispatcher.RenderChunk first = dispatcher.new RenderChunk(0, 0, 0);
        ChunkRenderDispatcher.RenderChunk far = dispatcher.new RenderChunk(160, 0, 0);
        ChunkRenderDispatcher.RenderChunk near = dispatcher.new RenderChunk(16, 0, 0);
        // visible, at x 64, is marked as seen in the current visibility frame, which should rank
        // it ahead of near at x 16.
        ChunkRenderDispatcher.RenderChunk visible = dispatcher.new RenderChunk(64, 0, 0);
        ((RenderChunkGenerationAccess) visible).weltenor$markVisibleFrame(RegionalTerrainRuntime.instance().visibilityFrame());
        // Submission order is first, far, visible, near; the built order asserted below differs,
        // so the scheduler reorders rather than keeping arrival order.
        for (ChunkRenderDispatcher.RenderChunk chunk : List.of(first, far, visible, near)) {
            chunk.rebuildChunkAsync(dispatcher, new RenderRegionCache());
        }
        // The first task holds the only buffer pack; the others wait in vanilla's queue.
        assertEquals(1, work.size());
        assertEquals(3, dispatcher.m_173712_());
        List<ChunkRenderDispatcher.RenderChunk> built = new ArrayList<>();
        while (!work.isEmpty()) {
            work.remove(0).run();
            drainAll(dispatcher);
            for (ChunkRenderDispatcher.RenderChunk chunk : List.of(first, far, near, visible)) {
                // A chunk counts as built once its compiled chunk is no longer the UNCOMPILED
                // sentinel; the list records the order in which that happens.
                if (!built.contains(chunk) && chunk.getCompiledChunk() != ChunkRenderDispatcher.CompiledChunk.UNCOMPILED) {
                    built.add(chunk);
                }
            }
            if (built.size() == 1) {
                // Ending the first task polled again: the waiting tasks moved into the scheduler (as many as
                // the poll's time budget allowed) and one left it to run.
                assertTrue(SCHEDULER.queuedCount() > 0);
                assertEquals(2, dispatcher.m_173712_());
            }
        }
        assertEquals(List.of(first, visible, near, far), built);
        assertEquals(0, SCHEDULER.queuedCount());
        assertEquals(0, SCHEDULER.runningCount());
        WeltenorMetrics.Snapshot metrics = WeltenorMetrics.snapshot();
        // All four rebuild requests were created and started, none of them dropped.
        assertEquals(List.of(4L, 4L), List.of(metrics.jobsCreated(), metrics.jobsStarted()));
        assertTrue(metrics.completionLatencyNs() > 0);
    }

    @Test
    void eachPollTakesAtMostTheIngestLimitIntoTheScheduler() {
        ChunkRenderDispatcher dispatcher = dispatcher();
        // This rebuild takes the only buffer pack, so the 20 submitted after it all wait.
        dispatcher.new RenderChunk(0, 0, 0).rebuildChunkAsync(dispatcher, new RenderRegionCache());
        // chunk << 4 places each chunk one section further along x, at 16 through 320.
        for (int chunk = 1; chunk <= 20; chunk++) {
            dispatcher.new RenderChunk(chunk << 4, 0, 0).rebuildChunkAsync(dispatcher, new RenderRegionCache());
        }
        // A poll ingests at most 8 during world entry and 16 otherwise (fewer if its time budget runs out).
        WorldEntryController.enterWorld();
        work.remove(0).run();
        drainAll(dispatcher);
        // Running the first job handed one more task to the executor, so 19 are still counted.
        assertEquals(19, dispatcher.m_173712_());
        int waiting = dispatcher.m_173712_() - SCHEDULER.queuedCount();
        // For example, if 8 entered the scheduler and one of them started, 7 stay queued there and
        // 19 - 7 = 12 remain in vanilla's queue, the lowest allowed.
        assertTrue(waiting >= 20 - 8 && waiting < 20, "left in vanilla's queue: " + waiting);
        WorldEntryController.leaveWorld();
        work.remove(0).run();
        drainAll(dispatcher);
        assertEquals(18, dispatcher.m_173712_());
        int left = dispatcher.m_173712_() - SCHEDULER.queuedCount();
        // Outside world entry a poll can take up to 16 more out of vanilla's queue.
        assertTrue(left >= waiting - 16 && left < waiting, "left in vanilla's queue: " + left);
        // blockUntilClear empties both vanilla's queue and the scheduler's.
        dispatcher.blockUntilClear();
        assertEquals(0, dispatcher.m_173712_());
    }

    @Test
    void newerGenerationsReplaceOlderTasksAndMergeTheirMasks() {
        ChunkRenderDispatcher dispatcher = dispatcher();
        // All four tasks share section (0, 0, 0), so each offer competes for one slot.
        long key = SectionKey.pack(0, 0, 0);
        ChunkRenderDispatcher.RenderChunk olderChunk = dispatcher.new RenderChunk(0, 0, 0);
        RebuildTaskGenerationAccess older = task(olderChunk);
        // Clearing the dirty flag first means a dirty chunk afterwards can only come from the
        // cancellation.
        olderChunk.setNotDirty();
        RebuildTaskGenerationAccess newer = task(dispatcher.new RenderChunk(0, 0, 0));
        RebuildTaskGenerationAccess stale = task(dispatcher.new RenderChunk(0, 0, 0));
        RebuildTaskGenerationAccess newest = task(dispatcher.new RenderChunk(0, 0, 0));
        // Generations 2, 3, 2 and 4 with masks 0x01, 0x10, 0x02 and 0x20.
        older.weltenor$initializeGeneration(key, 2L, 0x01, 1L, System.nanoTime(), 0);
        newer.weltenor$initializeGeneration(key, 3L, 0x10, 1L, System.nanoTime(), 0);
        stale.weltenor$initializeGeneration(key, 2L, 0x02, 1L, System.nanoTime(), 0);
        newest.weltenor$initializeGeneration(key, 4L, 0x20, 1L, System.nanoTime(), 0);
        assertTrue(SCHEDULER.offer(older));
        assertTrue(SCHEDULER.offer(newer));
        // Cancelled as vanilla cancels: its chunk is dirty again.
        assertTrue(cancelled(older) && olderChunk.m_112841_());
        // 0x01 | 0x10 = 0x11: the replaced task's mask is carried into its replacement.
        assertEquals(0x11, newer.weltenor$dirtyMask());
        // An older generation than the scheduler's is refused: cancelled, and nothing is queued for it.
        assertTrue(SCHEDULER.offer(stale));
        assertTrue(cancelled(stale));
        assertEquals(1, SCHEDULER.queuedCount());
        // Polling moves newer from the queue to running, which leaves the queue empty.
        assertSame(newer, SCHEDULER.poll());
        assertNull(SCHEDULER.poll());
        // A newer request cancels the running task, which still reports its end when it runs.
        assertTrue(SCHEDULER.offer(newest));
        assertTrue(cancelled(newer));
        ((ChunkRenderDispatcher.RenderChunk.ChunkCompileTask) newer).doTask(new ChunkBufferBuilderPack());
        assertEquals(1, WeltenorMetrics.snapshot().cancelledBeforeStart());
        assertSame(newest, SCHEDULER.poll());
        // A running count of 1 after polling newest shows that newer's end took it out of running.
        assertEquals(1, SCHEDULER.runningCount());
    }

    @Test
    void movingARenderChunkAbandonsItsOldSection() {
        ChunkRenderDispatcher dispatcher = dispatcher();
        ChunkRenderDispatcher.RenderChunk chunk = dispatcher.new RenderChunk(0, 0, 0);
        RebuildTaskGenerationAccess pending = task(chunk);
        long generation = ((RenderChunkGenerationAccess) chunk).weltenor$currentGeneration();
        assertTrue(SCHEDULER.offer(pending));
        // Origin x 32 lies in section x 2 (32 >> 4), so the chunk's key and generation change.
        chunk.setOrigin(32, 0, 0);
        assertEquals(0, SCHEDULER.queuedCount());
        assertTrue(cancelled(pending));
        assertEquals(SectionKey.pack(2, 0, 0), ((RenderChunkGenerationAccess) chunk).weltenor$sectionKey());
        assertTrue(((RenderChunkGenerationAccess) chunk).weltenor$currentGeneration() > generation);
    }

    @Test
    void completionsPastTheQueueOverflowAndAreAllApplied() {
        ChunkRenderDispatcher dispatcher = dispatcher();
        List<RebuildTaskGenerationAccess> tasks = new ArrayList<>();
        // 8200 tasks, each in its own section along x.
        for (int section = 0; section < 8200; section++) {
            RebuildTaskGenerationAccess task = task(dispatcher.new RenderChunk(section << 4, 0, 0));
            assertTrue(SCHEDULER.offer(task));
            tasks.add(task);
        }
        // Polls until nothing is queued, so all 8200 end up running.
        while (SCHEDULER.poll() != null) {
        }
        assertEquals(8200, SCHEDULER.runningCount());
        tasks.forEach(task -> SCHEDULER.complete(task, true));
        // 8192 fit in the completion queue, 8 overflow; each drain applies at most 64 of them.
        assertEquals(8, WeltenorMetrics.snapshot().backpressureEvents());
        assertNull(SCHEDULER.poll());
        // That poll applied at most 64 completions, so at least 8136 tasks still count as running.
        assertTrue(SCHEDULER.runningCount() >= 8200 - 64);
        // Only polls run here, so the loop ends only after every completion, including the 8 that
        // overflowed, has been applied.
        while (SCHEDULER.runningCount() > 0) {
            assertNull(SCHEDULER.poll());
        }
    }

    @Test
    void blockChangesMarkTheirRegionsWithTheHaloAndRecordOpacity() throws ReflectiveOperationException {
        Minecraft game = game();
        // A 2 by 1 by 2 level; chunks lists its render chunks in the renderer's order, and the
        // test uses indexes into that list.
        ClientLevel level = new ClientLevel(game.levelRenderer, 2, 1, 2);
        game.setLevel(level);
        List<ChunkRenderDispatcher.RenderChunk> chunks = chunks(game);
        // Clearing every dirty flag first means any flag set later comes from the block change
        // alone.
        chunks.forEach(ChunkRenderDispatcher.RenderChunk::setNotDirty);
        RegionalTerrainRuntime runtime = RegionalTerrainRuntime.instance();
        long key = SectionKey.pack(0, 0, 1);
        runtime.beginGeneration(key, 1_000L);
        // Publishes visibility for section (0, 0, 1) with every opacity bit cleared, so one set
        // bit later can be traced to the placed stone.
        runtime.publishVisibility(key, 1_000L, new long[64], 0);
        long generation = ((RenderChunkGenerationAccess) chunks.get(1)).weltenor$currentGeneration();
        // World (7, 3, 20) lies in section z 1 (20 >> 4) at local z 4.
        level.m_46597_(new BlockPos(7, 3, 20), Blocks.STONE.m_49966_());
        // Local (7, 3, 4): its one-block halo spans x 6..8, so both x halves of the low y and z half.
        assertEquals(0b11, DirtySectionRegistry.captureSection(0, 0, 1));
        assertEquals(List.of(false, true, false, false), chunks.stream().map(ChunkRenderDispatcher.RenderChunk::m_112841_).toList());
        assertEquals(generation + 1, ((RenderChunkGenerationAccess) chunks.get(1)).weltenor$currentGeneration());
        long[] opacity = new long[64];
        assertTrue(runtime.snapshotVisibility(key, opacity, 0));
        // Local (x 7, y 3, z 4) gives index 0x347 = 839, matching y * 256 + z * 16 + x, which is
        // bit 7 (839 & 63) of word 13 (839 >>> 6).
        assertEquals(1L << (0x347 & 63), opacity[0x347 >>> 6]);
        // The other form takes opacity from the new state; at x 16 the halo reaches the section west of it.
        game.levelRenderer.setBlockDirty(new BlockPos(16, 0, 0), Blocks.AIR.m_49966_(), Blocks.GLASS.m_49966_());
        assertEquals(0b01, DirtySectionRegistry.captureSection(1, 0, 0));
        // The glass change also marks the first and third chunks dirty, and the fourth stays
        // clean.
        assertEquals(List.of(true, true, true, false), chunks.stream().map(ChunkRenderDispatcher.RenderChunk::m_112841_).toList());
        // Clearing the level keeps this test's world out of later tests.
        game.setLevel(null);
    }

    @Test
    void allChangedClearsSchedulerRegistryAndRegionalRuntime() {
        Minecraft game = game();
        game.setLevel(new ClientLevel(game.levelRenderer, 1, 1, 1));
        ChunkRenderDispatcher dispatcher = dispatcher();
        assertTrue(SCHEDULER.offer(task(dispatcher.new RenderChunk(0, 0, 0))));
        // Marks a single block in section (0, 0, 0) before the reset.
        DirtySectionRegistry.markBlock(1, 1, 1);
        RegionalTerrainRuntime runtime = RegionalTerrainRuntime.instance();
        long key = SectionKey.pack(5, 0, 0);
        runtime.beginGeneration(key, 7L);
        assertTrue(runtime.publishVisibility(key, 7L, new long[64], 0));
        game.levelRenderer.allChanged();
        assertEquals(0, SCHEDULER.queuedCount());
        // After allChanged all eight bits of that section are set, not only those for the single
        // marked block.
        assertEquals(0xFF, DirtySectionRegistry.captureSection(0, 0, 0));
        // Visibility published before allChanged can no longer be read back.
        assertFalse(runtime.snapshotVisibility(key, new long[64], 0));
        game.setLevel(null);
    }

    @SuppressWarnings("unchecked")
    static List<ChunkRenderDispatcher.RenderChunk> chunks(Minecraft game) throws ReflectiveOperationException {
        // Reads the renderer's private f_194297_ list and then each entry's chunk field; both go
        // through field, so each must be declared on the object's own class.
        List<Object> infos = (List<Object>) field(game.levelRenderer, "f_194297_");
        List<ChunkRenderDispatcher.RenderChunk> chunks = new ArrayList<>();
        for (Object info : infos) {
            chunks.add((ChunkRenderDispatcher.RenderChunk) field(info, "chunk"));
        }
        return chunks;
    }
}
