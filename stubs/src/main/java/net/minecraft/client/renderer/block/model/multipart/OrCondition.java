/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client.renderer.block.model.multipart;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class OrCondition implements Condition {
    private final Iterable<? extends Condition> f_112001_;

    public OrCondition(Iterable<? extends Condition> conditions) {
        this.f_112001_ = conditions;
    }

    @Override
    public Predicate<BlockState> getPredicate(StateDefinition<Block, BlockState> definition) {
        List<Predicate<BlockState>> predicates = new ArrayList<>();
        for (Condition condition : f_112001_) {
            predicates.add(condition.m_7289_(definition));
        }
        return state -> predicates.stream().anyMatch(predicate -> predicate.test(state));
    }
}
