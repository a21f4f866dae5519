/*
 * Decides whether an entity is close to the world border, using the border's minimum and maximum X
 * and Z. The result is true only when the entity's centre is within twice its box size of some
 * side and lies at most one box size outside the bounds on both axes.
 */
package io.weltenor.mixin.common;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(WorldBorder.class)
public abstract class WorldBorderMixin {
    @Shadow public abstract double m_61955_();
    @Shadow public abstract double m_61956_();
    @Shadow public abstract double m_61957_();
    @Shadow public abstract double m_61958_();

    /**
     * @reason Computes the distance to the border directly from the border bounds.
     */
    @Overwrite
    public boolean m_187566_(Entity entity, AABB aabb) {
        double minX = this.m_61955_();
        double minZ = this.m_61956_();
        double maxX = this.m_61957_();
        double maxZ = this.m_61958_();

        // The size is taken from two extents of the box and never falls below 1. For example, a
        // computed 0.6 is raised to 1.
        double localMovingObjectSize = Math.max(Mth.m_14005_(aabb.m_82362_(), aabb.m_82385_()), 1.0D);
        double centerX = entity.m_20185_();
        double centerZ = entity.m_20189_();
        // This is the distance to the nearest of the four sides, and it goes negative once the
        // centre is outside. For example, centre x 105 with max x 100 gives -5.
        double distanceToBorder = Math.min(centerX - minX, maxX - centerX);
        distanceToBorder = Math.min(distanceToBorder, centerZ - minZ);
        distanceToBorder = Math.min(distanceToBorder, maxZ - centerZ);

        // With size 1, a centre 1.5 inside a side passes the first test. A centre 3 outside a side
        // fails the range checks.
        return distanceToBorder < localMovingObjectSize * 2.0D
            && centerX >= minX - localMovingObjectSize
            && centerX < maxX + localMovingObjectSize
            && centerZ >= minZ - localMovingObjectSize
            && centerZ < maxZ + localMovingObjectSize;
    }
}
