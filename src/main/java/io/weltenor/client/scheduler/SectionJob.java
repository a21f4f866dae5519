/*
 * A reusable holder for the job the scheduler hands out on each poll, filled through a
 * package-private setter. RuntimeSectionScheduler keeps one instance, so its values are only valid
 * until the next poll.
 */
package io.weltenor.client.scheduler;

public final class SectionJob {
    private long sectionKey;
    private long generation;
    /**
     * This mask is merged into the task before it runs in RuntimeSectionScheduler.poll.
     */
    private int dirtyMask;
    private int priority;
    /**
     * requestedAtNs and startedAtNs are timestamps in the System.nanoTime scale, as supplied to
     * the scheduler.
     */
    private long requestedAtNs;
    private long startedAtNs;

    public long sectionKey() {
        return sectionKey;
    }

    public long generation() {
        return generation;
    }

    public int dirtyMask() {
        return dirtyMask;
    }

    public int priority() {
        return priority;
    }

    public long requestedAtNs() {
        return requestedAtNs;
    }

    public long startedAtNs() {
        return startedAtNs;
    }

    void set(long sectionKey, long generation, int dirtyMask, int priority, long requestedAtNs, long startedAtNs) {
        this.sectionKey = sectionKey;
        this.generation = generation;
        this.dirtyMask = dirtyMask;
        this.priority = priority;
        this.requestedAtNs = requestedAtNs;
        this.startedAtNs = startedAtNs;
    }
}
