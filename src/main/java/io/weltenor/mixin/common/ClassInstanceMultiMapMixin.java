/*
 * Patches a class-keyed multimap so that each lookup by type returns a read-only view that is
 * built once and then served from a per-instance cache. The constructor hook seeds the cache with
 * the major type. Later lookups check that cache first, then the shadowed per-type lists. They
 * scan every object only when no list exists yet for the type, and they store that scan's result
 * in the per-type map.
 */
package io.weltenor.mixin.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.ClassInstanceMultiMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClassInstanceMultiMap.class)
public abstract class ClassInstanceMultiMapMixin<T> {
    @Shadow @Final private Map<Class<?>, List<T>> f_13527_;
    @Shadow @Final private Class<T> f_13528_;
    @Shadow @Final private List<T> f_13529_;
    /**
     * Holds one view per requested type. Each view wraps the list found for that type, so it shows
     * later changes made to that same list.
     */
    @Unique private final Map<Class<?>, Collection<?>> weltenor$views = new HashMap<>(4);

    @Inject(method = "<init>(Ljava/lang/Class;)V", at = @At("RETURN"))
    private void weltenor$cacheBaseView(Class<T> majorType, CallbackInfo callback) {
        // Lets a lookup for the major type return a view over the full list without ever touching
        // the per-type map.
        weltenor$views.put(majorType, Collections.unmodifiableCollection(this.f_13529_));
    }

    /**
     * @reason Caches one unmodifiable view per requested type.
     */
    @Overwrite
    public <S> Collection<S> m_13533_(Class<S> type) {
        @SuppressWarnings("unchecked")
        Collection<S> cached = (Collection<S>) this.weltenor$views.get(type);
        if (cached != null) {
            return cached;
        }

        // A type that is neither the major type nor a subtype of it throws, and no cache entry is
        // written.
        if (!this.f_13528_.isAssignableFrom(type)) {
            throw new IllegalArgumentException("Don't know how to search for " + type);
        }

        // A null entry means this type was never searched. For example, with objects a and b where
        // only b matches, the scan builds and records the list [b].
        List<T> foundObjects = this.f_13527_.get(type);
        if (foundObjects == null) {
            foundObjects = new ArrayList<>();
            for (T object : this.f_13529_) {
                if (type.isInstance(object)) {
                    foundObjects.add(object);
                }
            }
            this.f_13527_.put(type, foundObjects);
        }

        @SuppressWarnings("unchecked")
        Collection<S> view = (Collection<S>) Collections.unmodifiableCollection(foundObjects);
        this.weltenor$views.put(type, view);
        return view;
    }
}
