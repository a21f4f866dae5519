/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public class ModelBlockRenderer {
    private static final Direction[] DIRECTIONS = Direction.values();
    private final BlockColors f_110995_;

    public ModelBlockRenderer(BlockColors blockColors) {
        this.f_110995_ = blockColors;
    }

    public void tesselateBlock(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos, PoseStack poseStack,
                               VertexConsumer consumer, boolean checkSides, RandomSource random, long seed, int overlay,
                               ModelData modelData, RenderType renderType) {
        // Picks AO from the model alone; Minecraft also requires the game's smooth-lighting option
        // and a block that emits no light, and first shifts the pose by the block's offset.
        if (model.useAmbientOcclusion()) {
            tesselateWithAO(level, model, state, pos, poseStack, consumer, checkSides, random, seed, overlay, modelData, renderType);
        } else {
            tesselateWithoutAO(level, model, state, pos, poseStack, consumer, checkSides, random, seed, overlay, modelData, renderType);
        }
    }

    public void tesselateWithAO(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos, PoseStack poseStack,
                                VertexConsumer consumer, boolean checkSides, RandomSource random, long seed, int overlay,
                                ModelData modelData, RenderType renderType) {
        float[] shape = new float[12];
        BitSet shapeFlags = new BitSet(3);
        AmbientOcclusionFace aoFace = new AmbientOcclusionFace();
        BlockPos.MutableBlockPos neighbour = new BlockPos.MutableBlockPos();
        for (Direction direction : DIRECTIONS) {
            random.m_188584_(seed);
            List<BakedQuad> quads = model.getQuads(state, direction, random, modelData, renderType);
            neighbour.m_122159_(pos, direction);
            if (!quads.isEmpty() && (!checkSides || Block.m_152444_(state, level, pos, direction, neighbour))) {
                m_111012_(level, state, pos, poseStack, consumer, quads, shape, shapeFlags, aoFace, overlay);
            }
        }
        random.m_188584_(seed);
        List<BakedQuad> quads = model.getQuads(state, null, random, modelData, renderType);
        if (!quads.isEmpty()) {
            m_111012_(level, state, pos, poseStack, consumer, quads, shape, shapeFlags, aoFace, overlay);
        }
    }

    public void tesselateWithoutAO(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos, PoseStack poseStack,
                                   VertexConsumer consumer, boolean checkSides, RandomSource random, long seed, int overlay,
                                   ModelData modelData, RenderType renderType) {
        BitSet shapeFlags = new BitSet(3);
        BlockPos.MutableBlockPos neighbour = new BlockPos.MutableBlockPos();
        for (Direction direction : DIRECTIONS) {
            random.m_188584_(seed);
            List<BakedQuad> quads = model.getQuads(state, direction, random, modelData, renderType);
            neighbour.m_122159_(pos, direction);
            if (!quads.isEmpty() && (!checkSides || Block.m_152444_(state, level, pos, direction, neighbour))) {
                int light = LevelRenderer.m_109537_(level, state, neighbour);
                m_111001_(level, state, pos, light, overlay, false, poseStack, consumer, quads, shapeFlags);
            }
        }
        random.m_188584_(seed);
        List<BakedQuad> quads = model.getQuads(state, null, random, modelData, renderType);
        if (!quads.isEmpty()) {
            m_111001_(level, state, pos, -1, overlay, true, poseStack, consumer, quads, shapeFlags);
        }
    }

    /** renderModelFaceAO. */
    private void m_111012_(BlockAndTintGetter level, BlockState state, BlockPos pos, PoseStack poseStack, VertexConsumer consumer,
                           List<BakedQuad> quads, float[] shape, BitSet shapeFlags, AmbientOcclusionFace aoFace, int overlay) {
        for (BakedQuad quad : quads) {
            // Here the quad's shape and direction are never computed or passed; Minecraft derives
            // each corner's light and shade from them and the neighbours.
            aoFace.calculate(level, state, pos);
            float[] b = aoFace.brightness;
            int[] l = aoFace.lightmap;
            putQuadData(level, state, pos, consumer, poseStack.last(), quad, b[0], b[1], b[2], b[3], l[0], l[1], l[2], l[3], overlay);
        }
    }

    /** renderModelFaceFlat. */
    private void m_111001_(BlockAndTintGetter level, BlockState state, BlockPos pos, int light, int overlay, boolean repackLight,
                           PoseStack poseStack, VertexConsumer consumer, List<BakedQuad> quads, BitSet shapeFlags) {
        for (BakedQuad quad : quads) {
            if (repackLight) {
                // Always reads light at the block itself; Minecraft checks the quad's shape and
                // reads the neighbour it faces when the quad lies flush with that face.
                light = LevelRenderer.m_109537_(level, state, pos);
            }
            // Brightness stays 1 here; Minecraft uses the level's shade for the quad's direction.
            putQuadData(level, state, pos, consumer, poseStack.last(), quad, 1.0F, 1.0F, 1.0F, 1.0F, light, light, light, light, overlay);
        }
    }

    private void putQuadData(BlockAndTintGetter level, BlockState state, BlockPos pos, VertexConsumer consumer, PoseStack.Pose pose,
                             BakedQuad quad, float brightness0, float brightness1, float brightness2, float brightness3,
                             int light0, int light1, int light2, int light3, int overlay) {
        float red = 1.0F;
        float green = 1.0F;
        float blue = 1.0F;
        if (quad.m_111304_()) {
            int color = f_110995_.m_92577_(state, level, pos, quad.m_111305_());
            red = (color >> 16 & 255) / 255.0F;
            green = (color >> 8 & 255) / 255.0F;
            blue = (color & 255) / 255.0F;
        }
        consumer.putBulkData(pose, quad, new float[] {brightness0, brightness1, brightness2, brightness3}, red, green, blue,
                new int[] {light0, light1, light2, light3}, overlay, true);
    }

    /** The stand-in has no light engine, so every corner is fully lit and unshaded. */
    public static class AmbientOcclusionFace {
        final float[] brightness = new float[4];
        final int[] lightmap = new int[4];

        public AmbientOcclusionFace() {
        }

        void calculate(BlockAndTintGetter level, BlockState state, BlockPos pos) {
            Arrays.fill(brightness, 1.0F);
            Arrays.fill(lightmap, LevelRenderer.m_109537_(level, state, pos));
        }
    }
}
