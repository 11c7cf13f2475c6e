// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft;

public final class Util {
    private Util() {
    }

    /** Applies the setup to the object and gives it back. */
    public static <T> T make(T object, java.util.function.Consumer<? super T> setup) {
        setup.accept(object);
        return object;
    }

    /** Milliseconds from a monotonic clock. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
