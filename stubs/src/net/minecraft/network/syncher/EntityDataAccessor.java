// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.network.syncher;

/** The key of one synced entity value. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
