package io.weltenor.client;

import static io.weltenor.client.ModelJobsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import io.weltenor.client.gpu.TerrainMeshPayload;
import io.weltenor.client.metrics.EngineMetrics;
import io.weltenor.client.metrics.WeltenorMetrics;
import io.weltenor.client.render.CompiledModelEngine;
import io.weltenor.client.render.WeltenorCompiledModel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** The rules that resource reload and block tessellation rest on: compiled faces, per-thread scratch, face culling. */
class ModelRulesTest {
    /**
     * The compiled face lists must equal the model's own getQuads lists for every direction and
     * for null, or tessellating from them would draw something other than vanilla does.
     */
    @Test
    void compiledFacesAreTheModelsOwnQuadsAndTessellationUsesThem() {
        Minecraft game = reloadedGame();
        BlockState grass = Blocks.GRASS_BLOCK.m_49966_();
        BakedModel model = game.m_91289_().m_110910_(grass);
        WeltenorCompiledModel compiled = CompiledModelEngine.get(Block.f_49791_.m_7447_(grass), model);
        for (Direction direction : Direction.values()) {
            assertEquals(model.m_213637_(grass, direction, null), compiled.face(direction));
        }
        assertEquals(model.m_213637_(grass, null, null), compiled.unculled());
        // Seven quads for grass: six direction faces plus one unculled quad.
        assertEquals(7, compiled.quadCount());
        // The fence's multipart model is not compiled: it keeps the vanilla getQuads.
        BlockState fence = Blocks.FENCE.m_49966_();
        assertNull(CompiledModelEngine.get(Block.f_49791_.m_7447_(fence), game.m_91289_().m_110910_(fence)));
        // The metrics flag is saved here and restored in finally, so later tests keep their own
        // setting.
        boolean metrics = WeltenorMetrics.enabled();
        WeltenorMetrics.setEnabled(true);
        try {
            EngineMetrics.Snapshot before = EngineMetrics.snapshot();
            // One grass block counts exactly one compiled hit and one fence block one fallback, on
            // both the smooth and the flat path.
            mesh(true, AIR, grass, ORIGIN, false).release();
            mesh(false, AIR, fence, ORIGIN, false).release();
            EngineMetrics.Snapshot after = EngineMetrics.snapshot();
            assertEquals(before.compiledModelHits() + 1, after.compiledModelHits());
            assertEquals(before.compiledModelFallbacks() + 1, after.compiledModelFallbacks());
        } finally {
            WeltenorMetrics.setEnabled(metrics);
        }
    }

    @Test
    void nestedTessellationOnOneThreadTakesAFreshScratch() {
        reloadedGame();
        BlockState stone = Blocks.STONE.m_49966_();
        List<BlockPos> outer = new ArrayList<>();
        List<BlockPos> inner = new ArrayList<>();
        // The lambda cannot name the local it is being assigned to, so it reaches itself through
        // this one-slot array.
        BlockAndTintGetter[] level = new BlockAndTintGetter[1];
        int[] depth = {0};
        // The first culling query of the first tessellation tessellates another block, nested on this thread.
        level[0] = pos -> {
            // A copy taken before the nested call, to show afterwards that the nested tessellation
            // did not overwrite the outer call's position object.
            BlockPos queried = new BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            (depth[0] == 0 ? outer : inner).add(pos);
            // Only the first query of the first outer call nests, because inner is empty just that
            // once.
            if (depth[0] == 0 && inner.isEmpty()) {
                depth[0]++;
                mesh(true, level[0], stone, new BlockPos(8, 8, 8), true).release();
                depth[0]--;
                assertEquals(queried, pos);
            }
            return Blocks.AIR.m_49966_();
        };
        mesh(true, level[0], stone, ORIGIN, true).release();
        mesh(true, level[0], stone, ORIGIN, true).release();
        // 12 outer queries are two outer calls of six neighbours each, and 6 inner queries are the
        // one nested call.
        assertEquals(List.of(12, 6), List.of(outer.size(), inner.size()));
        // Both outer calls use the thread's scratch (taken back after each); the nested call had a scratch of its own.
        assertTrue(outer.stream().allMatch(pos -> pos == outer.get(0)));
        assertTrue(inner.stream().allMatch(pos -> pos == inner.get(0) && pos != outer.get(0)));
    }

    @Test
    void checkFacesCullsTheFacesThatOpaqueNeighboursHide() {
        reloadedGame();
        // Stone above and to the north, glass to the south.
        BlockAndTintGetter level = pos -> (pos.m_123342_() == 1 || pos.m_123343_() == -1 ? Blocks.STONE
                : pos.m_123343_() == 1 ? Blocks.GLASS : Blocks.AIR).m_49966_();
        BlockState fence = Blocks.FENCE.m_49965_().m_61056_().get(3);
        for (boolean ao : new boolean[] {true, false}) {
            List<Integer> quads = new ArrayList<>();
            for (BlockState state : List.of(Blocks.GRASS_BLOCK.m_49966_(), fence)) {
                for (boolean checkFaces : new boolean[] {false, true}) {
                    TerrainMeshPayload payload = mesh(ao, level, state, ORIGIN, checkFaces);
                    // Six indices per quad, two triangles each.
                    quads.add(payload.indexCount() / 6);
                    payload.release();
                }
            }
            // Grass: six faces and an unculled quad. The fence, north and east: the post's six unculled quads, and
            // culled north, east, up (and) and down (or) faces.
            assertEquals(List.of(7, 5, 10, 8), quads);
        }
    }
}
