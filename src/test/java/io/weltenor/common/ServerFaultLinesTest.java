/*
 * Checks edge cases with the mixins applied: a lookup for a type outside the multi-map's base
 * class, synched-data reads at and past the top id, and zero charges and zero queries in the
 * potential calculator.
 */
package io.weltenor.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import net.minecraft.ReportedException;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.ClassInstanceMultiMap;
import net.minecraft.world.level.PotentialCalculator;

import org.junit.jupiter.api.Test;

/**
 * The error paths of the multi-map lookup, the potential calculator and synched entity data: what the mixins
 * must reject, skip or report.
 */
class ServerFaultLinesTest {
    @Test
    void aTypeOutsideTheBaseClassThrowsEachTime() {
        ClassInstanceMultiMap<Number> map = new ClassInstanceMultiMap<>(Number.class);
        map.add(1);
        // Two rounds show that the rejection repeats rather than being cached.
        for (int i = 0; i < 2; i++) {
            assertThrows(IllegalArgumentException.class, () -> map.m_13533_(String.class));
        }
        assertEquals(List.of(1), List.copyOf(map.m_13533_(Integer.class)));
    }

    @Test
    void theHighestIdFitsTheCappedArrayAndAnIdPastItReachesTheCrashReport() throws ReflectiveOperationException {
        SynchedEntityData data = ServerJobsTest.dataWithFailingMap(254);
        // The map is broken, so 254 is answered from the array; 255 falls through to the map,
        // whose exception comes back as the crash cause.
        assertEquals("v254", data.m_135370_(new EntityDataAccessor<>(254)));
        ReportedException crash = assertThrows(ReportedException.class, () -> data.m_135370_(new EntityDataAccessor<>(255)));
        assertEquals("torn read", crash.getCause().getMessage());
    }

    @Test
    void aZeroChargeIsNotStoredAndAZeroQueryIsZero() {
        PotentialCalculator calculator = new PotentialCalculator();
        BlockPos origin = new BlockPos(0, 0, 0);
        calculator.m_47192_(origin, 0.0D);
        calculator.m_47192_(new BlockPos(0, 0, 4), 2.0D);
        // A stored zero at the origin would add an infinite term; only 2 at distance 4 counts,
        // times query 1.0: 2 / 4 = 0.5.
        assertEquals(0.5D, calculator.m_47195_(origin, 1.0D), 1.0E-9D);
        calculator.m_47192_(origin, 1.0D);
        // Infinity times a zero query would be NaN; the result is exactly 0.
        assertEquals(0.0D, calculator.m_47195_(origin, 0.0D));
    }
}
