// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A fixed-size list with no nulls, whose clear() puts the default back in every slot; behaves for real. */
public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;
    private final E defaultValue;

    private NonNullList(List<E> list, E defaultValue) {
        this.list = list;
        this.defaultValue = defaultValue;
    }

    public static <E> NonNullList<E> withSize(int size, E defaultValue) {
        return new NonNullList<>(new ArrayList<>(Collections.nCopies(size, defaultValue)), defaultValue);
    }

    @Override
    public E get(int index) { return list.get(index); }

    @Override
    public E set(int index, E value) {
        if (value == null) throw new NullPointerException();
        return list.set(index, value);
    }

    @Override
    public int size() { return list.size(); }

    @Override
    public void clear() {
        for (int i = 0; i < list.size(); i++) list.set(i, defaultValue);
    }
}
