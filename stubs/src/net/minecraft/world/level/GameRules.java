// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;

public class GameRules {
    private static final Map<Key<?>, Type<?>> GAME_RULE_TYPES = new LinkedHashMap<>();

    /**
     * These keys are null here, while Minecraft's are registered rule keys.
     */
    public static final Key<BooleanValue> RULE_MOBGRIEFING = null;
    public static final Key<BooleanValue> RULE_DOMOBLOOT = null;
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = null;

    /** Adds a rule under a new name; a name may be registered once. */
    public static synchronized <T extends Value<T>> Key<T> register(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name, category);
        if (GAME_RULE_TYPES.putIfAbsent(key, type) != null) {
            throw new IllegalStateException("Duplicate game rule registration for " + name);
        }
        return key;
    }

    /**
     * Always false here, as is BooleanValue.get; Minecraft reads the rule's current value.
     */
    public boolean getBoolean(Key<BooleanValue> key) { return false; }

    public enum Category {
        PLAYER
    }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;

        public Key(String id, Category category) {
            this.id = id;
            this.category = category;
        }

        public String getId() { return id; }

        public Category getCategory() { return category; }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key<?> other && other.id.equals(id);
        }

        @Override
        public int hashCode() { return id.hashCode(); }

        @Override
        public String toString() { return id; }
    }

    public static class Type<T extends Value<T>> {}

    public abstract static class Value<T extends Value<T>> {}

    public static class BooleanValue extends Value<BooleanValue> {
        public static Type<BooleanValue> create(boolean defaultValue) { return new Type<>(); }

        public boolean get() { return false; }
    }
}
