/*
 * Runs vanilla world and server members as the game calls them, with the common mixins applied,
 * and checks the results against hand-worked values. The members cover multi-map views, random
 * positions in a box, mob counts, material rules, spawner lookup, density-function wrapping,
 * potentials, the reused ticking-chunk list, synched-data reads and world-border closeness. The
 * static helpers field and dataWithFailingMap reach private state by reflection, and
 * ServerFaultLinesTest reuses dataWithFailingMap.
 */
package io.weltenor.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.ReportedException;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.util.ClassInstanceMultiMap;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LocalMobCapCalculator;
import net.minecraft.world.level.PotentialCalculator;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.material.MaterialRuleList;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/**
 * The server and world hot paths: each vanilla member as the game calls it, with the common mixins applied.
 */
class ServerJobsTest {
    /**
     * Works only on fields declared by the owner's runtime class, since getDeclaredField skips
     * superclasses. A non-null value is written first, while null makes the call a plain read.
     * Either way the field's current value is returned.
     */
    static Object field(Object owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        if (value != null) {
            field.set(owner, value);
        }
        return field.get(owner);
    }

    /** Defines the ids, then breaks the locked map so that only the indexed array can answer. */
    static SynchedEntityData dataWithFailingMap(int... ids) throws ReflectiveOperationException {
        SynchedEntityData data = new SynchedEntityData();
        for (int id : ids) {
            data.m_135372_(new EntityDataAccessor<>(id), "v" + id);
        }
        // Swaps the id map for one whose get always throws, so any read that reaches the map fails
        // with the torn read instead of answering.
        field(data, "f_135345_", new Int2ObjectOpenHashMap<SynchedEntityData.DataItem<?>>() {
            @Override
            public SynchedEntityData.DataItem<?> get(int id) {
                throw new IllegalStateException("torn read");
            }
        });
        return data;
    }

    @Test
    void findReturnsOneLiveUnmodifiableViewPerType() {
        ClassInstanceMultiMap<Object> map = new ClassInstanceMultiMap<>(Object.class);
        map.add("a");
        map.add(1);
        Collection<String> strings = map.m_13533_(String.class);
        // Repeat lookups for one type give the same object, and it is live: the add and remove
        // below show through it without a new lookup.
        assertSame(strings, map.m_13533_(String.class));
        map.add("b");
        map.remove("a");
        assertEquals(List.of("b"), List.copyOf(strings));
        // Removing a leaves 1 then b, in the order they were added.
        assertEquals(List.of(1, "b"), List.copyOf(map.m_13533_(Object.class)));
        assertThrows(UnsupportedOperationException.class, () -> strings.add("c"));
    }

    @Test
    void levelWritesRandomPositionsInsideTheMaskedBox() throws ReflectiveOperationException {
        Level level = new Level();
        // Fixes f_46435_ at 0 so that the first two positions below are known exactly.
        field(level, "f_46435_", 0);
        RandomPositionSource source = (RandomPositionSource) level;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        source.weltenor$setRandomPosition(16, 0, 32, 63, pos);
        assertEquals(new BlockPos(23, 27, 44), pos);
        source.weltenor$setRandomPosition(16, 0, 32, 63, pos);
        assertEquals(new BlockPos(31, 46, 35), pos);
        // Whatever the sequence, the arguments 16, 0, 32 and 63 keep x in 16..31, y in 0..63 and z
        // in 32..47.
        for (int i = 0; i < 200; i++) {
            source.weltenor$setRandomPosition(16, 0, 32, 63, pos);
            assertTrue(pos.m_123341_() >= 16 && pos.m_123341_() < 32, "x " + pos.m_123341_());
            assertTrue(pos.m_123342_() >= 0 && pos.m_123342_() < 64, "y " + pos.m_123342_());
            assertTrue(pos.m_123343_() >= 32 && pos.m_123343_() < 48, "z " + pos.m_123343_());
        }
    }

    @Test
    void mobCountsStartAtOne() throws ReflectiveOperationException {
        LocalMobCapCalculator.MobCounts counts = new LocalMobCapCalculator.MobCounts();
        counts.m_186517_(MobCategory.MONSTER);
        counts.m_186517_(MobCategory.CREATURE);
        counts.m_186517_(MobCategory.MONSTER);
        @SuppressWarnings("unchecked")
        Object2IntMap<MobCategory> map = (Object2IntMap<MobCategory>) field(counts, "f_186515_", null);
        // MONSTER added twice and CREATURE once read back as 2 and 1, so a category's first add
        // stores 1.
        assertEquals(Map.of(MobCategory.MONSTER, 2, MobCategory.CREATURE, 1), Map.copyOf(map));
    }

    @Test
    void materialRulesReturnTheFirstNonNullState() {
        BlockState stone = Blocks.STONE.m_49966_();
        // Fails the test if evaluation goes past the first rule that returns a state.
        NoiseChunk.BlockStateFiller never = context -> {
            throw new AssertionError("a later rule ran");
        };
        // The null context is enough because none of these rules reads it.
        assertSame(stone, new MaterialRuleList(List.of(context -> null, context -> stone, never)).m_207387_(null));
        assertNull(new MaterialRuleList(List.of(context -> null, context -> null)).m_207387_(null));
    }

    @Test
    void spawnersAreFoundByCategoryWithTheSharedEmptyFallback() {
        WeightedRandomList<MobSpawnSettings.SpawnerData> monsters = new WeightedRandomList<>(List.of(new MobSpawnSettings.SpawnerData()));
        WeightedRandomList<MobSpawnSettings.SpawnerData> fish = new WeightedRandomList<>(List.of());
        MobSpawnSettings settings = new MobSpawnSettings(0.1F, Map.of(MobCategory.MONSTER, monsters, MobCategory.WATER_AMBIENT, fish), Map.of());
        assertSame(monsters, settings.m_151798_(MobCategory.MONSTER));
        assertSame(fish, settings.m_151798_(MobCategory.WATER_AMBIENT));
        // Categories without an entry, and even a null category, all get one shared empty list
        // instead of a new one per call.
        WeightedRandomList<MobSpawnSettings.SpawnerData> empty = settings.m_151798_(MobCategory.CREATURE);
        assertTrue(empty.m_146338_().isEmpty());
        assertSame(empty, settings.m_151798_(MobCategory.MISC));
        assertSame(empty, settings.m_151798_(null));
    }

    @Test
    void noiseChunkWrapsEachFunctionOnce() {
        // The anonymous subclass exists only to call m_209213_ from the test.
        var chunk = new NoiseChunk() {
            DensityFunction wrap(DensityFunction function) {
                return m_209213_(function);
            }
        };
        DensityFunction one = context -> 1.0D;
        DensityFunction two = context -> 2.0D;
        DensityFunction wrapped = chunk.wrap(one);
        // The same function gives back the same wrapper, another function gets its own, and the
        // wrapper still returns the function's value.
        assertSame(wrapped, chunk.wrap(one));
        assertNotSame(wrapped, chunk.wrap(two));
        assertEquals(1.0D, wrapped.m_207386_(null));
    }

    @Test
    void potentialSumsChargesOverDistanceAndACoincidentChargeIsInfinite() {
        PotentialCalculator calculator = new PotentialCalculator();
        BlockPos origin = new BlockPos(0, 0, 0);
        calculator.m_47192_(new BlockPos(3, 4, 0), 10.0D);
        calculator.m_47192_(new BlockPos(0, 0, 2), 1.0D);
        calculator.m_47192_(new BlockPos(0, 2, 0), -1.0D);
        calculator.m_47192_(new BlockPos(1, 0, 0), 4.0D);
        calculator.m_47192_(new BlockPos(0, 0, 8), 8.0D);
        // Query charge 2 over the five terms: 10 at distance 5 is 2, 1 at 2 is 0.5, -1 at 2 is
        // -0.5, 4 at 1 is 4, and 8 at 8 is 1; 7 times 2 is 14.
        assertEquals(14.0D, calculator.m_47195_(origin, 2.0D), 1.0E-9D);
        calculator.m_47192_(origin, -3.0D);
        // A charge at the queried position makes its term infinite whatever its own sign, so the
        // result follows the sign of the query charge.
        assertEquals(Double.POSITIVE_INFINITY, calculator.m_47195_(origin, 2.0D));
        assertEquals(Double.NEGATIVE_INFINITY, calculator.m_47195_(origin, -1.0D));
    }

    @Test
    void tickingChunkListIsReusedUntilTheShrinkRuleReplacesIt() {
        ServerChunkCache cache = new ServerChunkCache();
        cache.chunks.addAll(Collections.nCopies(9000, "chunk"));
        cache.tick(() -> true, true);
        List<Object> kept = cache.lastTicking;
        // The list is left empty after a tick, so the test compares only which list object is
        // held.
        assertTrue(kept.isEmpty());
        // Trace: with 9000 chunks and then 2300 the same list is kept; dropping to 2000 replaces
        // it; the new list then survives a drop to 100.
        cache.chunks.subList(2300, 9000).clear();
        cache.tick(() -> true, true);
        assertSame(kept, cache.lastTicking);
        cache.chunks.subList(2000, 2300).clear();
        cache.tick(() -> true, true);
        List<Object> replaced = cache.lastTicking;
        assertNotSame(kept, replaced);
        cache.chunks.subList(100, 2000).clear();
        cache.tick(() -> true, true);
        assertSame(replaced, cache.lastTicking);
    }

    @Test
    void entityDataIsReadThroughTheIndexedArrayAndUnknownIdsReachTheCrashReport() throws ReflectiveOperationException {
        // Ids 3 and 40 are answered from the indexed array despite the broken map. Id 5 was never
        // defined, so its read reaches the map, and the IllegalStateException returns as the cause
        // of a ReportedException.
        SynchedEntityData data = dataWithFailingMap(3, 40);
        assertEquals("v3", data.m_135370_(new EntityDataAccessor<>(3)));
        assertEquals("v40", data.m_135370_(new EntityDataAccessor<String>(40)));
        ReportedException crash = assertThrows(ReportedException.class, () -> data.m_135370_(new EntityDataAccessor<>(5)));
        assertEquals("Getting synched entity data", crash.getMessage());
        assertEquals("torn read", crash.getCause().getMessage());
    }

    @Test
    void worldBorderFindsEntitiesNearItsSides() {
        WorldBorder border = new WorldBorder();
        border.m_61917_(20.0D);
        AABB small = new AABB(0.0D, 0.0D, 0.0D, 0.6D, 1.8D, 0.6D);
        // Each check moves only the entity, at y 64, against a border given 20: x 9 and z -10.5
        // lie near a side, while the center and x 11.5 do not.
        assertTrue(near(border, 9.0D, 0.0D, small));
        assertTrue(near(border, 0.0D, -10.5D, small));
        assertFalse(near(border, 0.0D, 0.0D, small));
        assertFalse(near(border, 11.5D, 0.0D, small));
        assertTrue(near(border, 5.0D, 0.0D, new AABB(0.0D, 0.0D, 0.0D, 3.0D, 1.0D, 3.0D)));
        // Exactly one size outside a low side is still close; a little further out is not.
        assertTrue(near(border, -11.0D, 0.0D, small));
        assertTrue(near(border, 0.0D, -11.0D, small));
        assertFalse(near(border, -11.5D, 0.0D, small));
    }

    /**
     * Places a new entity at x, 64, z and passes the box, at its own coordinates, to the border's
     * check.
     */
    static boolean near(WorldBorder border, double x, double z, AABB box) {
        Entity entity = new Entity();
        entity.m_6034_(x, 64.0D, z);
        return border.m_187566_(entity, box);
    }
}
