/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    /** Grass gets the default grass colour; a block with no colour provider gets -1 (white). */
    public int m_92577_(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex) {
        // A fixed colour, not blended from the biome as in vanilla.
        return state.m_60734_() == Blocks.GRASS_BLOCK ? 0x91BD59 : -1;
    }
}
