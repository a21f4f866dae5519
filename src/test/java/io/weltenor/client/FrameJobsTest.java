package io.weltenor.client;

import static org.junit.jupiter.api.Assertions.*;

import io.weltenor.client.metrics.EngineMetrics;
import io.weltenor.client.metrics.FrameTimeStatistics;
import io.weltenor.client.metrics.WeltenorMetrics;
import io.weltenor.client.render.ChunkUploadQueueAccess;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.entity.PartEntity;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** World entry, frame pressure, particle and entity culling and metrics from GameRenderer.render, LevelRenderer.addParticle and EntityRenderDispatcher.shouldRender. */
class FrameJobsTest {
    /**
     * Nanoseconds in one millisecond.
     */
    static final long MS = 1_000_000L;
    static Minecraft mc;
    /**
     * Test clock. Each frame adds its gap and it never goes back, so every measured frame time
     * equals the gap given.
     */
    static long now;

    @BeforeAll
    static void open() {
        mc = new Minecraft(16, 16);
        mc.reloadResources();
        // One frame without the level leaves pressure at zero before the first test.
        frames(1, MS, false);
    }

    @AfterEach
    void restore() {
        // Restores the frame-rate limit 120, ALL particles, adaptive quality and metrics off, and
        // clears pressure with a frame without the level, so no test depends on another's
        // settings.
        mc.setLevel(null);
        mc.f_91066_.m_232035_().m_231514_(120);
        mc.f_91066_.m_231929_().m_231514_(ParticleStatus.ALL);
        AdaptiveQualitySettings.setEnabled(false);
        WeltenorMetrics.setEnabled(false);
        frames(1, MS, false);
    }

    /** Frames frameNs apart, as GameRenderer.render receives them. */
    static void frames(int count, long frameNs, boolean level) {
        for (int i = 0; i < count; i++) mc.f_91063_.render(1.0F, now += frameNs, level);
    }

    /** Pressure after a frame without the level (which clears it) and count frames at the given limit. */
    static int pressureAfter(int limit, int count, long frameNs) {
        mc.f_91066_.m_232035_().m_231514_(limit);
        // This first frame clears pressure, so the result depends only on the count frames that
        // follow.
        frames(1, frameNs, false);
        frames(count, frameNs, true);
        return AdaptiveRenderController.pressure();
    }

    static ClientLevel level() {
        return new ClientLevel(mc.levelRenderer, 1, 1, 1);
    }

    static boolean spawns(boolean force, double distance) {
        int before = mc.f_91061_.particles.size();
        mc.levelRenderer.addParticle(new ParticleOptions() { }, force, distance, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);
        return mc.f_91061_.particles.size() > before;
    }

    static boolean rendered(Entity entity, double distance) {
        // Camera at the origin looking toward -z with a far plane of 512, so an entity placed at z
        // = -distance is in view, and a negative distance puts it behind the camera.
        Frustum frustum = new Frustum(new Matrix4f(), new Matrix4f().perspective(1.2F, 1.0F, 0.05F, 512.0F));
        frustum.m_113002_(0.0D, 0.0D, 0.0D);
        entity.m_6034_(0.0D, 0.0D, -distance);
        return new EntityRenderDispatcher().m_114397_(entity, frustum, 0.0D, 0.0D, 0.0D);
    }

    // World entry: a drain takes 3 uploads on entry; after 180 rendered frames the ramp has ended and a backlog of
    // 64 gets the regular 8 or more.
    @Test
    void worldEntryRampEndsAfter180RenderedFrames() {
        AtomicInteger uploads = new AtomicInteger();
        ChunkUploadQueueAccess queue = (ChunkUploadQueueAccess) mc.chunkRenderDispatcher;
        Runnable backlog = () -> { for (int i = 0; i < 64; i++) queue.weltenor$submitUpload(uploads::incrementAndGet); };
        mc.setLevel(level());
        backlog.run();
        mc.runTick(true);
        assertEquals(3, uploads.get());
        // The loop starts at 1 because the tick above was the first rendered frame, which makes
        // 180 in all.
        for (int i = 1; i < 180; i++) mc.runTick(true);
        assertFalse(WorldEntryController.active());
        backlog.run();
        mc.runTick(true);
        // The first backlog of 64 was drained over the ramp, and the second got at least 8 uploads
        // in one tick.
        assertTrue(uploads.get() >= 64 + 8);
    }

    // Frame pressure: slow frames raise pressure, fast ones lower it.
    @Test
    void slowFramesRaiseAndFastFramesLowerPressure() {
        int slow = pressureAfter(120, 20, 50 * MS);
        assertTrue(slow > 0);
        frames(100, 5 * MS, true);
        assertTrue(AdaptiveRenderController.pressure() < slow);
    }

    // Particles: under pressure a particle past 24 blocks is dropped unless forced; MINIMAL drops every unforced one.
    @Test
    void particlesPastThePressureDistanceAreDropped() {
        AdaptiveQualitySettings.setEnabled(true);
        // At the 120 limit, 100 ms frames are severe, so 20 frames add 20 * 4 = 80.
        assertTrue(pressureAfter(120, 20, 100 * MS) >= 30);
        assertFalse(spawns(false, 28.0D));
        assertTrue(spawns(true, 28.0D));
        mc.f_91066_.m_231929_().m_231514_(ParticleStatus.MINIMAL);
        assertFalse(spawns(false, 1.0D));
        assertTrue(spawns(true, 1.0D));
    }

    // Entities: past the cull distance an ordinary entity is not rendered, every exempt kind still is.
    @Test
    void entitiesPastTheCullDistanceAreNotRenderedExceptExemptKinds() {
        AdaptiveQualitySettings.setEnabled(true);
        assertTrue(rendered(new Entity(), 90.0D));
        // 90 blocks is inside the 96-block cull distance and 100 is past it.
        assertFalse(rendered(new Entity(), 100.0D));
        LivingEntity dying = new LivingEntity();
        dying.health = 0.0F;
        Entity named = new Entity();
        named.customName = "Bob";
        Entity outlined = new Entity();
        outlined.glowing = true;
        Entity noCulling = new Entity();
        noCulling.f_19811_ = true;
        mc.cameraEntity = new Entity();
        mc.f_91076_ = new Entity();
        for (Entity exempt : new Entity[] {new Player(), new EnderDragon(), new PartEntity<>(), dying, named, outlined,
                noCulling, mc.cameraEntity, mc.f_91076_}) {
            assertTrue(rendered(exempt, 200.0D), exempt.getClass().getSimpleName());
        }
        mc.cameraEntity = mc.f_91076_ = null;
        // An ordinary living entity with no exemption is culled at 200 blocks.
        assertFalse(rendered(new LivingEntity(), 200.0D));
    }

    // Metrics: frames, rebuilds and uploads count while metrics are on; reset() clears them.
    @Test
    void metricsCountTheFrameJobsAndResetClearsThem() {
        ClientLevel level = level();
        // A row of stone gives the section geometry, and the first tick builds it before counting
        // starts.
        for (int x = 0; x < 16; x++) level.m_46597_(new BlockPos(x, 0, 3), Blocks.STONE.m_49966_());
        mc.setLevel(level);
        mc.runTick(true);
        WeltenorMetrics.setEnabled(true);
        WeltenorMetrics.reset();
        EngineMetrics.reset();
        // The change comes after the reset, so the rebuild and upload it causes are counted.
        level.m_46597_(new BlockPos(4, 1, 3), Blocks.DIRT.m_49966_());
        int frames = 0;
        do {
            mc.runTick(true);
            LockSupport.parkNanos(MS);
        } while (++frames < 500 && WeltenorMetrics.snapshot().uploads() + WeltenorMetrics.snapshot().regionalRangesUploaded() == 0);
        WeltenorMetrics.setEnabled(false);
        // This tick runs with metrics off and is not counted, so the frame count equals the loop's
        // count.
        mc.runTick(true);
        WeltenorMetrics.Snapshot counted = WeltenorMetrics.snapshot();
        assertEquals(frames, counted.frames().frameCount());
        assertTrue(counted.rebuildRequests() > 0 && counted.jobsCreated() > 0);
        assertTrue(counted.uploads() + counted.regionalRangesUploaded() > 0);
        assertTrue(EngineMetrics.snapshot().terrainSectionsConsidered() > 0);
        WeltenorMetrics.reset();
        EngineMetrics.reset();
        assertEquals(new WeltenorMetrics.Snapshot(new FrameTimeStatistics.Snapshot(0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0), WeltenorMetrics.snapshot());
        assertEquals(0L, EngineMetrics.snapshot().terrainSectionsConsidered());
    }

    // The world entry rule: only frames that render the level count, the 180th ends the ramp, leaving the world ends
    // it too.
    @Test
    void rampCountsOnlyRenderedFrames() {
        mc.setLevel(level());
        for (int i = 0; i < 50; i++) mc.runTick(false);
        for (int i = 0; i < 179; i++) mc.runTick(true);
        assertTrue(WorldEntryController.active());
        mc.runTick(true);
        assertFalse(WorldEntryController.active());
        mc.setLevel(level());
        assertTrue(WorldEntryController.active());
        mc.setLevel(null);
        assertFalse(WorldEntryController.active());
    }

    // The pressure thresholds: the frame-rate limit sets the expected frame, at most 60 FPS (18.5 ms strained,
    // 26 severe), strained frames add 2, severe ones 4, up to 120, others take 1; a frame without the level clears it.
    @Test
    void pressureFollowsTheFrameRateLimit() {
        // At a limit of 30 the expected frame is about 33 ms, so 35 ms frames do not count as
        // strained.
        assertEquals(0, pressureAfter(30, 60, 35 * MS));
        assertTrue(pressureAfter(60, 60, 35 * MS) > 0);
        // The 120 limit is capped at 60 FPS, so 17.5 ms stays under the 18.5 ms strain mark and 19
        // ms passes it.
        assertEquals(0, pressureAfter(120, 60, 17_500_000L));
        assertTrue(pressureAfter(120, 60, 19 * MS) > 0);
        int strained = pressureAfter(60, 40, 22 * MS);
        frames(1, 22 * MS, true);
        assertEquals(strained + 2, AdaptiveRenderController.pressure());
        frames(10, 10 * MS, true);
        int easing = AdaptiveRenderController.pressure();
        frames(1, 10 * MS, true);
        assertEquals(easing - 1, AdaptiveRenderController.pressure());
        int severe = pressureAfter(60, 20, 40 * MS);
        frames(1, 40 * MS, true);
        assertEquals(severe + 4, AdaptiveRenderController.pressure());
        // 60 severe frames would add 240; pressure stops at 120.
        assertEquals(120, pressureAfter(60, 60, 100 * MS));
        frames(1, 5 * MS, false);
        assertEquals(0, AdaptiveRenderController.pressure());
    }

    // The particle distances: 32 blocks at low pressure, 24 from 30, 16 from 80; none with adaptive quality off.
    @Test
    void particleDistanceShrinksWithPressure() {
        assertTrue(spawns(false, 100.0D));
        AdaptiveQualitySettings.setEnabled(true);
        assertTrue(spawns(false, 31.0D));
        assertFalse(spawns(false, 33.0D));
        // 12 severe frames add 12 * 4 = 48, which lies between 30 and 80.
        int pressure = pressureAfter(120, 12, 100 * MS);
        assertTrue(pressure >= 30 && pressure < 80);
        assertTrue(spawns(false, 23.0D));
        assertFalse(spawns(false, 25.0D));
        assertTrue(pressureAfter(120, 40, 100 * MS) >= 80);
        assertTrue(spawns(false, 15.0D));
        assertFalse(spawns(false, 17.0D));
    }

    // The entity distances: 96 blocks, 64 from pressure 30, 48 from 80; no distance cull with adaptive quality off;
    // an entity kept by distance still goes through its renderer's frustum check.
    @Test
    void entityCullDistanceShrinksWithPressure() {
        assertTrue(rendered(new Entity(), 200.0D));
        // Behind the camera the frustum check rejects the entity even with adaptive quality off.
        assertFalse(rendered(new Entity(), -10.0D));
        AdaptiveQualitySettings.setEnabled(true);
        assertTrue(pressureAfter(120, 12, 100 * MS) < 80);
        // With pressure between 30 and 80 the distance is 64: 60 blocks is kept and 70 is culled.
        assertTrue(rendered(new Entity(), 60.0D));
        assertFalse(rendered(new Entity(), 70.0D));
        assertTrue(pressureAfter(120, 40, 100 * MS) >= 80);
        assertTrue(rendered(new Entity(), 45.0D));
        assertFalse(rendered(new Entity(), 50.0D));
    }

    // The frame statistics: each frame's time is the gap between frames; 16.67 ms exactly is not over.
    @Test
    void frameStatisticsMeasureTheGapBetweenFrames() {
        frames(1, MS, true);
        WeltenorMetrics.reset();
        WeltenorMetrics.setEnabled(true);
        frames(1, 16_666_667L, true);
        frames(1, 40 * MS, true);
        frames(1, 60 * MS, true);
        WeltenorMetrics.setEnabled(false);
        // This frame comes after metrics are switched off, so only three frames are counted.
        frames(1, 60 * MS, true);
        FrameTimeStatistics.Snapshot frames = WeltenorMetrics.snapshot().frames();
        assertEquals(new FrameTimeStatistics.Snapshot(3, 3, 40 * MS, 60 * MS, 60 * MS, 60 * MS, 60 * MS, 2, 2, 1), frames);
    }
}
