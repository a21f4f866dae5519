/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client.renderer.block.model.multipart;

import java.util.function.Predicate;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public interface Condition {
    Predicate<BlockState> getPredicate(StateDefinition<Block, BlockState> definition);

    default Predicate<BlockState> m_7289_(StateDefinition<Block, BlockState> definition) {
        return getPredicate(definition);
    }
}
