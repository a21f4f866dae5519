/*
 * Replaces how a multipart OR condition builds its block-state predicate. It builds one predicate
 * per child condition and hands the list to MultipartPredicateCache.sequence in place of the
 * normal result.
 */
package io.weltenor.mixin.client;

import io.weltenor.client.MultipartPredicateCache;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.renderer.block.model.multipart.Condition;
import net.minecraft.client.renderer.block.model.multipart.OrCondition;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(OrCondition.class)
public abstract class OrConditionMixin {
  @Shadow @Final private Iterable<? extends Condition> f_112001_;

  @Inject(method = "getPredicate", at = @At("HEAD"), cancellable = true)
  private void weltenor$canonicalizeDisjunction(
      StateDefinition<Block, BlockState> definition,
      CallbackInfoReturnable<Predicate<BlockState>> callbackInfo) {
    // Predicates are built fresh on every call, in f_112001_'s iteration order. An empty condition
    // set passes an empty list on.
    List<Predicate<BlockState>> predicates = new ArrayList<>();
    for (Condition condition : f_112001_) {
      predicates.add(condition.m_7289_(definition));
    }
    // Setting the return value at HEAD cancels getPredicate, so its own body never runs.
    callbackInfo.setReturnValue(MultipartPredicateCache.sequence(false, predicates));
  }
}
