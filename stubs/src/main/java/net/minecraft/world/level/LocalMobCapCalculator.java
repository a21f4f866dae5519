/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import net.minecraft.world.entity.MobCategory;

public class LocalMobCapCalculator {
    public static class MobCounts {
        private final Object2IntMap<MobCategory> f_186515_ = new Object2IntOpenHashMap<>(MobCategory.values().length);

        public void m_186517_(MobCategory category) {
            f_186515_.computeInt(category, (key, count) -> count == null ? 1 : count + 1);
        }
    }
}
