// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;

public abstract class Property<T> {
    private final String name;
    protected Property(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public abstract Collection<T> getPossibleValues();

    @Override
    public String toString() { return name; }
}
