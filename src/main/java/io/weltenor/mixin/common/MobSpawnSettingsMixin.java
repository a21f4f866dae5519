/*
 * Adds an array index of spawner lists, keyed by mob category ordinal, to biome spawn settings.
 * The constructor hook copies the shadowed category map into the array once construction finishes.
 * The overwritten getter reads the array slot and substitutes the shared empty list for categories
 * that have no entry. The map is consulted only for a null category.
 */
package io.weltenor.mixin.common;

import java.util.Map;

import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.MobSpawnSettings;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MobSpawnSettings.class)
public abstract class MobSpawnSettingsMixin {
    @Shadow @Final private static WeightedRandomList<MobSpawnSettings.SpawnerData> f_151796_;
    @Shadow @Final private Map<MobCategory, WeightedRandomList<MobSpawnSettings.SpawnerData>> f_48329_;
    /**
     * Has one slot per MobCategory constant. Slots for categories missing from the map stay null.
     */
    @Unique private WeightedRandomList<MobSpawnSettings.SpawnerData>[] weltenor$spawnersByCategory;

    @Inject(method = "<init>(FLjava/util/Map;Ljava/util/Map;)V", at = @At("RETURN"))
    private void weltenor$indexSpawners(
        float probability,
        Map<MobCategory, WeightedRandomList<MobSpawnSettings.SpawnerData>> spawners,
        Map<EntityType<?>, MobSpawnSettings.MobSpawnCost> mobSpawnCosts,
        CallbackInfo callback
    ) {
        @SuppressWarnings("unchecked")
        WeightedRandomList<MobSpawnSettings.SpawnerData>[] array = new WeightedRandomList[MobCategory.values().length];
        // Reads the stored field rather than the spawners argument, so the index matches whatever
        // the constructor kept.
        for (Map.Entry<MobCategory, WeightedRandomList<MobSpawnSettings.SpawnerData>> entry : this.f_48329_.entrySet()) {
            int ordinal = entry.getKey().ordinal();
            if (ordinal >= 0 && ordinal < array.length) {
                array[ordinal] = entry.getValue();
            }
        }

        this.weltenor$spawnersByCategory = array;
    }

    /**
     * @reason Looks spawners up by category ordinal, falling back to the empty list.
     */
    @Overwrite
    public WeightedRandomList<MobSpawnSettings.SpawnerData> m_151798_(MobCategory mobCategory) {
        if (mobCategory != null) {
            int ordinal = mobCategory.ordinal();
            WeightedRandomList<MobSpawnSettings.SpawnerData>[] array = this.weltenor$spawnersByCategory;
            if (ordinal >= 0 && ordinal < array.length) {
                WeightedRandomList<MobSpawnSettings.SpawnerData> spawners = array[ordinal];
                // A null slot means the map had no entry for the category. The shared empty list
                // is returned rather than null.
                return spawners != null ? spawners : f_151796_;
            }
        }

        // Reached only for a null category, since every ordinal fits the array. The empty list
        // comes back when the map has no entry under that key.
        return this.f_48329_.getOrDefault(mobCategory, f_151796_);
    }
}
