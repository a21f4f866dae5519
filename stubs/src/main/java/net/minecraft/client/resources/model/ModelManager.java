/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client.resources.model;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager implements PreparableReloadListener {
    /** The stand-in's block models are registered here directly instead of being loaded from resources. */
    public final Map<BlockState, BakedModel> blockModels = new ConcurrentHashMap<>();

    public BakedModel getBlockModel(BlockState state) {
        return blockModels.get(state);
    }

    /** Nothing is loaded or baked, so the reload only waits at the barrier. */
    @Override
    public CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager resourceManager,
                                          ProfilerFiller preparationProfiler, ProfilerFiller reloadProfiler,
                                          Executor preparationExecutor, Executor reloadExecutor) {
        return barrier.m_6769_(null);
    }
}
