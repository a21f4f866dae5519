/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public class PotentialCalculator {
    private final List<PointCharge> charges = new ArrayList<>();

    public void m_47192_(BlockPos pos, double charge) {
        if (charge != 0.0D) {
            charges.add(new PointCharge(pos, charge));
        }
    }

    public double m_47195_(BlockPos pos, double charge) {
        if (charge == 0.0D) {
            return 0.0D;
        }
        double potential = 0.0D;
        for (PointCharge point : charges) {
            double distanceSqr = point.pos().m_123331_(pos);
            potential += distanceSqr == 0.0D ? Double.POSITIVE_INFINITY : point.charge() / Math.sqrt(distanceSqr);
        }
        return potential * charge;
    }

    private record PointCharge(BlockPos pos, double charge) {
    }
}
