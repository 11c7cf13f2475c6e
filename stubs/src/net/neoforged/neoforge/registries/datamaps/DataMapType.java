// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.registries.datamaps;

public final class DataMapType<R, T> {
    public DataMapType() {
    }
}
