/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.world.level.levelgen;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.state.BlockState;

public class NoiseChunk {
    private final Map<DensityFunction, DensityFunction> f_209161_ = new HashMap<>();

    protected DensityFunction m_209213_(DensityFunction function) {
        return f_209161_.computeIfAbsent(function, this::m_209233_);
    }

    /**
     * Plain delegate here, whereas Minecraft builds caches for marker functions.
     */
    private DensityFunction m_209233_(DensityFunction function) {
        return function::m_207386_;
    }

    public interface BlockStateFiller {
        @Nullable
        BlockState m_207387_(DensityFunction.FunctionContext context);
    }
}
