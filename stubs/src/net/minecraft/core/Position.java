// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
