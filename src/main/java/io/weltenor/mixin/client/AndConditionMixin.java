/*
 * Replaces the predicate built for a multipart AND condition. The predicate for each child
 * condition is built against the same state definition, and the list is handed to
 * MultipartPredicateCache.sequence with true. Whatever that returns becomes the condition's
 * predicate.
 */
package io.weltenor.mixin.client;

import io.weltenor.client.MultipartPredicateCache;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.renderer.block.model.multipart.AndCondition;
import net.minecraft.client.renderer.block.model.multipart.Condition;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AndCondition.class)
public abstract class AndConditionMixin
{
    @Shadow @Final private Iterable<? extends Condition> f_111908_;

    /**
     * Injecting at HEAD and calling setReturnValue cancels the original method, so its own
     * predicate is never built.
     */
    @Inject(method = "getPredicate", at = @At("HEAD"), cancellable = true)
    private void weltenor$canonicalizeConjunction(final StateDefinition<Block, BlockState> stateDefinition, final CallbackInfoReturnable<Predicate<BlockState>> cir)
    {
        final List<Predicate<BlockState>> conditions = new ArrayList<>();
        // Children are visited in iteration order, so the list keeps the order of the stored
        // conditions.
        for (final Condition condition : this.f_111908_)
            conditions.add(condition.m_7289_(stateDefinition));
        cir.setReturnValue(MultipartPredicateCache.sequence(true, conditions));
    }
}
