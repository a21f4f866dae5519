/*
 * Keeps point charges and answers potential queries. Adding a charge appends its position and
 * value, and a query sums each stored charge divided by its distance to the query point, then
 * scales the sum by the query charge.
 */
package io.weltenor.mixin.common;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.PotentialCalculator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Unique;

/**
 * Stores charges in parallel position and charge arrays and scans them
 * in insertion order.
 */
@Mixin(PotentialCalculator.class)
public abstract class PotentialCalculatorMixin {
    /**
     * Parallel arrays grow together; entries below weltenor$size are always filled.
     */
    @Unique private BlockPos[] weltenor$positions = new BlockPos[4];
    @Unique private double[] weltenor$charges = new double[4];
    @Unique private int weltenor$size;

    @Overwrite
    public void m_47192_(BlockPos pos, double charge) {
        // A zero charge adds nothing to any potential, so it is never stored.
        if (charge == 0.0D) {
            return;
        }

        int insertAt = this.weltenor$size;
        // Both arrays double together, from 4 to 8 to 16 and so on. Keeping their lengths equal
        // lets one index address both.
        if (insertAt == this.weltenor$positions.length) {
            int expanded = insertAt << 1;
            this.weltenor$positions = Arrays.copyOf(this.weltenor$positions, expanded);
            this.weltenor$charges = Arrays.copyOf(this.weltenor$charges, expanded);
        }

        this.weltenor$positions[insertAt] = pos;
        this.weltenor$charges[insertAt] = charge;
        this.weltenor$size = insertAt + 1;
    }

    @Overwrite
    public double m_47195_(BlockPos pos, double charge) {
        if (charge == 0.0D) {
            // The early return also avoids multiplying an infinite sum by zero, which would give
            // NaN.
            return 0.0D;
        }

        double potential = 0.0D;
        BlockPos[] positions = this.weltenor$positions;
        double[] charges = this.weltenor$charges;
        int size = this.weltenor$size;
        for (int i = 0; i < size; i++) {
            double distanceSqr = positions[i].m_123331_(pos);
            // A stored charge at exactly the query position makes the sum infinite. For example,
            // charge 2 at squared distance 4 and charge 3 at squared distance 1 give 2/2 + 3/1 =
            // 4.
            potential += distanceSqr == 0.0D ? Double.POSITIVE_INFINITY : charges[i] / Math.sqrt(distanceSqr);
        }

        return potential * charge;
    }
}
