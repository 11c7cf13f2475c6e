// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client;

public final class OptionInstance<T> {
    private final T value;

    OptionInstance(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
