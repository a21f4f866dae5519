/*
 * Replaces material rule evaluation so the rules are tried in list order and the first non-null
 * block state wins. A rule that returns null passes the decision on to the next rule.
 */
package io.weltenor.mixin.common;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.material.MaterialRuleList;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(MaterialRuleList.class)
public abstract class MaterialRuleListMixin {
    @Shadow @Final private List<NoiseChunk.BlockStateFiller> f_191545_;

    /**
     * @reason Returns the first non-null state from the rules, in list order, using an indexed loop.
     */
    @Overwrite
    @Nullable
    public BlockState m_207387_(DensityFunction.FunctionContext functionContext) {
        final List<NoiseChunk.BlockStateFiller> rules = this.f_191545_;
        // The size is read once before the loop, so the list must not shrink while the rules run.
        // Entries added meanwhile would be skipped.
        final int length = rules.size();
        for (int i = 0; i < length; i++) {
            BlockState state = rules.get(i).m_207387_(functionContext);
            if (state != null) {
                return state;
            }
        }

        // Null results when the list is empty or when every rule declines, and the caller decides
        // what that means.
        return null;
    }
}
