// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.network.protocol;

/** A network packet for a listener kind. */
public interface Packet<T> {
}
