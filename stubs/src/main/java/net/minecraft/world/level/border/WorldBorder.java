/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.world.level.border;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7D;

    /**
     * Minecraft also notifies border listeners in its setters and clamps the edge coordinates to
     * its absolute maximum size; this stub does neither.
     */
    public void m_61949_(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    public void m_61917_(double size) {
        this.size = size;
    }

    public double m_61955_() {
        return centerX - size / 2.0D;
    }

    public double m_61956_() {
        return centerZ - size / 2.0D;
    }

    public double m_61957_() {
        return centerX + size / 2.0D;
    }

    public double m_61958_() {
        return centerZ + size / 2.0D;
    }

    public boolean m_187566_(Entity entity, AABB aabb) {
        double margin = Math.max(Mth.m_14005_(aabb.m_82362_(), aabb.m_82385_()), 1.0D);
        double x = entity.m_20185_();
        double z = entity.m_20189_();
        double distance = Math.min(Math.min(x - m_61955_(), m_61957_() - x), Math.min(z - m_61956_(), m_61958_() - z));
        return distance < margin * 2.0D && x >= m_61955_() - margin && x < m_61957_() + margin
            && z >= m_61956_() - margin && z < m_61958_() + margin;
    }
}
