/*
 * Replaces the per-category mob counter so each call raises one category's count by one, adding
 * the category when it is absent.
 */
package io.weltenor.mixin.common;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import net.minecraft.world.entity.MobCategory;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(targets = "net.minecraft.world.level.LocalMobCapCalculator$MobCounts")
public abstract class LocalMobCapCalculatorMobCountsMixin {
    @Shadow @Final private Object2IntMap<MobCategory> f_186515_;

    /**
     * @reason Increments through addTo when the map supports it, otherwise starts missing keys at one.
     */
    @Overwrite
    public void m_186517_(MobCategory mobCategory) {
        // For the fastutil open hash map, addTo does the lookup and the increment in a single
        // call.
        if (this.f_186515_ instanceof Object2IntOpenHashMap<MobCategory> counts) {
            counts.addTo(mobCategory, 1);
        } else {
            // Other map types check for presence first, so an absent category is written as 1
            // whatever default value the map returns.
            this.f_186515_.put(mobCategory, this.f_186515_.containsKey(mobCategory) ? this.f_186515_.getInt(mobCategory) + 1 : 1);
        }
    }
}
