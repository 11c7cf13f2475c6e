// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.util.random;

import java.util.List;
import java.util.Optional;

import net.minecraft.util.RandomSource;

/** A list of entries picked by weight; plain: getRandom picks nothing. */
public class WeightedRandomList<E> {
    private final List<E> items;

    private WeightedRandomList(List<E> items) {
        this.items = items;
    }

    public static <E> WeightedRandomList<E> create(List<E> items) {
        return new WeightedRandomList<>(List.copyOf(items));
    }

    public boolean isEmpty() { return items.isEmpty(); }

    public List<E> unwrap() { return items; }

    public Optional<E> getRandom(RandomSource random) { return Optional.empty(); }
}
