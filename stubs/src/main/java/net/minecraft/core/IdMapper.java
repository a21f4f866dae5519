/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class IdMapper<T> {
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Integer> ids = new IdentityHashMap<>();

    public void m_122667_(T value) {
        ids.put(value, byId.size());
        byId.add(value);
    }

    public int m_7447_(T value) {
        return ids.getOrDefault(value, -1);
    }

    @Nullable
    public T m_7942_(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    /**
     * size counts every add, repeats included; the game counts distinct values.
     */
    public int m_13562_() {
        return byId.size();
    }
}
