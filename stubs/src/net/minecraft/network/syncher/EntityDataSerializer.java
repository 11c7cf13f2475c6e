// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.network.syncher;

/** The kind of a synced entity value. */
public final class EntityDataSerializer<T> {
    EntityDataSerializer() {
    }
}
