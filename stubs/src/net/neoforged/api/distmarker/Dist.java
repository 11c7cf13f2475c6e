// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.api.distmarker;

/** The side a game runs as. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() { return this == CLIENT; }

    public boolean isDedicatedServer() { return this == DEDICATED_SERVER; }
}
