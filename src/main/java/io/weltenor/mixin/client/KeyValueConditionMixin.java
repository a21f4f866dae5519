/*
 * Post-processes the predicate built for a multipart key-value condition. After the original
 * method returns, the property named by f_111935_ is looked up in the state definition. The result
 * is then replaced by MultipartPredicateCache.value, given that property, the f_111936_ string and
 * the original predicate.
 */
package io.weltenor.mixin.client;

import io.weltenor.client.MultipartPredicateCache;

import java.util.function.Predicate;

import net.minecraft.client.renderer.block.model.multipart.KeyValueCondition;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(KeyValueCondition.class)
public abstract class KeyValueConditionMixin
{
    @Shadow @Final private String f_111935_;
    @Shadow @Final private String f_111936_;

    /**
     * Injecting at RETURN lets the original predicate be built first, so it can be passed on.
     */
    @Inject(method = "getPredicate", at = @At("RETURN"), cancellable = true)
    private void weltenor$canonicalizePredicate(final StateDefinition<Block, BlockState> stateDefinition, final CallbackInfoReturnable<Predicate<BlockState>> cir)
    {
        final Property<?> property = stateDefinition.m_61081_(this.f_111935_);
        // An unknown property name leaves the original predicate as it was returned.
        if (property == null)
            return;
        cir.setReturnValue(MultipartPredicateCache.value(property, this.f_111936_, cir.getReturnValue()));
    }
}
