/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.multipart.AndCondition;
import net.minecraft.client.renderer.block.model.multipart.KeyValueCondition;
import net.minecraft.client.renderer.block.model.multipart.OrCondition;
import net.minecraft.core.Direction;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class ModelManager implements PreparableReloadListener {
    private volatile Map<BlockState, BakedModel> blockModels = Map.of();

    public BakedModel getBlockModel(BlockState state) {
        return blockModels.get(state);
    }

    /** Bakes on the preparation executor, waits at the barrier, then swaps the models in on the reload executor. */
    @Override
    public CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager resourceManager,
                                          ProfilerFiller preparationProfiler, ProfilerFiller reloadProfiler,
                                          Executor preparationExecutor, Executor reloadExecutor) {
        return CompletableFuture.supplyAsync(ModelManager::bakeBlockModels, preparationExecutor)
                .thenCompose(barrier::m_6769_)
                .thenAcceptAsync(models -> blockModels = models, reloadExecutor);
    }

    /** The stand-in has no model files: one cube per block (grass tinted, with an unculled quad), the fence multipart. */
    private static Map<BlockState, BakedModel> bakeBlockModels() {
        StateDefinition<Block, BlockState> fence = Blocks.FENCE.m_49965_();
        KeyValueCondition north = new KeyValueCondition("north", "true");
        KeyValueCondition east = new KeyValueCondition("east", "true");
        // The game's fence uses a post plus one part per side, each keyed on a single direction;
        // the UP and DOWN parts here, keyed on AndCondition and OrCondition, have no counterpart
        // there.
        BakedModel fenceModel = new MultiPartBakedModel(List.of(
                Map.entry(state -> true, box(0.375F, 0.625F)),
                Map.entry(north.m_7289_(fence), face(Direction.NORTH)),
                Map.entry(east.m_7289_(fence), face(Direction.EAST)),
                Map.entry(new AndCondition(List.of(north, east)).m_7289_(fence), face(Direction.UP)),
                Map.entry(new OrCondition(List.of(north, east)).m_7289_(fence), face(Direction.DOWN))));
        Map<Block, BakedModel> cubes = new IdentityHashMap<>();
        Map<BlockState, BakedModel> models = new IdentityHashMap<>();
        for (int id = 0; id < Block.f_49791_.m_13562_(); id++) {
            BlockState state = Block.f_49791_.m_7942_(id);
            Block block = state.m_60734_();
            if (block != Blocks.AIR) {
                models.put(state, block == Blocks.FENCE ? fenceModel : cubes.computeIfAbsent(block, b -> cube(b == Blocks.GRASS_BLOCK)));
            }
        }
        return models;
    }

    private static BakedModel cube(boolean grass) {
        Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);
        for (Direction direction : Direction.values()) {
            faces.put(direction, List.of(quad(direction, 0.0F, 1.0F, grass && direction == Direction.UP ? 0 : -1)));
        }
        return new SimpleBakedModel(grass ? List.of(quad(Direction.UP, 0.25F, 0.75F, 0)) : List.of(), faces);
    }

    private static BakedModel box(float min, float max) {
        List<BakedQuad> quads = new ArrayList<>();
        for (Direction direction : Direction.values()) {
            quads.add(quad(direction, min, max, -1));
        }
        return new SimpleBakedModel(quads, Map.of());
    }

    private static BakedModel face(Direction direction) {
        return new SimpleBakedModel(List.of(), Map.of(direction, List.of(quad(direction, 0.0F, 1.0F, -1))));
    }

    /** The face of the box min..max (on every axis) toward direction: white, light and normal left 0 as baked. */
    private static BakedQuad quad(Direction direction, float min, float max, int tintIndex) {
        int[] normal = {direction.m_122429_(), direction.m_122430_(), direction.m_122431_()};
        int axis = normal[0] != 0 ? 0 : normal[1] != 0 ? 1 : 2;
        int[] vertices = new int[32];
        for (int corner = 0; corner < 4; corner++) {
            float[] position = new float[3];
            float u = corner == 1 || corner == 2 ? max : min;
            float v = corner >= 2 ? max : min;
            position[axis] = normal[axis] > 0 ? max : min;
            position[(axis + 1) % 3] = u;
            position[(axis + 2) % 3] = v;
            int base = corner * 8;
            vertices[base] = Float.floatToIntBits(position[0]);
            vertices[base + 1] = Float.floatToIntBits(position[1]);
            vertices[base + 2] = Float.floatToIntBits(position[2]);
            vertices[base + 3] = -1;
            // These u and v slots hold the face's own 0 to 1 coordinates here, where the game
            // stores the sprite's texture atlas coordinates.
            vertices[base + 4] = Float.floatToIntBits(u);
            vertices[base + 5] = Float.floatToIntBits(v);
        }
        return new BakedQuad(vertices, tintIndex, direction);
    }
}
