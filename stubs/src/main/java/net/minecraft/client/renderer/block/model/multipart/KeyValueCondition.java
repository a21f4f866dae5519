/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client.renderer.block.model.multipart;

import java.util.function.Predicate;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public class KeyValueCondition implements Condition {
    private final String f_111935_;
    private final String f_111936_;

    public KeyValueCondition(String key, String value) {
        this.f_111935_ = key;
        this.f_111936_ = value;
    }

    @Override
    public Predicate<BlockState> getPredicate(StateDefinition<Block, BlockState> definition) {
        Property<?> property = definition.m_61081_(f_111935_);
        if (property == null) {
            throw new RuntimeException("Unknown property '" + f_111935_ + "'");
        }
        // Matches the value name exactly, unlike vanilla, where a leading ! negates the match and
        // | separates several allowed values.
        return state -> f_111936_.equals(valueName(state, property));
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.m_6940_(state.m_61143_(property));
    }
}
