/*
 * Gives the level a random block position offset from a base point, stepped from its shadowed
 * seed.
 */
package io.weltenor.mixin.common;

import io.weltenor.common.RandomPositionSource;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(Level.class)
public abstract class LevelMixin implements RandomPositionSource {
    @Shadow private int f_46435_;

    @Override
    public void weltenor$setRandomPosition(int xBase, int yBase, int zBase, int yMask, BlockPos.MutableBlockPos output) {
        // Each call advances the shared seed, so successive positions differ.
        this.f_46435_ = this.f_46435_ * 3 + 1013904223;
        int random = this.f_46435_ >> 2;
        // The x and z offsets fall in 0..15, from bits 0-3 and 8-11. The y offset uses the bits
        // from 16 up, masked by yMask.
        output.m_122178_(xBase + (random & 15), yBase + (random >> 16 & yMask), zBase + (random >> 8 & 15));
    }
}
