// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.util.datafix;

/** The kind of saved data, for upgrading old saves; the mod passes none. */
public enum DataFixTypes {
}
