/*
 * Replaces the noise chunk's density-function wrapping cache with an explicit lookup followed by a
 * store. Each distinct function is then wrapped once per chunk instance, and repeat requests
 * return the same wrapped object.
 */
package io.weltenor.mixin.common;

import java.util.Map;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(NoiseChunk.class)
public abstract class NoiseChunkMixin {
    @Shadow @Final private Map<DensityFunction, DensityFunction> f_209161_;

    /**
     * Shadow stub. Calls link to the target's own wrapping method, so this body is never run.
     */
    @Shadow
    private DensityFunction m_209233_(DensityFunction densityFunction) {
        throw new AssertionError();
    }

    /**
     * @reason Caches wrapped density functions with a plain get/put instead of computeIfAbsent.
     */
    @Overwrite
    protected DensityFunction m_209213_(DensityFunction densityFunction) {
        DensityFunction cached = this.f_209161_.get(densityFunction);
        if (cached != null) {
            return cached;
        }

        // On a miss, the wrapper is computed and then stored under the unwrapped function as its
        // key. A cached null would be treated as a miss and recomputed.
        DensityFunction wrapped = this.m_209233_(densityFunction);
        this.f_209161_.put(densityFunction, wrapped);
        return wrapped;
    }
}
