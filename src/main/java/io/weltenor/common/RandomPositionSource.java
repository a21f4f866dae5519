package io.weltenor.common;

import net.minecraft.core.BlockPos;

/**
 * Implementations write the chosen position into the caller's mutable output instead of returning
 * a new BlockPos, so a single instance can be reused across calls.
 */
public interface RandomPositionSource
{
    /** Stores the randomly located block in {@code output}. */
    void weltenor$setRandomPosition(int xBase, int yBase, int zBase, int yMask, BlockPos.MutableBlockPos output);
}
