/*
 * Coordinates section rebuild tasks around a SectionScheduler, as one singleton guarded by its own
 * monitor. offer records the newest task per section in the pending table and cancels tasks with
 * older generations. poll moves the task for the next scheduled job into the running table and
 * hands it out. Worker threads report results through complete without taking the lock, using a
 * lock-free queue with an overflow deque. Those results are applied at the start of offer, poll
 * and abandon, limited by a count and a time budget.
 */
package io.weltenor.client.scheduler;

import io.weltenor.client.WorldEntryController;
import io.weltenor.client.metrics.WeltenorMetrics;
import io.weltenor.client.render.RebuildTaskGenerationAccess;

import java.util.ArrayDeque;
import java.util.Arrays;

public final class RuntimeSectionScheduler {
    /**
     * This sets the capacity of the scheduler and of both task tables.
     */
    private static final int MAX_SECTIONS = 65_536;
    private static final RuntimeSectionScheduler INSTANCE = new RuntimeSectionScheduler();
    private final SectionScheduler scheduler = new SectionScheduler(MAX_SECTIONS);
    private final TaskTable pendingTasks = new TaskTable(MAX_SECTIONS);
    private final TaskTable runningTasks = new TaskTable(MAX_SECTIONS);
    private final BoundedSectionCompletionQueue completions = new BoundedSectionCompletionQueue(8_192);
    /**
     * These scratch holders are reused on every drain and poll. They are only touched while the
     * instance lock is held.
     */
    private final SectionCompletion completion = new SectionCompletion();
    private final SectionJob polledJob = new SectionJob();
    /**
     * The overflow deque has its own monitor because complete adds to it without holding the
     * instance lock.
     */
    private final ArrayDeque<OverflowCompletion> overflowCompletions = new ArrayDeque<>();

    private RuntimeSectionScheduler() {
    }

    public static RuntimeSectionScheduler instance() {
        return INSTANCE;
    }

    /**
     * Returns true when the task was accepted, is already pending, or was cancelled as stale.
     * Returns false on backpressure, when neither the scheduler request nor the task table kept
     * it.
     */
    public synchronized boolean offer(RebuildTaskGenerationAccess task) {
        drainCompletions();
        long key = task.weltenor$sectionKey();
        long generation = task.weltenor$sectionGeneration();
        long currentGeneration = scheduler.generation(key);
        // The scheduler already holds a newer generation for this section, so this task is
        // cancelled and counts as handled.
        if (currentGeneration > generation) {
            task.weltenor$cancelForScheduler();
            return true;
        }

        RebuildTaskGenerationAccess previousPending = pendingTasks.get(key);
        if (previousPending == task) {
            return true;
        }
        if (previousPending != null) {
            if (previousPending.weltenor$sectionGeneration() > generation) {
                task.weltenor$cancelForScheduler();
                return true;
            }
            // A task with an equal or newer generation replaces the pending one and inherits its
            // dirty regions, so those regions are still rebuilt.
            task.weltenor$mergeDirtyMask(previousPending.weltenor$dirtyMask());
        }

        int request = scheduler.requestGeneration(key, generation, task.weltenor$dirtyMask(), task.weltenor$schedulePriority(), task.weltenor$createdAtNs());
        if ((request & SectionScheduler.REQUEST_BACKPRESSURE) != 0) {
            WeltenorMetrics.backpressure();
            return false;
        }

        if (!pendingTasks.put(key, task)) {
            WeltenorMetrics.backpressure();
            // If the pending table is full, the queued request is withdrawn so the scheduler does
            // not hold a job with no task behind it.
            scheduler.cancelQueued(key);
            return false;
        }
        // The previous pending task is cancelled only after the new one is stored, so a failed put
        // leaves the previous task valid.
        if (previousPending != null) {
            previousPending.weltenor$cancelForScheduler();
        }
        RebuildTaskGenerationAccess running = runningTasks.get(key);
        // An older running rebuild is cancelled because its result would already be outdated.
        if (running != null && running.weltenor$sectionGeneration() < generation) {
            running.weltenor$cancelForScheduler();
        }
        return true;
    }

    public synchronized Object poll() {
        drainCompletions();
        // The loop skips jobs whose pending task is missing or has a different generation. Each
        // skipped job is reported to the scheduler as failed immediately, and the next job is
        // tried.
        while (scheduler.poll(System.nanoTime(), polledJob)) {
            long key = polledJob.sectionKey();
            RebuildTaskGenerationAccess task = pendingTasks.remove(key);
            if (task == null || task.weltenor$sectionGeneration() != polledJob.generation()) {
                if (task != null) {
                    task.weltenor$cancelForScheduler();
                }
                scheduler.complete(key, polledJob.generation(), false, System.nanoTime());
                continue;
            }
            // Regions the scheduler accumulated for this job are added to the task before it runs.
            task.weltenor$mergeDirtyMask(polledJob.dirtyMask());
            if (!runningTasks.put(key, task)) {
                task.weltenor$cancelForScheduler();
                scheduler.complete(key, polledJob.generation(), false, System.nanoTime());
                continue;
            }
            return task;
        }
        return null;
    }

    /**
     * This can be called from any thread without the instance lock. If the ring queue is full, the
     * completion goes to the overflow deque, so it is kept and applied on a later drain.
     */
    public void complete(RebuildTaskGenerationAccess task, boolean success) {
        long now = System.nanoTime();
        if (completions.offer(task.weltenor$sectionKey(), task.weltenor$sectionGeneration(), success, now)) {
            return;
        }

        WeltenorMetrics.backpressure();
        synchronized (overflowCompletions) {
            overflowCompletions.addLast(new OverflowCompletion(
                task.weltenor$sectionKey(),
                task.weltenor$sectionGeneration(),
                success,
                now
            ));
        }
    }

    public synchronized void abandon(long sectionKey) {
        drainCompletions();
        RebuildTaskGenerationAccess pending = pendingTasks.remove(sectionKey);
        if (pending != null) {
            pending.weltenor$cancelForScheduler();
        }
        scheduler.cancelQueued(sectionKey);
        RebuildTaskGenerationAccess running = runningTasks.get(sectionKey);
        if (running != null) {
            running.weltenor$cancelForScheduler();
        }
        // While a job is still running, its scheduler entry stays. applyCompletion removes it
        // later, once nothing is queued, running or pending.
        if (!scheduler.running(sectionKey)) {
            scheduler.remove(sectionKey);
        }
    }

    public synchronized int queuedCount() {
        return scheduler.queuedCount();
    }

    public synchronized int runningCount() {
        return runningTasks.size();
    }

    public synchronized void clear() {
        // Tasks are cancelled before the tables are cleared, because clearing drops the only
        // references to them.
        pendingTasks.cancelAll();
        runningTasks.cancelAll();
        pendingTasks.clear();
        runningTasks.clear();
        scheduler.clear();
        // Polling until empty discards queued completions. The loop body is empty on purpose.
        while (completions.poll(completion)) {
        }
        synchronized (overflowCompletions) {
            overflowCompletions.clear();
        }
    }

    /**
     * Ring-queue completions are applied first, then overflow ones. The count limit covers both.
     * The time check runs after each item, so at least one completion is applied when any exist
     * and the limit is positive. If the budget runs out in the first loop, the overflow deque is
     * skipped entirely; what remains waits for the next call.
     */
    private void drainCompletions() {
        int completionLimit = WorldEntryController.maximumCompletionsPerDrain();
        long completionBudgetNs = WorldEntryController.completionBudgetNs();
        long startNs = System.nanoTime();
        int processed = 0;

        while (processed < completionLimit && completions.poll(completion)) {
            applyCompletion(completion.sectionKey(), completion.generation(), completion.success(), completion.completedAtNs());
            processed++;
            if (System.nanoTime() - startNs >= completionBudgetNs) {
                return;
            }
        }

        synchronized (overflowCompletions) {
            OverflowCompletion item;
            while (processed < completionLimit && (item = overflowCompletions.pollFirst()) != null) {
                applyCompletion(item.sectionKey, item.generation, item.success, item.completedAtNs);
                processed++;
                if (System.nanoTime() - startNs >= completionBudgetNs) {
                    break;
                }
            }
        }
    }

    private void applyCompletion(long key, long generation, boolean success, long completedAtNs) {
        // The running entry is removed only when its generation matches, so a newer task already
        // running for the key stays recorded.
        runningTasks.removeIfGeneration(key, generation);
        scheduler.complete(key, generation, success, completedAtNs);
        // Scheduler state for the section is dropped only when no queued job, running job or
        // pending task refers to it.
        if (!scheduler.queued(key) && !scheduler.running(key) && pendingTasks.get(key) == null) {
            scheduler.remove(key);
        }
    }

    private record OverflowCompletion(long sectionKey, long generation, boolean success, long completedAtNs) {
    }

    /**
     * An open-addressing map from section key to task, using linear probing. Removal leaves
     * tombstones so probe chains stay intact. The table capacity is the smallest power of two of
     * at least twice maxEntries (65536 gives 131072), and size is capped at maxEntries, so at most
     * half the slots hold live entries.
     */
    private static final class TaskTable {
        private static final byte EMPTY = 0;
        private static final byte OCCUPIED = 1;
        private static final byte TOMBSTONE = 2;

        private final int maxEntries;
        private final int mask;
        private final byte[] occupancy;
        private final long[] keys;
        private final RebuildTaskGenerationAccess[] tasks;
        private int size;

        private TaskTable(int maxEntries) {
            this.maxEntries = maxEntries;
            int capacity = 1;
            while (capacity < maxEntries * 2) {
                capacity <<= 1;
            }
            mask = capacity - 1;
            occupancy = new byte[capacity];
            keys = new long[capacity];
            tasks = new RebuildTaskGenerationAccess[capacity];
        }

        private RebuildTaskGenerationAccess get(long key) {
            int slot = find(key);
            return slot < 0 ? null : tasks[slot];
        }

        private boolean put(long key, RebuildTaskGenerationAccess task) {
            int existing = find(key);
            // Replacing an existing key's task does not change size.
            if (existing >= 0) {
                tasks[existing] = task;
                return true;
            }
            if (size >= maxEntries) {
                return false;
            }
            int slot = insertSlot(key);
            if (slot < 0) {
                return false;
            }
            occupancy[slot] = OCCUPIED;
            keys[slot] = key;
            tasks[slot] = task;
            size++;
            return true;
        }

        private RebuildTaskGenerationAccess remove(long key) {
            int slot = find(key);
            if (slot < 0) {
                return null;
            }
            RebuildTaskGenerationAccess task = tasks[slot];
            tasks[slot] = null;
            // The slot becomes a tombstone rather than EMPTY, so a lookup for a key stored further
            // along the same chain keeps probing past it.
            occupancy[slot] = TOMBSTONE;
            size--;
            return task;
        }

        private void removeIfGeneration(long key, long generation) {
            int slot = find(key);
            if (slot >= 0 && tasks[slot].weltenor$sectionGeneration() == generation) {
                tasks[slot] = null;
                occupancy[slot] = TOMBSTONE;
                size--;
            }
        }

        private void cancelAll() {
            for (int index = 0; index < tasks.length; index++) {
                RebuildTaskGenerationAccess task = tasks[index];
                // Occupancy is checked because slots freed by remove still hold stale keys.
                if (occupancy[index] == OCCUPIED && task != null) {
                    task.weltenor$cancelForScheduler();
                }
            }
        }

        private void clear() {
            // Keys are left in place; marking every slot EMPTY makes them unreachable.
            Arrays.fill(occupancy, EMPTY);
            Arrays.fill(tasks, null);
            size = 0;
        }

        private int size() {
            return size;
        }

        private int find(long key) {
            int slot = mix(key) & mask;
            // Probing is bounded by the table size, so a table with no EMPTY slot still
            // terminates.
            for (int probes = 0; probes <= mask; probes++) {
                byte state = occupancy[slot];
                if (state == EMPTY) {
                    return -1;
                }
                if (state == OCCUPIED && keys[slot] == key) {
                    return slot;
                }
                slot = (slot + 1) & mask;
            }
            return -1;
        }

        /**
         * Returns the slot already holding the key if it is reached first. Otherwise it returns
         * the first tombstone seen before an EMPTY slot, or that EMPTY slot. It returns -1 only
         * when every slot is occupied by other keys.
         */
        private int insertSlot(long key) {
            int slot = mix(key) & mask;
            int tombstone = -1;
            for (int probes = 0; probes <= mask; probes++) {
                byte state = occupancy[slot];
                if (state == EMPTY) {
                    return tombstone >= 0 ? tombstone : slot;
                }
                if (state == TOMBSTONE && tombstone < 0) {
                    tombstone = slot;
                } else if (state == OCCUPIED && keys[slot] == key) {
                    return slot;
                }
                slot = (slot + 1) & mask;
            }
            return tombstone;
        }

        /**
         * The mix spreads every bit of the key into the low bits used as the index, so nearby
         * section keys do not cluster in adjacent slots.
         */
        private static int mix(long value) {
            value ^= value >>> 33;
            value *= 0xff51afd7ed558ccdL;
            value ^= value >>> 33;
            value *= 0xc4ceb9fe1a85ec53L;
            value ^= value >>> 33;
            return (int) value;
        }
    }
}
