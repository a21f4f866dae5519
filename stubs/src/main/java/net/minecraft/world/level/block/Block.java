/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.IdMapper;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    public static final IdMapper<BlockState> f_49791_ = new IdMapper<>();
    public final boolean opaque;
    private final StateDefinition<Block, BlockState> stateDefinition;

    public Block(boolean opaque, Property<?>... properties) {
        this.opaque = opaque;
        this.stateDefinition = new StateDefinition<>(values -> new BlockState(this, values), properties);
        stateDefinition.m_61056_().forEach(f_49791_::m_122667_);
    }

    public StateDefinition<Block, BlockState> m_49965_() {
        return stateDefinition;
    }

    /**
     * First state here, not the one the game's block sets with registerDefaultState.
     */
    public final BlockState m_49966_() {
        return stateDefinition.m_61056_().get(0);
    }

    public static boolean m_152444_(BlockState state, BlockAndTintGetter level, BlockPos pos, Direction face, BlockPos neighbourPos) {
        return !level.m_8055_(neighbourPos).m_60804_(level, neighbourPos);
    }
}
