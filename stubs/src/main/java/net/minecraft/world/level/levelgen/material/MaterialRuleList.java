/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.world.level.levelgen.material;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;

public record MaterialRuleList(List<NoiseChunk.BlockStateFiller> f_191545_) implements NoiseChunk.BlockStateFiller {
    @Nullable
    @Override
    public BlockState m_207387_(DensityFunction.FunctionContext context) {
        for (NoiseChunk.BlockStateFiller filler : f_191545_) {
            BlockState state = filler.m_207387_(context);
            if (state != null) {
                return state;
            }
        }
        return null;
    }
}
