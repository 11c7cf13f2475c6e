// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.world.level.block.state.properties.Property;

/** Holds the block's properties and hands out one state object per combination of values. */
public class StateDefinition<O, S> {
    private final O owner;
    private final List<Property<?>> properties;
    private final BiFunction<O, Map<Property<?>, Object>, S> factory;
    private final Map<Map<Property<?>, Object>, S> states = new HashMap<>();
    private final S any;

    protected StateDefinition(O owner, List<Property<?>> properties, BiFunction<O, Map<Property<?>, Object>, S> factory) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
        this.factory = factory;
        Map<Property<?>, Object> first = new HashMap<>();
        for (Property<?> property : this.properties) {
            first.put(property, property.getPossibleValues().iterator().next());
        }
        // Only this first state is built now and the rest are made when state() is asked for them,
        // whereas the game builds every combination when the definition is created.
        this.any = state(first);
    }

    public S any() { return any; }

    /** The one state of this definition with exactly these values. */
    public synchronized S state(Map<Property<?>, Object> values) {
        Map<Property<?>, Object> key = Map.copyOf(values);
        S state = states.get(key);
        if (state == null) {
            state = factory.apply(owner, key);
            states.put(key, state);
        }
        return state;
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... properties) {
            for (Property<?> property : properties) {
                // A repeated property is skipped here, while the game's builder throws on a
                // duplicate property name.
                if (!this.properties.contains(property)) this.properties.add(property);
            }
            return this;
        }

        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Object>, S> factory) {
            return new StateDefinition<>(owner, Collections.unmodifiableList(properties), factory);
        }
    }
}
