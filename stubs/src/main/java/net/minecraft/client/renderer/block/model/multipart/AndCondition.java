/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client.renderer.block.model.multipart;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class AndCondition implements Condition {
    private final Iterable<? extends Condition> f_111908_;

    public AndCondition(Iterable<? extends Condition> conditions) {
        this.f_111908_ = conditions;
    }

    @Override
    public Predicate<BlockState> getPredicate(StateDefinition<Block, BlockState> definition) {
        List<Predicate<BlockState>> predicates = new ArrayList<>();
        for (Condition condition : f_111908_) {
            predicates.add(condition.m_7289_(definition));
        }
        return state -> predicates.stream().allMatch(predicate -> predicate.test(state));
    }
}
