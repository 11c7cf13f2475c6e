// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.fml;

/** Which mods are loaded; here no other mod is. */
public class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return false; }
}
