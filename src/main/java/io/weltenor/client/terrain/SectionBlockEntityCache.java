/*
 * Rebuilds gather per-region lists with add, store them with replaceRegions, and read a section
 * back with appendAll, each tagged with a section generation. The map handles lookup and
 * insertion, while each entry's own monitor serialises replaces and reads of that section. An
 * entry's generation only moves forward, and replaceRegions refuses writes from an older one.
 */
package io.weltenor.client.terrain;

import io.weltenor.client.scheduler.DirtyRegionMask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Block-entity lists for regional terrain sections, kept per region (eight per section).
 *
 * A rebuild replaces the lists of its dirty regions under the entry's lock; stored lists are
 * immutable copies. Entries that become empty are dropped.
 */
public final class SectionBlockEntityCache {
    private static final int REGION_COUNT = 8;

    private final ConcurrentHashMap<Long, Entry> sections = new ConcurrentHashMap<>();

    /**
     * Only raises the generation of an existing entry; no entry is created, so a section without
     * block entities stays absent.
     */
    public void beginGeneration(long sectionKey, long generation) {
        Entry entry = sections.get(sectionKey);
        if (entry == null) {
            return;
        }
        synchronized (entry) {
            if (generation >= entry.generation) {
                entry.generation = generation;
            }
        }
    }

    /**
     * Returns false only when the entry has already reached a newer generation. An empty rebuild
     * with no entry, or any accepted write, returns true.
     */
    public boolean replaceRegions(
            long sectionKey,
            long generation,
            int dirtyMask,
            List<BlockEntity>[] normal,
            List<BlockEntity>[] global
    ) {
        Entry entry = sections.get(sectionKey);
        if (entry == null) {
            if (!containsAny(normal) && !containsAny(global)) {
                return true;
            }
            Entry created = new Entry(generation);
            // putIfAbsent makes two concurrent creators share one entry, and the loser adopts the
            // winner's entry.
            Entry raced = sections.putIfAbsent(sectionKey, created);
            entry = raced == null ? created : raced;
        }
        synchronized (entry) {
            // An entry that an emptying rebuild dropped meanwhile is no longer the section's; the
            // replace goes to the section's current entry instead.
            if (sections.get(sectionKey) != entry) {
                // The retry repeats until the lock is held on the entry the map currently holds,
                // or until no entry is needed.
                return replaceRegions(sectionKey, generation, dirtyMask, normal, global);
            }
            if (entry.generation > generation) {
                return false;
            }
            if (entry.generation < generation) {
                entry.generation = generation;
            }
            // Only regions with a set bit in the mask are replaced. Passing a null array clears
            // those regions to empty lists.
            int mask = dirtyMask & DirtyRegionMask.FULL;
            for (int region = 0; region < REGION_COUNT; region++) {
                if ((mask & (1 << region)) != 0) {
                    entry.normal[region] = immutableCopy(regionList(normal, region));
                    entry.global[region] = immutableCopy(regionList(global, region));
                }
            }
            if (entry.empty()) {
                // Dropped under the entry's lock, so a rebuild waiting for it sees it gone. The
                // two-argument remove only drops the entry if it is still the same object.
                sections.remove(sectionKey, entry);
            }
        }
        return true;
    }

    /**
     * A missing entry means the section has no block entities and counts as success. A generation
     * mismatch returns false and leaves both targets untouched; otherwise regions are appended in
     * order 0 to 7.
     */
    public boolean appendAll(
            long sectionKey,
            long generation,
            List<BlockEntity> normalTarget,
            List<BlockEntity> globalTarget
    ) {
        Entry entry = sections.get(sectionKey);
        if (entry == null) {
            return true;
        }
        synchronized (entry) {
            if (entry.generation != generation) {
                return false;
            }
            for (int region = 0; region < REGION_COUNT; region++) {
                normalTarget.addAll(entry.normal[region]);
                globalTarget.addAll(entry.global[region]);
            }
            return true;
        }
    }

    public void remove(long sectionKey) {
        sections.remove(sectionKey);
    }

    public void clear() {
        sections.clear();
    }

    /**
     * Region lists start as empty immutable lists. Any list that is not an ArrayList is swapped
     * for a fresh one before adding, and the returned array must be kept because it may be newly
     * created.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<BlockEntity>[] add(List<BlockEntity>[] lists, int region, BlockEntity blockEntity) {
        if (lists == null) {
            lists = newRegionLists();
        }
        List<BlockEntity> list = lists[region];
        if (!(list instanceof ArrayList)) {
            list = new ArrayList<>(2);
            lists[region] = list;
        }
        list.add(blockEntity);
        return lists;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<BlockEntity>[] newRegionLists() {
        List<BlockEntity>[] lists = new List[REGION_COUNT];
        for (int index = 0; index < REGION_COUNT; index++) {
            lists[index] = Collections.emptyList();
        }
        return lists;
    }

    private static boolean containsAny(List<BlockEntity>[] lists) {
        if (lists == null) {
            return false;
        }
        for (int region = 0; region < REGION_COUNT; region++) {
            List<BlockEntity> list = lists[region];
            if (list != null && !list.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static List<BlockEntity> regionList(List<BlockEntity>[] lists, int region) {
        return lists == null ? null : lists[region];
    }

    private static List<BlockEntity> immutableCopy(List<BlockEntity> source) {
        // Null and empty sources share the empty list. List.copyOf throws on null elements.
        return source == null || source.isEmpty() ? Collections.emptyList() : List.copyOf(source);
    }

    /**
     * All fields are read and written only while holding this entry's monitor.
     */
    private static final class Entry {
        private long generation;
        private final List<BlockEntity>[] normal = new List[REGION_COUNT];
        private final List<BlockEntity>[] global = new List[REGION_COUNT];

        private Entry(long generation) {
            this.generation = generation;
            for (int index = 0; index < REGION_COUNT; index++) {
                normal[index] = Collections.emptyList();
                global[index] = Collections.emptyList();
            }
        }

        private boolean empty() {
            for (int region = 0; region < REGION_COUNT; region++) {
                if (!normal[region].isEmpty() || !global[region].isEmpty()) {
                    return false;
                }
            }
            return true;
        }
    }
}
