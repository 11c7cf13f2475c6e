// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    public static <T> TicketType<T> create(String name, Comparator<T> comparator) {
        return new TicketType<>();
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator, long lifespan) {
        return new TicketType<>();
    }
}
