/*
 * Holds one worker's reusable meshing scratch and two per-state caches: baked models by state id,
 * and terrain layer masks for exact SimpleBakedModel models, kept separately for each graphics
 * mode. beginJob must run before each job: it clears scratch, captures the fancy-graphics flag,
 * and wipes both caches when the resource generation differs from the one they were filled under.
 * endJob clears scratch again. The cache arrays start at 4096 entries and grow together on demand.
 */
package io.weltenor.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.weltenor.client.memory.WorkerArena;
import io.weltenor.client.terrain.TerrainLayerIds;

import it.unimi.dsi.fastutil.objects.ReferenceArraySet;

import java.util.Arrays;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.data.ModelData;

/**
 * Per-job meshing scratch, write-owned by one worker. Model and layer-mask caches are
 * kept across jobs of the same resource generation.
 */
public final class SectionMeshingContext {
    /**
     * No real mask can equal this, since computed masks use only bits 0 to 7.
     */
    private static final short UNKNOWN_LAYER_MASK = (short) 0xFFFF;

    public final BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
    public final PoseStack poseStack = new PoseStack();
    public final WorkerArena arena = new WorkerArena();
    public final DirectBlockVertexConsumer directVertexConsumer = new DirectBlockVertexConsumer();
    public final RandomSource random = RandomSource.m_216327_();
    /**
     * Sized to the number of chunk render types.
     */
    public final ReferenceArraySet<RenderType> usedLayers = new ReferenceArraySet<>(RenderType.m_110506_().size());

    public int patchLayerMask;

    private BakedModel[] modelsByStateId = new BakedModel[4096];
    private short[] simpleLayerMasksFancy = new short[4096];
    private short[] simpleLayerMasksFast = new short[4096];
    private long modelResourceGeneration = Long.MIN_VALUE;
    private boolean fancyGraphics;

    public SectionMeshingContext() {
        Arrays.fill(simpleLayerMasksFancy, UNKNOWN_LAYER_MASK);
        Arrays.fill(simpleLayerMasksFast, UNKNOWN_LAYER_MASK);
    }

    /** Reset mutable per-job state and retain safe immutable lookup tables for one resource generation. */
    public void beginJob(long resourceGeneration) {
        resetScratch();
        // Read once per job, so every mask lookup in a job uses the same cache.
        fancyGraphics = ItemBlockRenderTypes.isFancy();
        if (this.modelResourceGeneration != resourceGeneration) {
            Arrays.fill(modelsByStateId, null);
            Arrays.fill(simpleLayerMasksFancy, UNKNOWN_LAYER_MASK);
            Arrays.fill(simpleLayerMasksFast, UNKNOWN_LAYER_MASK);
            this.modelResourceGeneration = resourceGeneration;
        }
    }

    /** Clear per-job scratch after the job ends. */
    public void endJob() {
        resetScratch();
    }

    public BakedModel cachedModel(int stateId) {
        // Out-of-range ids, including negatives, read as not cached.
        return stateId >= 0 && stateId < modelsByStateId.length ? modelsByStateId[stateId] : null;
    }

    public void cacheModel(int stateId, BakedModel model) {
        if (stateId < 0) {
            return;
        }
        ensureModelCapacity(stateId + 1);
        modelsByStateId[stateId] = model;
    }

    /** Only exact SimpleBakedModel instances take the fast path. */
    public boolean simpleFastPath(BakedModel model) {
        return model != null && model.getClass() == SimpleBakedModel.class;
    }

    /**
     * Bit mask of the terrain layers a fast-path model renders in, cached per state and
     * graphics mode; 0 for models off the fast path.
     */
    public int simpleLayerMask(int stateId, BlockState blockState, BakedModel model) {
        if (!simpleFastPath(model)) {
            return 0;
        }
        // stateId must be non-negative; the capacity step does nothing for negatives, so the array
        // index would then throw.
        ensureModelCapacity(stateId + 1);
        short[] cache = fancyGraphics ? simpleLayerMasksFancy : simpleLayerMasksFast;
        short cached = cache[stateId];
        if (cached != UNKNOWN_LAYER_MASK) {
            // Masking with 0xFF undoes the short's sign extension; stored masks fit in eight bits.
            return cached & 0xFF;
        }

        // Computed with the shared random, so the first lookup for a state fixes its mask until
        // the caches are wiped.
        ChunkRenderTypeSet renderTypes = model.getRenderTypes(blockState, random, ModelData.EMPTY);
        int mask = 0;
        for (RenderType renderType : renderTypes) {
            int layer = TerrainLayerIds.id(renderType);
            // Layers with ids outside 0..7 are left out of the mask.
            if (layer >= 0 && layer < 8) {
                mask |= 1 << layer;
            }
        }
        cache[stateId] = (short) mask;
        return mask;
    }

    private void resetScratch() {
        arena.reset();
        poseStack.m_166856_();
        usedLayers.clear();
        patchLayerMask = 0;
    }

    private void ensureModelCapacity(int required) {
        if (required <= modelsByStateId.length) {
            return;
        }
        int oldLength = modelsByStateId.length;
        int next = oldLength;
        while (next < required) {
            // Doubles below 65536 entries, then grows by half. Example: 4096 needing 5000 becomes
            // 8192; needing 70000, it doubles up to 65536 and then grows to 98304.
            next = next < (1 << 16) ? next << 1 : next + (next >> 1);
        }
        modelsByStateId = Arrays.copyOf(modelsByStateId, next);
        simpleLayerMasksFancy = Arrays.copyOf(simpleLayerMasksFancy, next);
        simpleLayerMasksFast = Arrays.copyOf(simpleLayerMasksFast, next);
        // New mask entries must read as unknown, while new model entries stay null, which already
        // means uncached.
        Arrays.fill(simpleLayerMasksFancy, oldLength, next, UNKNOWN_LAYER_MASK);
        Arrays.fill(simpleLayerMasksFast, oldLength, next, UNKNOWN_LAYER_MASK);
    }
}
