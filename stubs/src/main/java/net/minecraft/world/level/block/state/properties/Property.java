/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;

public class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    @SafeVarargs
    public Property(String name, T... values) {
        this.name = name;
        this.values = List.of(values);
    }

    public String m_61708_() {
        return name;
    }

    public Collection<T> m_6908_() {
        return values;
    }

    /**
     * Uses toString, unlike the game's enum properties, which give serialized names.
     */
    public String m_6940_(T value) {
        return String.valueOf(value);
    }
}
