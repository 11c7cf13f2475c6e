// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

/** A list of holders, e.g. the entries of a tag. */
public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    default Stream<Holder<T>> stream() {
        return contents().stream();
    }

    default int size() {
        return contents().size();
    }

    @Override
    default Iterator<Holder<T>> iterator() {
        return contents().iterator();
    }

    /** The entries of one tag. */
    record Named<T>(TagKey<T> key, List<Holder<T>> contents) implements HolderSet<T> {
    }
}
