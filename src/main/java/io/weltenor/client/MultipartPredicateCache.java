/*
 * Deduplicates block-state predicates so that equal requests share one instance. Value predicates
 * are keyed by property identity and value string, and and/or sequences are keyed by their mode
 * plus the identity of each member. Because sequence keys compare members by identity, sequences
 * built from the shared value predicates also collapse to one instance. Access to both maps is
 * synchronized on the class, and clear drops every entry.
 */
package io.weltenor.client;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class MultipartPredicateCache {
    /**
     * Keyed by property identity, so two distinct Property objects keep separate entries even if
     * they compare equal.
     */
    private static final Map<Property<?>, Map<String, Predicate<BlockState>>> VALUES = new IdentityHashMap<>();
    private static final Map<SequenceKey, Predicate<BlockState>> SEQUENCES = new HashMap<>();

    private MultipartPredicateCache() {
    }

    public static synchronized void clear() {
        VALUES.clear();
        SEQUENCES.clear();
    }

    /**
     * Returns the first predicate stored for this property and value; when one already exists, the
     * caller's predicate argument is discarded.
     */
    public static synchronized Predicate<BlockState> value(
            Property<?> property, String value, Predicate<BlockState> predicate
    ) {
        Map<String, Predicate<BlockState>> valuesForProperty = VALUES.computeIfAbsent(
                property, ignored -> new HashMap<>()
        );
        Predicate<BlockState> existing = valuesForProperty.get(value);
        if (existing != null) {
            return existing;
        }
        valuesForProperty.put(value, predicate);
        return predicate;
    }

    public static synchronized Predicate<BlockState> sequence(
            boolean conjunction, List<Predicate<BlockState>> predicates
    ) {
        // The key copies the list into an array, so later edits to the caller's list do not change
        // the cached key or predicate.
        SequenceKey key = new SequenceKey(conjunction, predicates);
        Predicate<BlockState> existing = SEQUENCES.get(key);
        if (existing != null) {
            return existing;
        }
        // The predicate reuses the key's array, and neither object writes to it after
        // construction.
        Predicate<BlockState> predicate = new SequencePredicate(key.predicates, conjunction);
        SEQUENCES.put(key, predicate);
        return predicate;
    }

    private static final class SequenceKey {
        private final boolean conjunction;
        private final Predicate<BlockState>[] predicates;
        private final int hash;

        private SequenceKey(boolean conjunction, List<Predicate<BlockState>> predicates) {
            this.conjunction = conjunction;
            this.predicates = predicates.toArray(Predicate[]::new);
            // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
            int value = conjunction ? 1231 : 1237;
            for (Predicate<BlockState> predicate : this.predicates) {
                // Order matters: [a, b] and [b, a] hash and compare differently, so each gets its
                // own cached predicate.
                value = 31 * value + System.identityHashCode(predicate);
            }
            this.hash = value;
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object instanceof SequenceKey key
                    && conjunction == key.conjunction
                    && predicates.length == key.predicates.length) {
                // Predicates are compared by identity, matching the identity-based hash.
                for (int i = 0; i < predicates.length; i++) {
                    if (predicates[i] != key.predicates[i]) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    }

    private static final class SequencePredicate implements Predicate<BlockState> {
        private final Predicate<BlockState>[] predicates;
        private final boolean conjunction;

        private SequencePredicate(Predicate<BlockState>[] predicates, boolean conjunction) {
            this.predicates = predicates;
            this.conjunction = conjunction;
        }

        @Override
        public boolean test(BlockState state) {
            // Short-circuits at the first false for conjunction and at the first true otherwise;
            // an empty array yields true for conjunction and false for disjunction.
            if (conjunction) {
                for (Predicate<BlockState> predicate : predicates) {
                    if (!predicate.test(state)) {
                        return false;
                    }
                }
                return true;
            }
            for (Predicate<BlockState> predicate : predicates) {
                if (predicate.test(state)) {
                    return true;
                }
            }
            return false;
        }
    }
}
