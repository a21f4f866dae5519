/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.util;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ClassInstanceMultiMap<T> extends AbstractCollection<T> {
    private final Map<Class<?>, List<T>> f_13527_ = new HashMap<>();
    private final Class<T> f_13528_;
    private final List<T> f_13529_ = new ArrayList<>();

    public ClassInstanceMultiMap(Class<T> baseClass) {
        this.f_13528_ = baseClass;
        this.f_13527_.put(baseClass, this.f_13529_);
    }

    @Override
    public boolean add(T object) {
        boolean added = false;
        for (Map.Entry<Class<?>, List<T>> entry : f_13527_.entrySet()) {
            if (entry.getKey().isInstance(object)) {
                added |= entry.getValue().add(object);
            }
        }
        return added;
    }

    @Override
    public boolean remove(Object object) {
        boolean removed = false;
        for (Map.Entry<Class<?>, List<T>> entry : f_13527_.entrySet()) {
            if (entry.getKey().isInstance(object)) {
                removed |= entry.getValue().remove(object);
            }
        }
        return removed;
    }

    @SuppressWarnings("unchecked")
    public <S> Collection<S> m_13533_(Class<S> type) {
        if (!f_13528_.isAssignableFrom(type)) {
            throw new IllegalArgumentException("Don't know how to search for " + type);
        }
        List<T> list = f_13527_.computeIfAbsent(type, c -> f_13529_.stream().filter(c::isInstance).collect(Collectors.toList()));
        return (Collection<S>) Collections.unmodifiableCollection(list);
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableList(f_13529_).iterator();
    }

    @Override
    public int size() {
        return f_13529_.size();
    }
}
