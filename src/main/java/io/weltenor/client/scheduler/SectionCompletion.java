/*
 * A reusable holder for one completion record. The queue fills it through a package-private setter
 * on each successful poll, and its values stay until the next fill.
 */
package io.weltenor.client.scheduler;

public final class SectionCompletion {
    private long sectionKey;
    private long generation;
    private boolean success;
    private long completedAtNs;

    public long sectionKey() {
        return sectionKey;
    }

    public long generation() {
        return generation;
    }

    public boolean success() {
        return success;
    }

    public long completedAtNs() {
        return completedAtNs;
    }

    void set(long sectionKey, long generation, boolean success, long completedAtNs) {
        this.sectionKey = sectionKey;
        this.generation = generation;
        this.success = success;
        this.completedAtNs = completedAtNs;
    }
}
