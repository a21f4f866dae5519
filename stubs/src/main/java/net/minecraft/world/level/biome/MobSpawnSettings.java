/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.world.level.biome;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {
    private static final WeightedRandomList<SpawnerData> f_151796_ = new WeightedRandomList<>(List.of());
    private final Map<MobCategory, WeightedRandomList<SpawnerData>> f_48329_;

    /**
     * creatureProbability and mobSpawnCosts are dropped here; the game stores both.
     */
    public MobSpawnSettings(float creatureProbability, Map<MobCategory, WeightedRandomList<SpawnerData>> spawners,
            Map<EntityType<?>, MobSpawnCost> mobSpawnCosts) {
        this.f_48329_ = ImmutableMap.copyOf(spawners);
    }

    public WeightedRandomList<SpawnerData> m_151798_(MobCategory category) {
        return f_48329_.getOrDefault(category, f_151796_);
    }

    public static class SpawnerData {
    }

    public static class MobSpawnCost {
    }
}
