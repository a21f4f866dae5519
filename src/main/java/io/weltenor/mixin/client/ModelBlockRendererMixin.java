/*
 * Speeds up block-model tessellation by replacing both lighting paths of ModelBlockRenderer and by
 * writing quads straight into a DirectBlockVertexConsumer. Each tesselate hook cancels the
 * original, borrows per-thread scratch buffers and picks quads for each face. It takes them from a
 * compiled model when CompiledModelEngine has one, otherwise from a SimpleBakedModel directly,
 * otherwise from the model with the random reseeded. Faces are culled against their neighbours
 * before drawing, and the unculled quads are drawn last. The scratch is acquired first and
 * released in finally; when acquiring the thread's own instance fails, a fresh instance is used so
 * no arrays are shared between calls.
 */
package io.weltenor.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.weltenor.client.metrics.EngineMetrics;
import io.weltenor.client.render.CompiledModelEngine;
import io.weltenor.client.render.DirectBlockVertexConsumer;
import io.weltenor.client.render.ModelRenderScratch;
import io.weltenor.client.render.WeltenorCompiledModel;

import java.util.BitSet;
import java.util.List;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModelBlockRenderer.class)
public abstract class ModelBlockRendererMixin {
    @Unique
    private static final Direction[] weltenor$DIRECTIONS = Direction.values();

    @Unique
    private static final ThreadLocal<ModelRenderScratch> weltenor$SCRATCH =
            ThreadLocal.withInitial(ModelRenderScratch::new);

    @Shadow
    @Final
    private BlockColors f_110995_;

    /**
     * Mixin binds this stub to the target's m_111012_, so the body never runs.
     */
    @Shadow
    private void m_111012_(BlockAndTintGetter level, BlockState state, BlockPos position, PoseStack poseStack,
                           VertexConsumer consumer, List<BakedQuad> quads, float[] shape, BitSet shapeFlags,
                           ModelBlockRenderer.AmbientOcclusionFace aoFace, int overlay) {
        throw new AssertionError();
    }

    @Shadow
    private void m_111001_(BlockAndTintGetter level, BlockState state, BlockPos position, int light, int overlay,
                           boolean repackLight, PoseStack poseStack, VertexConsumer consumer,
                           List<BakedQuad> quads, BitSet shapeFlags) {
        throw new AssertionError();
    }

    @Inject(
            method = "putQuadData",
            at = @At("HEAD"),
            cancellable = true
    )
    private void weltenor$directPutQuad(
            BlockAndTintGetter level, BlockState state, BlockPos position,
            VertexConsumer consumer, PoseStack.Pose pose, BakedQuad quad,
            float brightness0, float brightness1, float brightness2, float brightness3,
            int light0, int light1, int light2, int light3, int overlay,
            CallbackInfo callbackInfo
    ) {
        // Only direct consumers take this shortcut; any other consumer falls through to the
        // original putQuadData.
        if (consumer instanceof DirectBlockVertexConsumer direct) {
            float red = 1.0F;
            float green = 1.0F;
            float blue = 1.0F;
            // The tint is unpacked as 0xRRGGBB into 0..1 channels. For example, 0x91BD59 gives red
            // 145/255 ≈ 0.569, green 189/255 ≈ 0.741 and blue 89/255 ≈ 0.349, while untinted quads
            // keep 1.0.
            if (quad.m_111304_()) {
                int color = f_110995_.m_92577_(state, level, position, quad.m_111305_());
                red = (color >> 16 & 255) / 255.0F;
                green = (color >> 8 & 255) / 255.0F;
                blue = (color & 255) / 255.0F;
            }
            direct.putQuad(quad, brightness0, brightness1, brightness2, brightness3,
                    red, green, blue, light0, light1, light2, light3);
            // Cancelling stops the original method from writing the same quad a second time.
            callbackInfo.cancel();
        }
    }

    @Inject(
            method = {
                    "tesselateWithAO(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/client/resources/model/BakedModel;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;ZLnet/minecraft/util/RandomSource;JILnet/minecraftforge/client/model/data/ModelData;Lnet/minecraft/client/renderer/RenderType;)V"
            },
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 1
    )
    private void weltenor$reuseAmbientOcclusionScratch(
            BlockAndTintGetter level,
            BakedModel model,
            BlockState state,
            BlockPos position,
            PoseStack poseStack,
            VertexConsumer consumer,
            boolean checkFaces,
            RandomSource random,
            long seed,
            int overlay,
            ModelData modelData,
            RenderType renderType,
            CallbackInfo callbackInfo
    ) {
        // Cancelled at HEAD, so this body is the whole tessellation for ambient-occlusion
        // lighting.
        callbackInfo.cancel();
        ModelRenderScratch primaryScratch = weltenor$SCRATCH.get();
        // If the thread's scratch is already held, acquire fails and a fresh instance is made and
        // acquired, so the outer call's buffers are not overwritten.
        ModelRenderScratch scratch = primaryScratch.acquire() ? primaryScratch : new ModelRenderScratch();
        if (scratch != primaryScratch) scratch.acquire();
        float[] shape = scratch.shape;
        BitSet shapeFlags = scratch.shapeFlags;
        ModelBlockRenderer.AmbientOcclusionFace aoFace = scratch.aoFace;
        BlockPos.MutableBlockPos neighbourPosition = scratch.neighbourPosition;
        try {
            // The exact-class test sends subclasses of SimpleBakedModel through the general
            // getQuads path.
            SimpleBakedModel simpleModel =
                    model.getClass() == SimpleBakedModel.class ? (SimpleBakedModel) model : null;
            int stateId = Block.f_49791_.m_7447_(state);
            WeltenorCompiledModel compiled = CompiledModelEngine.get(stateId, model);
            // Counts a compiled-model hit or miss for every block tessellated.
            EngineMetrics.compiledModel(compiled != null);
            for (Direction direction : weltenor$DIRECTIONS) {
                List<BakedQuad> quads;
                if (compiled != null) {
                    quads = compiled.face(direction);
                } else if (simpleModel != null) {
                    quads = simpleModel.m_213637_(state, direction, random);
                } else {
                    // Reseeding before each getQuads call gives every face the same random
                    // sequence from the given seed.
                    random.m_188584_(seed);
                    quads = model.getQuads(state, direction, random, modelData, renderType);
                }
                // Empty faces skip the neighbour lookup and the cull test entirely.
                if (quads.isEmpty()) continue;
                neighbourPosition.m_122159_(position, direction);
                // With checkFaces false every face is drawn; otherwise Block.m_152444_ decides
                // against the neighbour.
                if (!checkFaces || Block.m_152444_(state, level, position, direction, neighbourPosition)) {
                    m_111012_(level, state, position, poseStack, consumer, quads, shape, shapeFlags, aoFace, overlay);
                }
            }
            // Quads with no cull direction are drawn after all six faces and are never culled.
            List<BakedQuad> unculledQuads;
            if (compiled != null) {
                unculledQuads = compiled.unculled();
            } else if (simpleModel != null) {
                unculledQuads = simpleModel.m_213637_(state, null, random);
            } else {
                random.m_188584_(seed);
                unculledQuads = model.getQuads(state, null, random, modelData, renderType);
            }
            if (!unculledQuads.isEmpty()) {
                m_111012_(level, state, position, poseStack, consumer, unculledQuads, shape, shapeFlags, aoFace, overlay);
            }
        } finally {
            // Released in finally so an exception while drawing does not leave the thread's
            // scratch held.
            scratch.release();
        }
    }

    @Inject(
            method = {
                    "tesselateWithoutAO(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/client/resources/model/BakedModel;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;ZLnet/minecraft/util/RandomSource;JILnet/minecraftforge/client/model/data/ModelData;Lnet/minecraft/client/renderer/RenderType;)V"
            },
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 1
    )
    private void weltenor$reuseFlatLightingScratch(
            BlockAndTintGetter level,
            BakedModel model,
            BlockState state,
            BlockPos position,
            PoseStack poseStack,
            VertexConsumer consumer,
            boolean checkFaces,
            RandomSource random,
            long seed,
            int overlay,
            ModelData modelData,
            RenderType renderType,
            CallbackInfo callbackInfo
    ) {
        // Cancelled at HEAD, so this body is the whole tessellation for flat lighting; it needs
        // only the bit set and neighbour position from the scratch.
        callbackInfo.cancel();
        ModelRenderScratch primaryScratch = weltenor$SCRATCH.get();
        ModelRenderScratch scratch = primaryScratch.acquire() ? primaryScratch : new ModelRenderScratch();
        if (scratch != primaryScratch) scratch.acquire();
        BitSet shapeFlags = scratch.shapeFlags;
        BlockPos.MutableBlockPos neighbourPosition = scratch.neighbourPosition;
        try {
            SimpleBakedModel simpleModel =
                    model.getClass() == SimpleBakedModel.class ? (SimpleBakedModel) model : null;
            int stateId = Block.f_49791_.m_7447_(state);
            WeltenorCompiledModel compiled = CompiledModelEngine.get(stateId, model);
            EngineMetrics.compiledModel(compiled != null);
            for (Direction direction : weltenor$DIRECTIONS) {
                List<BakedQuad> quads;
                if (compiled != null) {
                    quads = compiled.face(direction);
                } else if (simpleModel != null) {
                    quads = simpleModel.m_213637_(state, direction, random);
                } else {
                    random.m_188584_(seed);
                    quads = model.getQuads(state, direction, random, modelData, renderType);
                }
                if (quads.isEmpty()) continue;
                neighbourPosition.m_122159_(position, direction);
                if (!checkFaces || Block.m_152444_(state, level, position, direction, neighbourPosition)) {
                    // Light is sampled at the neighbouring position the face points toward.
                    int light = LevelRenderer.m_109537_(level, state, neighbourPosition);
                    m_111001_(level, state, position, light, overlay, false, poseStack, consumer, quads, shapeFlags);
                }
            }
            List<BakedQuad> unculledQuads;
            if (compiled != null) {
                unculledQuads = compiled.unculled();
            } else if (simpleModel != null) {
                unculledQuads = simpleModel.m_213637_(state, null, random);
            } else {
                random.m_188584_(seed);
                unculledQuads = model.getQuads(state, null, random, modelData, renderType);
            }
            if (!unculledQuads.isEmpty()) {
                // Unculled quads are passed light -1 with the repack flag set, instead of a light
                // value sampled at a neighbour.
                m_111001_(level, state, position, -1, overlay, true, poseStack, consumer, unculledQuads, shapeFlags);
            }
        } finally {
            scratch.release();
        }
    }
}
