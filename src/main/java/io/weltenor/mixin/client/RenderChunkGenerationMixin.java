/*
 * Adds per-section bookkeeping to the render chunk: a positive generation counter, a packed
 * section key, visibility and mesh-cache state, and a recovery marker. setDirty and origin changes
 * advance the generation. When a compile task is created, it receives the generation, the dirty
 * mask, the resource generation, a timestamp and a scheduler priority. The origin hooks depend on
 * Mixin running the HEAD hook before setOrigin and the RETURN hook after it. The HEAD hook reads
 * the old origin, and the RETURN hook stores the new key and resets the cached state.
 */
package io.weltenor.mixin.client;

import io.weltenor.client.WorldEntryController;
import io.weltenor.client.metrics.WeltenorMetrics;
import io.weltenor.client.render.RebuildTaskGenerationAccess;
import io.weltenor.client.render.RenderChunkGenerationAccess;
import io.weltenor.client.scheduler.DirtySectionRegistry;
import io.weltenor.client.scheduler.ResourceGenerationTracker;
import io.weltenor.client.scheduler.RuntimeSectionScheduler;
import io.weltenor.client.scheduler.SectionKey;
import io.weltenor.client.scheduler.SectionPriority;
import io.weltenor.client.terrain.RegionalTerrainRuntime;

import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkRenderDispatcher.RenderChunk.class)
public abstract class RenderChunkGenerationMixin implements RenderChunkGenerationAccess {
  @Shadow private boolean f_112792_;
  @Shadow public abstract BlockPos m_112839_();

  /**
   * Starts at 1 and is only changed through weltenor$nextGeneration, so it is never zero or
   * negative.
   */
  @Unique private volatile long weltenor$generation = 1L;
  @Unique private boolean weltenor$originInitialized;
  @Unique private volatile long weltenor$sectionKey;
  /**
   * Integer.MIN_VALUE means "never marked visible"; weltenor$frameDistance treats it as infinitely
   * long ago.
   */
  @Unique private int weltenor$lastVisibleFrame = Integer.MIN_VALUE;
  /**
   * -1 means no slot is cached; weltenor$cacheMeshSlot never stores a negative slot.
   */
  @Unique private int weltenor$cachedMeshSlot = -1;
  @Unique private int weltenor$cachedMeshEpoch;
  @Unique private volatile boolean weltenor$translucentVboReady;
  /**
   * 0 means no recovery has been requested yet; it can never equal a real generation, because
   * generations are always positive.
   */
  @Unique private long weltenor$regionalRecoveryGeneration;

  @Inject(method = "setDirty", at = @At("HEAD"))
  private void weltenor$advanceGeneration(boolean reset, CallbackInfo callbackInfo) {
    WeltenorMetrics.rebuildRequested();
    // A repeated request while f_112792_ is already set is only counted. The generation stays the
    // same, so a task built later still matches.
    if (f_112792_) {
      WeltenorMetrics.requestCoalesced();
      return;
    }
    weltenor$generation = weltenor$nextGeneration(weltenor$generation);
    BlockPos origin = m_112839_();
    // Shifting each coordinate right by 4 floor-divides it by 16. For example, block -1 lands in
    // section -1 and block 31 lands in section 1.
    long sectionKey = SectionKey.pack(origin.m_123341_() >> 4, origin.m_123342_() >> 4, origin.m_123343_() >> 4);
    RegionalTerrainRuntime.instance().beginGeneration(sectionKey, weltenor$generation);
  }

  @Inject(method = "setOrigin", at = @At("HEAD"))
  private void weltenor$invalidateRelocatedChunk(int x, int y, int z, CallbackInfo callbackInfo) {
    // The first setOrigin call has no earlier section to release, so the invalidation is skipped.
    if (!weltenor$originInitialized) return;
    BlockPos origin = m_112839_();
    long oldSectionKey = SectionKey.pack(origin.m_123341_() >> 4, origin.m_123342_() >> 4, origin.m_123343_() >> 4);
    RuntimeSectionScheduler.instance().abandon(oldSectionKey);
    RegionalTerrainRuntime.instance().removeSection(oldSectionKey);
    // Bumping the generation makes it differ from what any task created at the old origin
    // captured.
    weltenor$generation = weltenor$nextGeneration(weltenor$generation);
  }

  @Inject(method = "setOrigin", at = @At("RETURN"))
  private void weltenor$markOriginInitialized(int x, int y, int z, CallbackInfo callbackInfo) {
    // Packed from the new arguments, because this runs after setOrigin has returned.
    weltenor$sectionKey = SectionKey.pack(x >> 4, y >> 4, z >> 4);
    weltenor$lastVisibleFrame = Integer.MIN_VALUE;
    weltenor$cachedMeshSlot = -1;
    weltenor$cachedMeshEpoch = 0;
    weltenor$translucentVboReady = false;
    weltenor$regionalRecoveryGeneration = 0L;
    // Set last, so every later setOrigin call releases the section that was stored here.
    weltenor$originInitialized = true;
  }

  @Inject(method = "createCompileTask", at = @At("RETURN"))
  private void weltenor$captureTaskGeneration(RenderRegionCache regionCache, CallbackInfoReturnable<?> callbackInfo) {
    Object task = callbackInfo.getReturnValue();
    // Task types that do not carry generation data are left alone and are not counted as jobs.
    if (!(task instanceof RebuildTaskGenerationAccess access)) return;

    BlockPos origin = m_112839_();
    int sectionX = origin.m_123341_() >> 4;
    int sectionY = origin.m_123342_() >> 4;
    int sectionZ = origin.m_123343_() >> 4;
    ChunkCompileTaskAccess taskAccess = (ChunkCompileTaskAccess) task;
    double blockDistanceSquared = taskAccess.weltenor$distanceAtCreationSquared();
    // 256 = 16 * 16: squared block distance to squared section distance
    int sectionDistanceSquared = (int)Math.min(1_073_741_823L,
      Math.max(0L, Math.round(blockDistanceSquared / 256.0D)));
    long sectionKey = SectionKey.pack(sectionX, sectionY, sectionZ);
    RegionalTerrainRuntime runtime = RegionalTerrainRuntime.instance();
    int priority = weltenor$schedulerPriority(runtime.visibilityFrame(), taskAccess.weltenor$isHighPriority(),
      sectionDistanceSquared);
    runtime.beginGeneration(sectionKey, weltenor$generation);
    int dirtyMask = runtime.normalizeDirtyMask(sectionKey,
      DirtySectionRegistry.captureSection(sectionX, sectionY, sectionZ));
    // Every value the task needs is captured here, at creation, so later changes to the chunk do
    // not change what this task reports.
    access.weltenor$initializeGeneration(sectionKey, weltenor$generation,
      dirtyMask, ResourceGenerationTracker.current(), System.nanoTime(), priority);
    WeltenorMetrics.jobCreated();
  }

  @Override
  public long weltenor$currentGeneration() {
    return weltenor$generation;
  }

  @Override
  public long weltenor$sectionKey() {
    return weltenor$sectionKey;
  }

  @Override
  public void weltenor$markVisibleFrame(int frame) {
    weltenor$lastVisibleFrame = frame;
  }

  @Override
  public int weltenor$schedulerPriority(int frame, boolean highPriorityHint,
      int distanceSquared) {
    // Frames since this chunk was last marked visible, or Integer.MAX_VALUE if it never was.
    int sinceVisible = weltenor$frameDistance(frame, weltenor$lastVisibleFrame);
    int visibilityClass;
    if (WorldEntryController.active()) {
      // During world entry, distance alone decides the class. A value of 4 or less (within 2
      // sections) gives class 0, and 25 or less (within 5 sections) gives class 1. The
      // high-priority hint also lifts a farther chunk to class 1.
      if (distanceSquared <= 4) visibilityClass = 0;
      else if (distanceSquared <= 25 || highPriorityHint) visibilityClass = 1;
      else visibilityClass = 2;
    } else {
      // Outside world entry, class 0 is never used. For example, a chunk that was never visible
      // gets class 3, or class 2 if the hint is set.
      if (sinceVisible <= 3) visibilityClass = 1;
      else if (highPriorityHint || sinceVisible <= 16) visibilityClass = 2;
      else visibilityClass = 3;
    }
    return SectionPriority.encode(visibilityClass, distanceSquared);
  }

  @Override
  public int weltenor$cachedMeshSlot(int epoch) {
    // A slot stored under an older epoch is reported as -1, so bumping the epoch drops every
    // cached slot at once.
    return weltenor$cachedMeshEpoch == epoch ? weltenor$cachedMeshSlot : -1;
  }

  @Override
  public void weltenor$cacheMeshSlot(int epoch, int slot) {
    if (slot < 0) return;
    weltenor$cachedMeshEpoch = epoch;
    weltenor$cachedMeshSlot = slot;
  }

  @Override
  public boolean weltenor$translucentVboReady() {
    return weltenor$translucentVboReady;
  }

  @Override
  public void weltenor$setTranslucentVboReady(boolean ready) {
    weltenor$translucentVboReady = ready;
  }

  @Override
  public void weltenor$requestRegionalRecovery() {
    // Recovery is requested at most once per generation.
    if (weltenor$regionalRecoveryGeneration == weltenor$generation) return;
    ChunkRenderDispatcher.RenderChunk self = (ChunkRenderDispatcher.RenderChunk) (Object) this;
    // If m_112841_ reports true, nothing is recorded, so a later call in the same generation can
    // still try.
    if (self.m_112841_()) return;
    self.m_112828_(false);
    weltenor$regionalRecoveryGeneration = weltenor$generation;
  }

  @Unique
  private static int weltenor$frameDistance(int current, int previous) {
    if (previous == Integer.MIN_VALUE) return Integer.MAX_VALUE;
    // The subtraction is done in long so that it cannot overflow. For example, current 10 and
    // previous 7 gives 3, while a current frame before previous gives Integer.MAX_VALUE.
    long distance = (long) current - previous;
    return distance < 0 ? Integer.MAX_VALUE : (int)Math.min(Integer.MAX_VALUE, distance);
  }

  @Unique
  private static long weltenor$nextGeneration(long generation) {
    long next = generation + 1L;
    // At Long.MAX_VALUE the increment overflows to a negative number, so the counter wraps back to
    // 1 and stays positive.
    return next > 0L ? next : 1L;
  }
}
