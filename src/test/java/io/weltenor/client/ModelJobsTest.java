/*
 * Tests cover three behaviours the mod adds to model code. Building the same multipart conditions
 * twice for one block returns the very same predicate objects, and they still test block states
 * correctly. A model manager reload raises the resource generation and empties the compiled-model
 * and predicate caches before its preparation barrier lets it continue, then compiles the new
 * models once it completes. The direct vertex consumer writes grass quads into a
 * TerrainMeshPayload byte for byte as a vanilla BufferBuilder does, with tesselate feeding both
 * paths the same model calls and mesh filling a newly acquired payload.
 */
package io.weltenor.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import io.weltenor.client.gpu.TerrainMeshPayload;
import io.weltenor.client.render.CompiledModelEngine;
import io.weltenor.client.render.DirectBlockVertexConsumer;
import io.weltenor.client.scheduler.ResourceGenerationTracker;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.model.multipart.AndCondition;
import net.minecraft.client.renderer.block.model.multipart.Condition;
import net.minecraft.client.renderer.block.model.multipart.KeyValueCondition;
import net.minecraft.client.renderer.block.model.multipart.OrCondition;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraftforge.client.model.data.ModelData;

import org.junit.jupiter.api.Test;

/** Multipart predicates, resource reload and block tessellation through the stand-in game's calls, with the mod's mixins applied by the loader agent. */
class ModelJobsTest {
    /**
     * Returns air for every position, so face checks never find a neighbour that hides a face.
     */
    static final BlockAndTintGetter AIR = pos -> Blocks.AIR.m_49966_();
    static final BlockPos ORIGIN = new BlockPos(0, 0, 0);

    /** The running stand-in game, its models just reloaded (and so compiled). */
    static Minecraft reloadedGame() {
        // Reloads on every call, so each test starts from freshly compiled models.
        Minecraft game = Minecraft.m_91087_() != null ? Minecraft.m_91087_() : new Minecraft(16, 16);
        game.reloadResources();
        return game;
    }

    static void tesselate(boolean ao, BlockAndTintGetter level, BlockState state, BlockPos pos, VertexConsumer consumer,
                          boolean checkFaces) {
        ModelBlockRenderer renderer = Minecraft.m_91087_().m_91289_().getModelRenderer();
        BakedModel model = Minecraft.m_91087_().m_91289_().m_110910_(state);
        // The random source and the seed argument are both fixed at 42, so every call makes the
        // same model picks and the two paths see the same quads.
        RandomSource random = RandomSource.m_216335_(42L);
        if (ao) {
            renderer.tesselateWithAO(level, model, state, pos, new PoseStack(), consumer, checkFaces, random, 42L, 0, ModelData.EMPTY, null);
        } else {
            renderer.tesselateWithoutAO(level, model, state, pos, new PoseStack(), consumer, checkFaces, random, 42L, 0, ModelData.EMPTY, null);
        }
    }

    static TerrainMeshPayload mesh(boolean ao, BlockAndTintGetter level, BlockState state, BlockPos pos, boolean checkFaces) {
        // The payload is acquired here and must be released by the caller, as the consumer test
        // does at the end of each pass.
        TerrainMeshPayload payload = TerrainMeshPayload.acquire();
        DirectBlockVertexConsumer consumer = new DirectBlockVertexConsumer();
        consumer.configure(payload, 0.0F, 0.0F, 0.0F);
        tesselate(ao, level, state, pos, consumer, checkFaces);
        return payload;
    }

    /** The fence's key-value predicate and the and/or of north and east, built anew. */
    private static List<Predicate<BlockState>> fencePredicates(StateDefinition<Block, BlockState> fence) {
        KeyValueCondition north = new KeyValueCondition("north", "true");
        List<Condition> both = List.of(north, new KeyValueCondition("east", "true"));
        // The predicates come back in the order north, and, or, which is the order of the expected
        // strings.
        return List.of(north.m_7289_(fence), new AndCondition(both).m_7289_(fence), new OrCondition(both).m_7289_(fence));
    }

    @Test
    void equalConditionsGiveOneSharedPredicateThatTestsStates() {
        StateDefinition<Block, BlockState> fence = Blocks.FENCE.m_49965_();
        List<Predicate<BlockState>> first = fencePredicates(fence);
        List<Predicate<BlockState>> second = fencePredicates(fence);
        // Per predicate (north, and, or), its result for the states (north, east) = ff, ft, tf, tt.
        String[] expected = {"0011", "0001", "0111"};
        for (int p = 0; p < 3; p++) {
            // assertSame shows that the second build returned the same object, not merely an equal
            // one.
            assertSame(first.get(p), second.get(p));
            for (int s = 0; s < 4; s++) {
                assertEquals(expected[p].charAt(s) == '1', first.get(p).test(fence.m_61056_().get(s)), p + "/" + s);
            }
        }
    }

    @Test
    void reloadEmptiesCachesAtOnceAndCompilesWhenItsFutureCompletes() {
        Minecraft game = reloadedGame();
        BlockState stone = Blocks.STONE.m_49966_();
        // Compiled models are looked up by the state's id from f_49791_ together with the model.
        int id = Block.f_49791_.m_7447_(stone);
        BakedModel before = game.m_91289_().m_110910_(stone);
        assertNotNull(CompiledModelEngine.get(id, before));
        KeyValueCondition north = new KeyValueCondition("north", "true");
        Predicate<BlockState> cached = north.m_7289_(Blocks.FENCE.m_49965_());
        long generation = ResourceGenerationTracker.current();
        CompletableFuture<Void> gate = new CompletableFuture<>();
        // The barrier returns a future chained to gate, so the reload cannot get past that point
        // until gate completes; both executors run tasks inline.
        CompletableFuture<Void> reload = game.modelManager.reload(new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> m_6769_(T value) {
                return gate.thenApply(ignored -> value);
            }
        }, null, null, null, Runnable::run, Runnable::run);
        // These checks run before gate completes, so the generation bump and cache clearing happen
        // as soon as the reload starts.
        assertEquals(generation + 1, ResourceGenerationTracker.current());
        assertNull(CompiledModelEngine.get(id, before));
        assertEquals(0, CompiledModelEngine.compiledStates());
        // A new predicate object shows that the predicate cache was cleared as well.
        assertNotSame(cached, north.m_7289_(Blocks.FENCE.m_49965_()));
        gate.complete(null);
        // Completing gate runs the rest of the reload inline, and join waits for it.
        reload.join();
        BakedModel after = game.m_91289_().m_110910_(stone);
        assertNotSame(before, after);
        assertNotNull(CompiledModelEngine.get(id, after));
        // The whole reload raises the generation only once.
        assertEquals(generation + 1, ResourceGenerationTracker.current());
    }

    @Test
    void directConsumerWritesQuadsIntoThePayloadAsTheVanillaPathWritesThem() {
        reloadedGame();
        BlockState grass = Blocks.GRASS_BLOCK.m_49966_();
        // Both the smooth-lighting and the flat path are checked.
        for (boolean ao : new boolean[] {true, false}) {
            TerrainMeshPayload payload = mesh(ao, AIR, grass, ORIGIN, true);
            BufferBuilder vanilla = new BufferBuilder(256);
            vanilla.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85811_);
            tesselate(ao, AIR, grass, ORIGIN, vanilla, true);
            BufferBuilder.RenderedBuffer rendered = vanilla.end();
            // Six culled faces and the unculled quad: 4 vertices of 32 bytes and 6 indices each.
            assertEquals(7 * 4 * 32, payload.byteSize());
            assertEquals(7 * 6, payload.indexCount());
            assertEquals(7 * 6, rendered.m_231198_().f_166797_());
            // ByteBuffer.equals compares the remaining bytes, so the payload's vertex data must
            // match vanilla's exactly.
            assertEquals(rendered.m_231196_(), payload.vertexBuffer());
            // The up face (the second quad) is tinted 0x91BD59 at brightness 1, fully lit, its normal from the face.
            ByteBuffer bytes = payload.vertexBuffer();
            // 4 * 32 = 128 is the first vertex of the second quad: colour at bytes 12 to 15, two
            // light shorts at 24 and 26, normal at 28 to 30.
            int up = 4 * 32;
            assertEquals(List.of(0x91, 0xBD, 0x59, 0xFF), List.of(bytes.get(up + 12) & 255, bytes.get(up + 13) & 255,
                    bytes.get(up + 14) & 255, bytes.get(up + 15) & 255));
            assertEquals(List.of((short) 0xF0, (short) 0xF0), List.of(bytes.getShort(up + 24), bytes.getShort(up + 26)));
            assertEquals(List.of((byte) 0, (byte) 127, (byte) 0), List.of(bytes.get(up + 28), bytes.get(up + 29), bytes.get(up + 30)));
            // Returns the payload before the next pass acquires another.
            payload.release();
        }
    }
}
