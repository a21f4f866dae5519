/*
 * Mirrors synched entity data items into an id-indexed array that sits alongside the locked map.
 * The creation redirect writes to the map first and then stores the item in the array. When the id
 * does not fit, it copies to a larger array and publishes that through the volatile field. Reads
 * check the array slot with acquire ordering. They take the read lock and look up the map only
 * when the id is out of range or the slot is empty, which keeps the crash report for lookups that
 * fail there.
 */
package io.weltenor.mixin.common;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Arrays;
import java.util.concurrent.locks.ReadWriteLock;

import net.minecraft.CrashReport;
import net.minecraft.CrashReportCategory;
import net.minecraft.ReportedException;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Mirrors the data items in a copy-on-grow array indexed by id, so reads can
 * usually skip the locked map lookup.
 */
@Mixin(SynchedEntityData.class)
public abstract class SynchedEntityDataMixin {
    /**
     * Provides per-element release writes and acquire reads on the item array, which plain
     * indexing does not give.
     */
    @Unique
    private static final VarHandle weltenor$ITEM =
        MethodHandles.arrayElementVarHandle(SynchedEntityData.DataItem[].class);
    @Shadow @Final private Int2ObjectMap<SynchedEntityData.DataItem<?>> f_135345_;
    @Shadow @Final private ReadWriteLock f_135346_;
    @Unique private volatile SynchedEntityData.DataItem<?>[] weltenor$items = new SynchedEntityData.DataItem[8];

    /**
     * @reason Write to the map first, then mirror the item into the indexed array.
     */
    @Redirect(
        method = "createDataItem(Lnet/minecraft/network/syncher/EntityDataAccessor;Ljava/lang/Object;)V",
        at = @At(value = "INVOKE", target = "Lit/unimi/dsi/fastutil/ints/Int2ObjectMap;put(ILjava/lang/Object;)Ljava/lang/Object;", remap = false)
    )
    private Object weltenor$indexItem(Int2ObjectMap accessors, int id, Object item) {
        Object previous = accessors.put(id, item);
        SynchedEntityData.DataItem<?>[] items = this.weltenor$items;
        if (id >= items.length) {
            // Growth at least doubles the length and never goes below 8. It stretches to fit the
            // id and is capped at 255 slots. For example, length 8 and id 20 give max(21, 16) =
            // 21.
            int capacity = Math.min(255, Math.max(id + 1, Math.max(8, items.length << 1)));
            items = Arrays.copyOf(items, capacity);
            items[id] = (SynchedEntityData.DataItem<?>) item;
            // The copy is filled before the volatile write, so any reader that sees the new array
            // also sees the item.
            this.weltenor$items = items;
        } else {
            // An id that fits is stored in place with a release write, so a reader's acquire load
            // sees a fully built item.
            weltenor$ITEM.setRelease(items, id, item);
        }
        return previous;
    }

    /**
     * @reason Read the indexed array first and fall back to the locked map lookup,
     * which keeps the crash report for failed reads.
     */
    @Overwrite
    private <T> SynchedEntityData.DataItem<T> m_135379_(EntityDataAccessor<T> key) {
        int id = key.m_135015_();
        SynchedEntityData.DataItem<?>[] items = this.weltenor$items;
        // A negative or too-large id skips the array and goes straight to the map.
        if (id >= 0 && id < items.length) {
            SynchedEntityData.DataItem<?> indexed = (SynchedEntityData.DataItem<?>) weltenor$ITEM.getAcquire(items, id);
            if (indexed != null) {
                @SuppressWarnings("unchecked")
                SynchedEntityData.DataItem<T> result = (SynchedEntityData.DataItem<T>) indexed;
                return result;
            }
        }

        // On the fallback path, the finally block releases the read lock whether the lookup
        // returns or throws.
        this.f_135346_.readLock().lock();

        SynchedEntityData.DataItem<T> dataItem;
        try {
            @SuppressWarnings("unchecked")
            SynchedEntityData.DataItem<T> result = (SynchedEntityData.DataItem<T>) this.f_135345_.get(id);
            dataItem = result;
        } catch (Throwable throwable) {
            // Any failure during the lookup becomes a crash report that records the accessor as
            // the data id.
            CrashReport crashReport = CrashReport.m_127521_(throwable, "Getting synched entity data");
            CrashReportCategory crashReportCategory = crashReport.m_127514_("Synched entity data");
            crashReportCategory.m_128159_("Data ID", key);
            throw new ReportedException(crashReport);
        } finally {
            this.f_135346_.readLock().unlock();
        }

        return dataItem;
    }
}
