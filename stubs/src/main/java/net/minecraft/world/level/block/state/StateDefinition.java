/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final Map<String, Property<?>> byName = new HashMap<>();
    private final List<S> states = new ArrayList<>();

    /**
     * States follow argument order, with the first property varying slowest; Minecraft orders
     * properties by name and links neighbouring states, which this stub skips.
     */
    public StateDefinition(Function<Map<Property<?>, Comparable<?>>, S> factory, Property<?>... properties) {
        List<Map<Property<?>, Comparable<?>>> combinations = List.of(Map.of());
        for (Property<?> property : properties) {
            byName.put(property.m_61708_(), property);
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combination : combinations) {
                for (Comparable<?> value : property.m_6908_()) {
                    Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>(combination);
                    values.put(property, value);
                    next.add(values);
                }
            }
            combinations = next;
        }
        for (Map<Property<?>, Comparable<?>> combination : combinations) {
            states.add(factory.apply(combination));
        }
    }

    public List<S> m_61056_() {
        return states;
    }

    @Nullable
    public Property<?> m_61081_(String name) {
        return byName.get(name);
    }
}
