// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.util;

/** A range with both ends included. */
public record InclusiveRange<T extends Comparable<T>>(T minInclusive, T maxInclusive) {
}
