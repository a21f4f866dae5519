package io.weltenor.client.render;

import java.util.BitSet;

import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.core.BlockPos;

/**
 * Worker-owned per-job scratch for baked-model rendering. The in-use guard makes a
 * reentrant acquire fail instead of sharing the buffers.
 */
public final class ModelRenderScratch {
    public final float[] shape = new float[12];
    public final BitSet shapeFlags = new BitSet(3);
    public final ModelBlockRenderer.AmbientOcclusionFace aoFace = new ModelBlockRenderer.AmbientOcclusionFace();
    public final BlockPos.MutableBlockPos neighbourPosition = new BlockPos.MutableBlockPos();

    private boolean inUse;

    /**
     * Returns false while the scratch is already held, so nested use must take another path rather
     * than share the buffers.
     */
    public boolean acquire() {
        if (inUse) {
            return false;
        }
        inUse = true;
        shapeFlags.clear();
        return true;
    }

    /**
     * Clears the flags before freeing so the next holder starts clean.
     */
    public void release() {
        shapeFlags.clear();
        inUse = false;
    }
}
