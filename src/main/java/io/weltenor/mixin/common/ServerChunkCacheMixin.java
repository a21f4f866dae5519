/*
 * Reuses one scratch list for the chunk-ticking pass instead of allocating a new one each tick.
 * The redirect returns the retained list, cleared and grown to the requested capacity, and records
 * the largest capacity requested so far. Hooks at the start of the server tick and at the end of
 * the chunk pass clear the list, so no chunks stay referenced between passes.
 */
package io.weltenor.mixin.common;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerChunkCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerChunkCache.class)
public abstract class ServerChunkCacheMixin {
    @Unique private ArrayList<Object> weltenor$tickingChunks = new ArrayList<Object>();
    /**
     * High-water mark of requested capacities, which can differ from the list's real backing size.
     */
    @Unique private int weltenor$tickingChunkCapacity;

    @Inject(method = "tick(Ljava/util/function/BooleanSupplier;Z)V", at = @At("HEAD"))
    private void weltenor$releaseTickingChunks(BooleanSupplier hasTimeLeft, boolean tickChunks, CallbackInfo callback) {
        this.weltenor$tickingChunks.clear();
    }

    @Inject(method = "tickChunks()V", at = @At("RETURN"))
    private void weltenor$releaseTickingChunksAfterTick(CallbackInfo callback) {
        this.weltenor$tickingChunks.clear();
    }

    /**
     * @reason Keep the scratch list warm at the high-water capacity,
     * or replace it when the requested capacity drops below a quarter of the retained size.
     */
    @Redirect(
        method = "tickChunks()V",
        at = @At(
            value = "INVOKE",
            target = "Lcom/google/common/collect/Lists;newArrayListWithCapacity(I)Ljava/util/ArrayList;",
            remap = false
        )
    )
    private ArrayList weltenor$reuseTickingChunks(int capacity) {
        // Once the mark passes 8192, a request under a quarter of it replaces the list. For
        // example, mark 10000 and request 2000 give 8000 < 10000, so a fresh 2000-slot list is
        // made and the mark drops to 2000. The long multiply keeps huge capacities from
        // overflowing.
        if (this.weltenor$tickingChunkCapacity > 8192 && capacity * 4L < this.weltenor$tickingChunkCapacity) {
            this.weltenor$tickingChunks = new ArrayList<Object>(capacity);
            this.weltenor$tickingChunkCapacity = capacity;
            return this.weltenor$tickingChunks;
        }

        // The same list object is handed out every tick, so it must be emptied before the caller
        // fills it again.
        this.weltenor$tickingChunks.clear();
        this.weltenor$tickingChunks.ensureCapacity(capacity);
        this.weltenor$tickingChunkCapacity = Math.max(this.weltenor$tickingChunkCapacity, capacity);
        return this.weltenor$tickingChunks;
    }
}
