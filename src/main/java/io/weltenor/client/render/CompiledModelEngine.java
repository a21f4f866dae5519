/*
 * Builds, once per resource generation, a table from block state id to a precompiled quad list for
 * every state whose model class is exactly SimpleBakedModel, and hands entries out only while that
 * generation is still current. rebuild walks every registered state id, compiles each distinct
 * model once, then publishes the table, counts and generation. get checks the switch, the
 * generation and the model class before indexing the table, and clear empties everything. All
 * shared state lives in volatile static fields.
 */
package io.weltenor.client.render;

import io.weltenor.client.scheduler.ResourceGenerationTracker;

import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Per-state table of pre-captured quads for SimpleBakedModel block models, valid for one
 * resource generation. Disabled when the system property
 * {@code weltenor.goldenCompiledModels} is set.
 */
public final class CompiledModelEngine {
    /**
     * Read once at class load; when the property is true, rebuild only clears and get always
     * returns null.
     */
    private static final boolean ENABLED = !Boolean.getBoolean("weltenor.goldenCompiledModels");

    private static final Direction[] DIRECTIONS = Direction.values();

    private static volatile WeltenorCompiledModel[] byStateId = new WeltenorCompiledModel[0];
    /**
     * Long.MIN_VALUE marks that no table has been built.
     */
    private static volatile long compiledGeneration = Long.MIN_VALUE;
    private static volatile int compiledStates;
    private static volatile int fallbackStates;

    private CompiledModelEngine() {
    }

    /**
     * Compile every block state once. SimpleBakedModel only; anything else compiles to
     * null and keeps vanilla routing. One WeltenorCompiledModel is shared across all
     * states using the same model.
     */
    public static synchronized void rebuild() {
        if (!ENABLED) {
            clear();
            return;
        }

        // Captured before the walk, so the table is stamped with the generation it started under.
        final long generation = ResourceGenerationTracker.current();
        final int stateCount = Block.f_49791_.m_13562_();
        final WeltenorCompiledModel[] table = new WeltenorCompiledModel[stateCount];
        // Keyed by identity, so states sharing one model instance share one compiled result; the
        // first state seen for a model is the one passed to compile.
        final IdentityHashMap<BakedModel, WeltenorCompiledModel> shared = new IdentityHashMap<>();
        final RandomSource random = RandomSource.m_216335_(42L);

        int compiled = 0;
        int fallback = 0;
        BlockRenderDispatcher blockRenderer = Minecraft.m_91087_().m_91289_();
        for (int id = 0; id < stateCount; id++) {
            BlockState state = Block.f_49791_.m_7942_(id);
            if (state == null) {
                fallback++;
                continue;
            }
            BakedModel model = blockRenderer.m_110910_(state);
            // Exact class match: subclasses of SimpleBakedModel count as fallback, the same as
            // null models and null states.
            if (model == null || model.getClass() != SimpleBakedModel.class) {
                fallback++;
                continue;
            }
            WeltenorCompiledModel compiledModel = shared.get(model);
            if (compiledModel == null) {
                compiledModel = compile(model, state, random);
                shared.put(model, compiledModel);
            }
            table[id] = compiledModel;
            compiled++;
        }

        // The generation is written last; a reader in get that sees the new generation through the
        // volatile read is therefore guaranteed to see the new table too.
        byStateId = table;
        compiledStates = compiled;
        fallbackStates = fallback;
        compiledGeneration = generation;
    }

    /** Engine model for a state id, or null to fall back to vanilla getQuads. */
    public static WeltenorCompiledModel get(int stateId, BakedModel model) {
        // The class check repeats on the caller's model, because the model passed in need not be
        // the one the table was built from.
        if (!ENABLED || compiledGeneration != ResourceGenerationTracker.current()
                || model == null || model.getClass() != SimpleBakedModel.class) {
            return null;
        }
        WeltenorCompiledModel[] table = byStateId;
        // Ids outside the table, including negatives, fall back to vanilla with null.
        return stateId >= 0 && stateId < table.length ? table[stateId] : null;
    }

    public static int compiledStates() {
        return compiledStates;
    }

    public static int fallbackStates() {
        return fallbackStates;
    }

    /**
     * Resets the generation to the unbuilt marker along with the table and both counts.
     */
    public static void clear() {
        byStateId = new WeltenorCompiledModel[0];
        compiledGeneration = Long.MIN_VALUE;
        compiledStates = 0;
        fallbackStates = 0;
    }

    // Six face buckets in direction order, then the unculled bucket; each query uses
    // the same random seed.
    private static WeltenorCompiledModel compile(BakedModel model, BlockState state, RandomSource random) {
        @SuppressWarnings("unchecked")
        List<BakedQuad>[] buckets = new List[7];
        int total = 0;
        for (Direction direction : DIRECTIONS) {
            random.m_188584_(42L);
            List<BakedQuad> quads = model.m_213637_(state, direction, random);
            buckets[direction.m_122411_()] = quads;
            total += quads.size();
        }
        random.m_188584_(42L);
        buckets[6] = model.m_213637_(state, null, random);
        total += buckets[6].size();

        // Example: bucket sizes 2,0,0,0,0,0,3 give offsets 0,2,2,2,2,2,2,5; offsets[7] holds the
        // total, so bucket b spans offsets[b] to offsets[b+1].
        BakedQuad[] flattened = new BakedQuad[total];
        int[] offsets = new int[8];
        int cursor = 0;
        for (int bucket = 0; bucket < 7; bucket++) {
            offsets[bucket] = cursor;
            List<BakedQuad> quads = buckets[bucket];
            int size = quads.size();
            for (int i = 0; i < size; i++) {
                flattened[cursor++] = quads.get(i);
            }
        }
        offsets[7] = cursor;
        return new WeltenorCompiledModel(flattened, offsets);
    }
}
