/*
 * Resets Weltenor's render caches when the model manager starts a resource reload, and rebuilds
 * compiled models once that reload finishes. The HEAD hook runs before reload builds its future,
 * so the clearing happens first. The RETURN hook then replaces the returned future with one that
 * calls CompiledModelEngine.rebuild after it. Tasks created after the reload pick up the advanced
 * resource generation, while tasks created before it keep the older value.
 */
package io.weltenor.mixin.client;

import io.weltenor.client.MultipartPredicateCache;
import io.weltenor.client.metrics.WeltenorMetrics;
import io.weltenor.client.render.CompiledModelEngine;
import io.weltenor.client.scheduler.DirtySectionRegistry;
import io.weltenor.client.scheduler.ResourceGenerationTracker;
import io.weltenor.client.terrain.RegionalTerrainRuntime;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ModelManager.class)
public abstract class ModelManagerMixin {
  @Inject(method = "reload", at = @At("HEAD"))
  private void weltenor$resetRenderCaches(
      PreparableReloadListener.PreparationBarrier preparationBarrier,
      ResourceManager resourceManager,
      ProfilerFiller preparationProfiler,
      ProfilerFiller reloadProfiler,
      Executor preparationExecutor,
      Executor reloadExecutor,
      CallbackInfoReturnable<CompletableFuture<Void>> callbackInfo) {
    // The caches are cleared before the generation is advanced, so nothing filled under the old
    // resources is still held once the new generation value is visible.
    MultipartPredicateCache.clear();
    CompiledModelEngine.clear();
    DirtySectionRegistry.clear();
    ResourceGenerationTracker.advance();
    RegionalTerrainRuntime.instance().clear();
    WeltenorMetrics.resourceGenerationChanged();
  }

  /**
   * Mixin only lets setReturnValue work on a cancellable callback, so the flag is needed even
   * though nothing is cancelled.
   */
  @Inject(method = "reload", at = @At("RETURN"), cancellable = true)
  private void weltenor$compileModelsAfterReload(
      PreparableReloadListener.PreparationBarrier preparationBarrier,
      ResourceManager resourceManager,
      ProfilerFiller preparationProfiler,
      ProfilerFiller reloadProfiler,
      Executor preparationExecutor,
      Executor reloadExecutor,
      CallbackInfoReturnable<CompletableFuture<Void>> callbackInfo) {
    CompletableFuture<Void> original = callbackInfo.getReturnValue();
    // thenRun runs the rebuild only if the reload completes normally; if the reload fails, the
    // chained future completes with the same exception and no rebuild happens.
    callbackInfo.setReturnValue(original.thenRun(CompiledModelEngine::rebuild));
  }
}
