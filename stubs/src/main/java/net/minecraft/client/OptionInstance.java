/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class OptionInstance<T> {
    public static final ValueSet<Boolean> BOOLEAN_VALUES = (value, position) -> !value;

    private final Component caption;
    private final CaptionBasedToString<T> toString;
    private final ValueSet<T> values;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String key, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
            ValueSet<T> values, T initialValue, Consumer<T> onValueUpdate) {
        // The tooltip supplier is ignored here; vanilla shows it on the option's widget.
        this.caption = Component.m_237115_(key);
        this.toString = toString;
        this.values = values;
        this.value = initialValue;
        this.onValueUpdate = onValueUpdate;
    }

    public static <T> TooltipSupplier<T> m_231498_() {
        return value -> null;
    }

    /** A button that shows "caption: value"; a click picks the next value (or, for ranges, the clicked one). */
    public AbstractWidget m_231507_(Options options, int x, int y, int width) {
        return new Button(x, y, width, 20, caption, button -> { }, null) {
            @Override
            public void m_5716_(double mouseX, double mouseY) {
                m_231514_(values.pick(value, (mouseX - m_252754_()) / m_5711_()));
            }

            @Override
            public Component m_6035_() {
                return toString.toString(caption, value);
            }
        };
    }

    public T m_231551_() {
        return value;
    }

    public void m_231514_(T newValue) {
        // Vanilla first validates the value against its value set, using the initial value for an
        // invalid one; this stub stores any value.
        if (!Objects.equals(value, newValue)) {
            value = newValue;
            onValueUpdate.accept(newValue);
        }
    }

    public interface TooltipSupplier<T> {
        Component apply(T value);
    }

    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    /** The values an option can take; position is where along the button (0 to 1) it was clicked. */
    public interface ValueSet<T> {
        T pick(T current, double position);
    }

    public record IntRange(int minInclusive, int maxInclusive) implements ValueSet<Integer> {
        @Override
        public Integer pick(Integer current, double position) {
            return minInclusive + (int) Math.round(Math.max(0.0D, Math.min(1.0D, position)) * (maxInclusive - minInclusive));
        }
    }

    public enum UnitDouble implements ValueSet<Double> {
        INSTANCE;

        @Override
        public Double pick(Double current, double position) {
            return Math.max(0.0D, Math.min(1.0D, position));
        }
    }

    public record Enum<T>(List<T> values) implements ValueSet<T> {
        @Override
        public T pick(T current, double position) {
            return values.get((values.indexOf(current) + 1) % values.size());
        }
    }
}
