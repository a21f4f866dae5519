/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.network.syncher;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.minecraft.CrashReport;
import net.minecraft.ReportedException;

public class SynchedEntityData {
    private final Int2ObjectMap<DataItem<?>> f_135345_ = new Int2ObjectOpenHashMap<>();
    private final ReadWriteLock f_135346_ = new ReentrantReadWriteLock();

    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        int id = key.m_135015_();
        // The game also throws at this point for an accessor whose serializer is not registered;
        // this stub has no such check.
        if (id > 254) {
            throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        }
        if (f_135345_.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate id value for " + id + "!");
        }
        createDataItem(key, value);
    }

    private <T> void createDataItem(EntityDataAccessor<T> key, T value) {
        DataItem<T> item = new DataItem<>(key, value);
        f_135346_.writeLock().lock();
        f_135345_.put(key.m_135015_(), item);
        f_135346_.writeLock().unlock();
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> m_135379_(EntityDataAccessor<T> key) {
        f_135346_.readLock().lock();
        try {
            return (DataItem<T>) f_135345_.get(key.m_135015_());
        } catch (Throwable throwable) {
            CrashReport report = CrashReport.m_127521_(throwable, "Getting synched entity data");
            report.m_127514_("Synched entity data").m_128159_("Data ID", key);
            throw new ReportedException(report);
        } finally {
            f_135346_.readLock().unlock();
        }
    }

    public <T> T m_135370_(EntityDataAccessor<T> key) {
        return m_135379_(key).m_135403_();
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }

        public T m_135403_() {
            return value;
        }
    }
}
